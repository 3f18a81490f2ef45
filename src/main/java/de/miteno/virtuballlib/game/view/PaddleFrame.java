/*
 * Builds the goal frame geometry as flat vertex lists and triangle indices. frame() constructs two
 * six-point rings and, for each of eight corner placements, offsets the ring points to produce 8 ×
 * 6 = 48 vertices, and records that count in static state. indices() produces a triangle list
 * joining the first two groups of six vertices into a tube and repeats it with offsets of 12, 24
 * and 36, so the four tubes cover all 48 vertices. paddleFrameVertexCount() calls frame() lazily
 * if it has not run yet.
 */
package de.miteno.virtuballlib.game.view;

import java.util.Vector;

public class PaddleFrame {

	private static Vector<Float> frame;
	private static int mPaddleFrameVertexCount = -1; 	// total vertex count of the last built frame, -1 until frame() has run
	public static Vector<Short> mIndices = null;


	/**
	 * @param scale scaling factor
	 * @return vertex coordinates of the side frames followed by the front frames
	 */
	public static Vector<Float> frame (float scale) {
		Vector<Float> res = new Vector<>() ;
		final Vector<Float>  h1 = new Vector<>() ;
		final Vector<Float>  h2 = new Vector<>() ;
		final Vector<Float>  h3 = new Vector<>() ;
		final Vector<Float>  h4 = new Vector<>() ;
		final Ring r1 = new Ring();
		final Ring r2 = new Ring();
		final int m = 6; // number of ring points

		// Both rings have 6 points and the same 0.02 argument; only the boolean flag differs, and
		// r2 supplies the offsets for h2 and h4.
		r1.init(m, 0.02, false);
		r2.init(m, 0.02, true);
		float x1,x2,y1,y2;
		// Each pass adds one point to each of the four side groups, giving 6 vertices per group in
		// the order h1, h2, h3, h4.
		for (int i = 0; i < m; i++) {
			x1 = (float) r1.getX(i);
			y1 = (float) r1.getY(i);
			x2 = (float) r2.getX(i);
			y2 = (float) r2.getY(i);
			// oben, unten, links, rechts
			h1.add(-1*scale + x1);h1.add(y1- 1*scale);h1.add(x1);

			h2.add(1*scale-y2);h2.add(y2- 1*scale);h2.add(x2);

			h3.add(-1*scale-y1);h3.add(y1+ 1*scale);h3.add(x1);

			h4.add(1*scale+y2);h4.add(y2+ 1*scale);h4.add(x2);

		}
		// sideframes:
		res.addAll(h1);
		// The groups are appended in a fixed order, and indices() relies on that order, with each
		// group taking a block of 6 vertices.
		res.addAll(h2);
		res.addAll(h3);
		res.addAll(h4);

		h1.clear();
		h2.clear();
		h3.clear();
		h4.clear();

		// The second pass produces the four front groups, vertices 24 to 47, using the same ring
		// values.
		for (int i = 0; i < m; i++) {

			x1 = (float) r1.getX(i);
			y1 = (float) r1.getY(i);
			x2 = (float) r2.getX(i);
			y2 = (float) r2.getY(i);

			h1.add(x1 - 1*scale);h1.add(-1*scale + x1);h1.add(y1);
			h2.add(x1 - 1*scale);h2.add(1*scale  - x1);h2.add(y2);
			h3.add(x1 + 1*scale);h3.add(-1*scale  - x1);h3.add(y1);
			h4.add(x1 + 1*scale);h4.add( 1*scale  + x1);h4.add(y2);

		}

		// frontframes:
		res.addAll(h1);
		res.addAll(h2);
		res.addAll(h3);
		res.addAll(h4);


		h1.clear();
		h2.clear();

		// The count does not depend on scale. It is always 48 here.
		mPaddleFrameVertexCount = res.size() / 3;

		return res;
	}


	/**
	 * The 39 base indices reference only vertices 0 to 11, i.e. the first two groups of six.
	 */
	public static Vector<Short> indices () {
		final Vector<Short> indices = new Vector<>();

		final short[] indicesFirstPart = {  0, 5,11,   0,11, 6,   0, 6, 1,
        1, 6, 7,   1, 7, 2,   2, 7, 8,   2, 8, 3,
        3, 8, 9,   3, 9, 4,   4, 9,10,   4,10, 5,
        5,10,11,   5,11, 0                  };

        for (int i = 0; i < indicesFirstPart.length; i++) {
        	indices.add(indicesFirstPart[i]);
        }

		// k is fixed before the loop, so each copy is taken from the base part only and never from
		// copies added earlier.
		final int k = indices.size();

		for (int l = 0; l < 3; l++) {
        	for (int i =0; i <k; i++) {
        		// Copy l shifts every base index by (l+1)*12, e.g. base index 5 becomes 17, 29 and
        		// 41, producing 156 indices in total.
        		indices.add((short)(indices.elementAt(i)+ (l+1)*12));
        	}
		}

        return indices;
	}


	/**
	 * The count depends only on the ring size and not on the scale, so calling frame(1) is enough
	 * to produce it.
	 */
	public static int paddleFrameVertexCount () {
		if (-1 == mPaddleFrameVertexCount ) {
			frame (1);
		}
		return mPaddleFrameVertexCount;
	}

}
