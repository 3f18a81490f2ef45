/*
 * Samples y = f(x), cubic for order 3 and quartic otherwise, from the origin, with consecutive
 * points a fixed chord length apart, so a point's index approximates its arc length. create must
 * run before get, which only reads the stored points.
 */
package de.miteno.virtuballlib.game.model.curve.lut;

import java.util.Vector;

public class TopSpinListe 
{

	float speed;
	public float distance;
	public int granulary;
	int order;
	
	Vector<Float> resX;
	Vector<Float> resY;
	
	/**
	 * Konstruktor
	 */
	public TopSpinListe(float s, float d, int o)
	{
		
		resX = new Vector<Float>();
		resY = new Vector<Float>();
		speed = s;
		distance = d;
		order = o;
	}
	
	public void get(int nr, float[] xy)
	{
		xy[0] = resX.elementAt(nr);
		xy[1] = resY.elementAt(nr);
	}
	
	public void create(int g)
	{
		granulary = g;
		// The origin seeds the list, so create(g) leaves g+1 points. A second call appends to
		// them.
		resX.add(0.0f);
		resY.add(0.0f);
		int i, iter;
	    Func cf;
	    double dist;
	    float lastx, lasty,nextx;
	    double step;
	    boolean found;
	    
	    if (3 == order)
	    {
	        cf = new ChecFunc3(speed);
	    } else
	    {
	        cf = new ChecFunc4(speed);
	    }
	      
	    // For example, distance 7 and g=300 give a step of about 0.0233.
	    step = distance/granulary;

	    // Vektor füllen mit Punkten, gleicher Distanz
	    for (i=0;i<granulary;i++)
	    {
	        lastx = resX.elementAt(resX.size()-1);
	        lasty = resY.elementAt(resY.size()-1);
	        nextx = (float)(lastx + step);
	        
	        iter = 0;
	        found = false;
	        
	        // Bisection-like search for the nextx whose chord from the last point equals step
	        // within 0.0001. The corrections shrink as step/2, step/4, step/6 and so on.
	        while (!found)
	        {
	            iter++;
	            dist = distance(lastx,lasty,nextx,cf.getY(nextx));
	            
	            if (Math.abs(dist - step) < 0.0001)
	            {
	                resX.add(nextx);
	                resY.add(cf.getY(nextx));
	                found = true;
	            } else if (dist > step)
	            {
	                nextx -= step/(iter*2);
	            } else 
	            {
	                nextx += step/(iter*2);
	            }
	        }
	    }
	}
	
	private double distance(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}
}
