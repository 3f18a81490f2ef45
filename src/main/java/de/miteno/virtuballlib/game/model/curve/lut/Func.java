package de.miteno.virtuballlib.game.model.curve.lut;

/**
 * Interface für Look Up Table.
 * Einziger Zweck ist die Berechnung des Y-Werts einer Angetriebenen, steigenden xy-Kurve.
 * 
 */
interface Func 
{
	/** Berechnung des y-Wertes. */
	public float getY(float x);

}
