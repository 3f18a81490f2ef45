/*
 * Builds a lookup table of 15 lines, for rotations 0.0 to 1.4. Each line holds 300 points of a
 * third-order TopSpinListe curve that is 7 long.
 */
package de.miteno.virtuballlib.game.model.curve;

import de.miteno.virtuballlib.game.model.curve.lut.Lut;
import de.miteno.virtuballlib.game.model.curve.lut.TopSpinListe;

public class Topspin3Lut extends Lut 
{
	public Topspin3Lut()
	{
		float rotation;
        int i,k;
        TopSpinListe l;
        float[] xy=new float[2];

        for (i=0;i<15;i++)
        {
            rotation = i/10.0f;
            this.calibrateForCreation(rotation);
            l = new TopSpinListe(rotation, 7.0f, 3);
            l.create(300);
            for (k=0;k<300;k++)
            {
                l.get(k,xy);
                // Dividing by 42.857143 (300/7) turns the index into arc length: k=150 gives 3.5,
                // which matches the list's equal chord steps of 7/300.
                insert(k/42.857143f, xy[0], xy[1]);
            }		
        }
	}
	
}
