/*
 * Fills the inherited lookup table with 13 lines, for rotations 0.0 to 1.2. Each rotation is
 * selected through calibrateForCreation, and then 280 parabola points, at arc lengths 0 to 6.975
 * in steps of 0.025, are inserted into it.
 */
package de.miteno.virtuballlib.game.model.curve;

import de.miteno.virtuballlib.game.model.curve.lut.CoreanCubicParabola;
import de.miteno.virtuballlib.game.model.curve.lut.Lut;

public class CoreanCubicLut extends Lut 
{
	public CoreanCubicLut()
	{
		CoreanCubicParabola cpb = new CoreanCubicParabola();
		float rotation;
		float[] f = {0,0};
		float[] xy = {0,0};
		int i,l;
		
		for (i=0;i<13;i++)
		{
			rotation = i/10.0f;
			calibrateForCreation(rotation);
			f[0] = rotation;
			f[1] = 7.05f;
			cpb.define(f,0);
			for (l=0;l<280;l++)
			{
				float len =l/40.0f;
			    cpb.kleinpunkt(len,xy);
			    insert(len,xy[0],xy[1]);
			}
		}
	}
}
