package de.miteno.virtuballlib.game.model.curve.lut;

import java.util.Vector;

/**
 * Holds curves sorted by rotation and blends the two neighbouring ones for a requested rotation.
 * Building uses calibrateForCreation then insert; reading uses calibrateForQuery then get.
 */
public abstract class Lut 
{
    /** Aktuelle Einsetzung-Line im Vektor der Kurvenlinien. */
	int iIn;
	/** Id für obere Line, die gerade verwendet wird. */
    int iOutHi;
	/** Id für kleinere Line, die gerade verwendet wird. */
    int iOutLo;

    protected float mRotation;
    
    /** Vektor mit allen Kurvenlinien, zu denen es zu hohen bzw. niedrigen Artefakten geht. */
    Vector<Line> lines;
    
    /**
     * Construktor: Nur Instanziierungen. 
     */
    public Lut()
    {
    	// -1 means no line is selected yet.
    	iIn =-1;
        iOutHi = -1;
        iOutLo = -1;
        lines = new Vector<Line>();
    }

	/**
	 * Fügt in dem, für die Einsetzung Kalibrierten, Kurvenvektor ein xy-Paar ein und 
	 * der Bogenlänge zu xy. Wird nur ausgeführt, wenn die den Einsetzindex iIn 
	 * gefunden wurde.
	 * @param length Bogenlänge 
	 * @param x x-Wert
	 * @param y y-Wert
	 */
	public void insert(float length, float x, float y)
	{
		// Points inserted before any calibrateForCreation are dropped.
		if (-1 != iIn)
		{
			lines.elementAt(iIn).insert(x,y,length);
		}
	}

	/** gib x, y Koordinate am Punkt der Bogenlänge l aus.
	 *
	 * @param length     Bogenlänge zum zugehörigen Punkt
	 * @param xy Mutable: x, y Koordinate am Punkt der Bogenlänge
	 */
	public void get(float length, float[] xy)
	{
		float[] ab = {0,0}, cd = {0,0};
		float scale, val, merker=1;
		
		// Vorzeichen der Bogenlänge merken, wird auf x übertragen
		if (0 > length)
		{
		    merker =-1;
		}

		// Curves hold only non-negative lengths; a negative length mirrors x and keeps y.
		length = Math.abs(length);

		if (-1 == iOutLo)
		{
			xy[0] = 0;
			xy[1] = 0;
		    return;
		}
		lines.elementAt(iOutHi).query(length, ab);
		// At or beyond the outermost rotations both indices name the same line, so there is no
		// blending and no division by a zero rotation difference.
		if (iOutHi == iOutLo)
		{
			xy[0] = merker*ab[0];
			xy[1] = ab[1];
		    return;
		}
		lines.elementAt(iOutLo).query(length, cd);
		scale = lines.elementAt(iOutHi).getRotation() -
				lines.elementAt(iOutLo).getRotation();
		val = mRotation - lines.elementAt(iOutLo).getRotation();
		// Example: lines at 0.3 and 0.4, rotation 0.35 and x values 1.0 and 2.0 give 1.5.
		xy[0] = merker*(cd[0] + (ab[0] - cd[0])/scale*val);
		xy[1] = cd[1] + (ab[1] - cd[1])/scale*val;
	}

	/** in aktuelle Lines referenzieren, um sie dann z.b. mit insert mit Daten zu befuellen.
	 *
	 * @param rotation charakteristische Größe z.B. Rotation
	 */
	public void calibrateForCreation(float rotation)
	{
	  int i;
	  
	  if (0 == lines.size())
	  {
	      lines.add(new Line(rotation));
	      iIn = 0;
	      return;
	  }
	  
	  // New lines are only appended above the highest rotation, so creation must run in ascending
	  // order to keep the vector sorted. A rotation that matches no line and lies below the
	  // highest leaves iIn unchanged.
	  for (i=0;i<lines.size();i++)
	  {
	      // Exact float comparison; the same i/10.0f always yields the same value.
	      if (rotation == lines.elementAt(i).getRotation())
	      {
	          iIn = i;
	          return;
	      }
	      if (rotation > lines.elementAt(i).getRotation())
	      {
	          if (i + 1 >= lines.size())
	          {
	              lines.add(new Line(rotation));
	              iIn = lines.size()-1;
	              return;
	          }
	          
	          if (rotation < lines.elementAt(i + 1).getRotation())
	          {// dazwischen einsetzen: nicht umgesetzt
	          }
	      }
	  }
	}

	/**
	 * Kalibrierung der benutzten Lines auf anzufragende Rotation
	 * 
	 * @param rotation Rotation für die die Artifacts verwendet werden
	 */
	public void calibrateForQuery(float rotation)
	{
		// Kept for the blending in get.
		mRotation = rotation;
		
		if (0 == lines.size())
		{
			iOutLo = -1;
			iOutHi = -1;
		} else if (1 == lines.size())
		{
			iOutLo = 0;
			iOutHi = 0;
			lines.elementAt(0).reset();
		} else if (rotation <= lines.elementAt(0).getRotation())
		{
			lines.elementAt(0).reset();
			iOutLo = 0;
			iOutHi = 0;
		} else if (rotation >= lines.elementAt(lines.size()-1).getRotation())
		{
			iOutHi = iOutLo = lines.size()-1;
			lines.elementAt(lines.size()-1).reset();
		} else
		{
			int i;
			
			// The bounds were handled above, so with sorted lines a bracketing pair always exists.
			for (i = 1; i < lines.size(); i++)
			{
				if (rotation >= lines.elementAt(i-1).getRotation() &&
						rotation <= lines.elementAt(i).getRotation())
				{
					iOutLo = i - 1;
					iOutHi = i;
					lines.elementAt(iOutHi).reset();
					lines.elementAt(iOutLo).reset();
					break;
				}
			}
		}
		return;
	}
}
