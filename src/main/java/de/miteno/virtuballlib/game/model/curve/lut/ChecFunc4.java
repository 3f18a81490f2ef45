/*
 * Quartic curve y = x⁴·speed/37.8, which TopSpinListe uses for every order other than 3.
 */
package de.miteno.virtuballlib.game.model.curve.lut;

class ChecFunc4 implements Func 
{
	private float konstante = 37.8f;
	private float speed_parameter;
	
	public ChecFunc4(float gruppe)
	{
		speed_parameter = gruppe;
	}
	
	public float getY(float x) 
	{
		return x*x*x*x*speed_parameter/konstante;
	}

}
