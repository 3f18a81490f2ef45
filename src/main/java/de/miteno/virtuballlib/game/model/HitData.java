/*
 * Plain holder for a paddle's position and last movement impulse.
 */
package de.miteno.virtuballlib.game.model;

public class HitData 
{	
		public float x;
		public float y;
		public float z;
		public double xImpuls;
		public double yImpuls;
}
