package de.miteno.virtuballlib.game.model.curve.lut;

import java.util.Vector;

/**
 * Klasse, die für eine gegebene Bogenlänge einen Punkt auf einer Kurvenreihe
 * bestimmen kann, die sie als X bzw Y-Zahlenfolgen geliefert bekommt.
 * 
 */
public class Line {

	/** Aktuelle Interpolationsposition im Array der xy-Koordinaten. */
	private int mIter;
	
	/** Charakterischer Rotation-Wert für diese Kurve. */
	private float mRotation;
	
	/** Vektor der x-Koordinaten. */
	private Vector<Float> X;
	/** Vektor der y-Koordinaten. */
	private Vector<Float> Y;
	/** Vektor der Bogenlänge zu den xy-Koordinaten. */
	private Vector<Float> Len;
	
	/** Constructor:
	 * Initialisiert einen Vektor, der xy-Koordinaten aufnehmen kann mit Länge und
	 * verwendet den Rotationswert 0.
	 */
	public Line()
	{
		this(0.0f);
	}

	/** Constructor:
	 * Initialisiert einen Vektor, der xy-Koordinaten aufnehmen kann mit Länge und
	 * speichert den Rotationswert, zu dem diese Linie gehört.
	 * 
	 * @param rot charakteristischer Rotationswert
	 */
	public Line(float rot)
	{
		setRotation(rot);
		
		X = new Vector<Float>();
		Y = new Vector<Float>();
		Len = new Vector<Float>();
	}
	
	/** 
	 *   Fügt ein xy-Paar mit Bogenlänge an, als Punkt auf der Kurve.
	 *   Es wird nur dann neuer Punkt eingefügt, wenn die Bogenlänge dieses Punktes 
	 *   höher ist als die des letzten, der eingefügten.
	 *   
	 * @param x x-Wert 
	 * @param y y-Wert
	 * @param len Bogenlänge
	 */
	public void insert(float x, float y, float len)
	{
		// Lengths stay strictly increasing: a point whose length does not exceed the last one is
		// dropped, and query's interval search relies on this.
		if (0 == X.size())
		{
			X.add(x);
			Y.add(y);
			Len.add(len);
		} else if (len > Len.elementAt(Len.size()-1))
		{
			X.add(x);
			Y.add(y);
			Len.add(len);
		}
	}

	/**
	 * Fragt eine Kurve ab, welcher Punkt zu einer Bogenlänge gehört.
	 *
	 * @param len Bogenlänge für den Kurvenpunkt
	 * @param xy Mutable: x-Wert und y-Wert des Kurvenpunktes
	 *
	 * @return false bei nicht initialisierter Kurve oder wenn len = 0
	 */
	public boolean query(float len, float[] xy)
	{
		int i;

		// Keine Punkte vorhanden
		if (0 == X.size())
		{
			return false;
		}

		// Vor dem ersten Punkt oder nur ein Punkt: erster Punkt
		if (len < Len.elementAt(0) || Len.size() ==1)
		{
			// xy is filled here even though false is returned.
			xy[0] = X.elementAt(0);
			xy[1] = Y.elementAt(0);
			return false;
		}

		// Große Bogenlänge, tue so als wäre der Ball letzter Bogenpunkt
		if (len > Len.elementAt(Len.size()-1))
		{
			xy[0] = X.elementAt(X.size()-1);
			xy[1] = Y.elementAt(Y.size()-1);
			return false;
		}

		// Iteratives Verwenden der xy Werte je nach Bogenlänge.
		for (i = mIter; i < Len.size(); i++)
		{
			// The search starts at the interval found by the previous query and reads index i-1,
			// so mIter must be at least 1. Queries must come in ascending length order until the
			// next reset.
			if (len > Len.elementAt(i-1) &&
				len <= Len.elementAt(i))
			{

				// Lineare Interpolation des xy-paares bezüglich ihrer Länge
				float scale = Len.elementAt(i) - Len.elementAt(i-1);
				float lVal = len - Len.elementAt(i-1);
				// Example: lengths 1 and 2 with x values 0 and 4 give x = 2 for len 1.5.
				xy[0] = X.elementAt(i-1) + (X.elementAt(i) - X.elementAt(i-1))/scale*lVal;
				xy[1] = Y.elementAt(i-1) + (Y.elementAt(i) - Y.elementAt(i-1))/scale*lVal;
				
				// Speichere Array-Position für spätere Interpolation
				mIter = i;
				return true;
			}
		}

		// Kein Treffer gefunden, Iterator zurücksetzen
		mIter = 1;

		// xy is left untouched; the iterator was set back to 1, so the next call scans from the
		// start.
		return false;
	}

	/**
	 * Rückgabe des Rotationswertes
	 * @return mRotation
	 */
	public float getRotation() {
		return mRotation;
	}

	/**
	 * Setzt den Rotationswert bei Konstruktion.
	 * @param rotation Rotation der Kurve
	 */
	public void setRotation(float rotation) {
		mRotation = rotation;
	}
	
	/**
	 * Setzt Interpolationsiterator auf 1 zurück.
	 */
	public void reset()
	{
		// Needed before a new run of queries whose length starts lower than the last one.
		mIter = 1;
	}
}
