package de.miteno.virtuballlib.game.model.curve.lut;

import android.util.Log;

public class CoreanCubicParabola 
{ 
	private float definingLen;
	private float endradius;
	
	/**
	 * 
	 * @param params Absprungrotation, Kurvenkoordinate des Absprungs
	 * @return true bei Erfolgreicher Erzeugung, false bei Verwendung von falschen, nicht initialisierten Parametern.
	 */
	public boolean define(float[] params, int cnt)
	{
		try
		{
			// A rotation of 0 gives an infinite endradius, not an exception; iterate then returns
			// points with y = 0.
			endradius  = 2.8f / params[0] ;
			definingLen = params[1]; 	
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			Log.e("cbp", "define scheisse");
		}
		
		// If params is too short, the fields keep their previous values and those are tested.
		if (0.0 > endradius ||
			0.0 > definingLen)
		{
			return false;
		}

		return true;
	}
	
	public boolean kleinpunkt(float length, float[] xy)
	{
		return iterate(length, xy);
	}
	
	/**
	 * Iterationsverfahren für Corean-Cubic-Parabel um für einen Bogenlängenwert den zugehörigen
	 * Kurvenpunkt zu bestimmen
	 * 
	 * @param queryStng Bogenlänge die durch die Parabel laufen soll.
	 * @param xy        Ausgabewert der Koordinaten des Kurvenpunktes
	 * @return          true wenn alles ok ist.
	 */
	private boolean iterate(double queryStng, float[] xy)
	{
		double li, oldDeltas[], delta, xi;
	    int iters=0;
	    double radius, rPow2;
	
	    // Length 0 maps to the origin; this also avoids the division by queryStng below.
	    if (0.0 == queryStng)
	    {
	    	xy[0] = 0;
	    	xy[1] = 0;
	    	return true;
	    }
	    
	    // The radius shrinks as the queried length grows. Example: definingLen 7.05, endradius 2.8
	    // and length 7.05 give radius 2.8.
	    radius = (definingLen) * (endradius) / queryStng;
	    xi = queryStng;
	    rPow2 = radius * radius;
	    if (0.0 == rPow2)
	    {
	    	xy[0] = 0;
	    	xy[1] = 0;
	    	return true;
	    }
	    
	    // Start value from length ≈ x + x³/(40 r²); 0.1/4 equals 1/40.
	    li = xi + 0.1*xi*xi*xi/4.0/rPow2;
	    delta = queryStng - li;
	    oldDeltas = new double[2];
	    oldDeltas[0] = delta;
	    oldDeltas[1] = delta;
	
	    while (Math.abs(delta) > 0.00001)
	    {
	        // Newton step: the residual divided by 1 + 3x²/(40r²), the slope of the length
	        // formula.
	        xi += delta / (1.0 + 3.0 * xi * xi/(40.0 * rPow2));
	        li = xi + xi*xi*xi/(40.0 * rPow2) ;
	        delta =  queryStng - li;
	        // Gives up when the residual repeats the value from two steps back, so the loop cannot
	        // cycle forever; iters < 0 catches counter overflow.
	        if (oldDeltas[iters%2] == delta || iters<0)
	        {
	        	return false;
	        }
	        oldDeltas[iters++%2]= delta;
	        if (Double.isNaN(li))
	        {
	        	return false;
	        }
	    }
	
	    xy[0] = (float)xi;
	    // y = x²/(6r) * 6 = x²/r. Example: x = 2 and r = 2.8 give y ≈ 1.43.
	    xy[1] = (float)(xy[0] * xy[0]/(6.0 * radius)) * 6.0f;
	    return true;
	}

}
