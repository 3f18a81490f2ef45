/*
 * Rotates 3D vectors by a fixed angle about one of four diagonal axes in the xy-plane. The
 * constructor builds the four matrices through init. set chooses one of them from the signs of the
 * speed components, and calc multiplies the chosen matrix with an input vector.
 */
package de.miteno.virtuballlib.game.model.curve.lut;

import android.util.Log;

public class Rotation3D {

	private float mAngle;
	private float[][] mValpp, mValpm, mValmp, mValmm, mVal;
	
	
	public Rotation3D(float angle)
	{
		mAngle = angle;		
		initall();
	}
	
    public void init(float x, float y, float z)
    {
        float scale, precos, sina, cosa, precv;
        float neux, neuy, neuz;

        // The axis is normalised: (1,1,0) gives a scale of √2 and the unit axis (0.707,0.707,0).
        scale = (float)Math.sqrt(x *x + y*y+z*z);
        
        // Nullvektor: Matrix bleibt unverändert
        if (0 != scale) {
        	neux = x / scale;
            neuy = y/scale;
            neuz = z/scale;


            sina = (float)Math.sin(mAngle);
            cosa = (float)Math.cos(mAngle); 
            precos = 1-cosa;
            precv = neux * neuy * precos;

            // This is the axis-angle rotation matrix R = cos·I + (1−cos)·nnᵀ + sin·[n]×.
            mVal = new float[][]{{neux*neux*precos+cosa, precv - neuz * sina , neux * neuz * precos + neuy*sina},
            				 { precv + neuz * sina , neuy * neuy * precos + cosa, neuy * neuz * precos - neux*sina},
            				 { neux * neuz * precos - neuy * sina ,neuy * neuz *precos + neux * sina, neuz * neuz * precos + cosa}};
        } 
    }
        
	/**
	 * After this runs, mVal still holds the (-1,-1,0) matrix, and calc uses it until set is
	 * called.
	 */
	private void initall()
    {
        init(1,1,0);
        mValpp = mVal;
        init(1,-1,0);
        mValpm = mVal;
        init(-1,1,0);
        mValmp = mVal;
        init(-1,-1,0);
        mValmm = mVal;
    }
	
	public void calc(float[] in, float[] out)
	{
	    int i,j;
	    
	    try
	    {
	    	// The output is cleared first because the loop adds into it, so in and out must be
	    	// different arrays, or the input is overwritten partway through.
	    	out[2] = 0;
	    	out[1] = 0;
	    	out[0] = 0;

	    	for (i=0;i<3;i++)
	    	{
	    		for (j=0;j<3;j++)
	    		{
	    			out[i]+= in[j]*mVal[i][j];
	    		}
	    	}
	    } catch(IndexOutOfBoundsException e)
	    {
	    	// An array shorter than 3 is only logged, and out may be left partly written.
	    	Log.e("Rotation", "rotation scheisse!");
	    }
	}
	
	/**
	 * Zero counts as positive. Opposite axes give inverse rotations, so mValmm undoes mValpp.
	 * Examples: z<0, x<0, y<0 gives mValmp, and z≥0, x≥0, y≥0 also gives mValmp.
	 */
	public void set(float xSpeed, float ySpeed, float zSpeed)
    {
        if (zSpeed < 0)
        {
            if (xSpeed < 0)
            {
                if (ySpeed < 0)
                {
                    mVal = mValmp;
                    return;
                }
                mVal = mValpp;
                return;
            } else
            {
                if (ySpeed < 0)
                {
                    mVal = mValmm;
                    return;
                }
                mVal = mValpm;
                return;
            }
        } else
        {
            if (xSpeed <0)
            {
                if (ySpeed <0)
                {
                    mVal = mValpm;
                    return;
                }
                mVal = mValmm;
                return;
            } else
            {
                if (ySpeed < 0)
                {
                    mVal = mValpp;
                    return;
                }
                mVal = mValmp;
                return;
            }
        }
    }
}
