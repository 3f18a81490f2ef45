package de.miteno.virtuballlib.game.model.curve.lut;

class ChecFunc3 implements Func 
{
	private float konstante = 12.6f;
	private float speed_parameter;
	
	/**
	 * Konstruktor
	 */
	public ChecFunc3(float gruppe)
	{
		speed_parameter = gruppe;
	}
	
	/**
	 * Berechne Y-Wert aus X-Wert: y = x^3(a/b)
	 * a = aktuelle speed, b ist Konstante
	 */
	public float getY(float x) 
	{
		// Example: x = 2 and speed 0.5 give 8 * 0.5 / 12.6 ≈ 0.317.
		return x*x*x*speed_parameter/konstante;
	}

}
