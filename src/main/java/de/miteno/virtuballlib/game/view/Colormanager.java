package de.miteno.virtuballlib.game.view;

import java.util.Random;

public class Colormanager { // NOSONAR : utility class with only static methods


	/**
	 * fill given vector with a random color. Avoid the color white,
	 * because it would not be visible on our white-canvas scene.
	 * @param c the color array to store the selected color defined by its rgb-vector
	 * @param seed use the same seed to get the same color
	 */
	public static void nonwhite(float[] c, int seed) {
		float sum = 0; // sum of color components
		Random r = new Random();
		r.setSeed(seed);
		// threshold for the sum of the color components:
		final double a=2.51;
		for (int i=0;i<3; i++) {
			c[i] = r.nextFloat();
			sum += c[i];
		}
		if (sum > a) { // lower one random component so that the sum drops to the threshold
			// Example: 0.9, 0.9 and 0.9 sum to 2.7, so one component drops by 0.19 and the sum
			// becomes 2.51.
			int i = Math.abs(r.nextInt())%3;  // selected color component
			c[i] -= sum - a;
		}
	}



	/**
	 * @param c color storage
	 * @param seed unused, the dark color is always the same
	 */
	public static void veryDark(float[] c, int seed) {
		for (int i = 0; i < 3; i++) {
			c[i] = 0.05f;
		}
	}



	/**
	 * fill each color array of c such that neighbouring colors differ
	 *  notably
	 * @param c color arrays
	 * @param n number of different colors to get
	 * @param seed use the same seed so that the same random values will generate
	 */
	public static void contrasting(float[][] c, int n, int seed) {

		// Each c[i] needs length 4 because alpha is written. Only the first n rows are filled.
		final Random r = new Random(seed);
		final float minDistance = n > 3 ? 0.15f : 0.25f;
		// fill the colors and make contrasting neighbors
		for (int i = 0; i < n ; i++) {
			for(int j = 0; j < 3; j++) {
				c[i][j] = r.nextFloat();
			}
			c[i][3] = 1; // opaque
			if (i > 0) {
				contrast (c[i-1], c[i], minDistance, r);
			}
			// The last color is also compared with the first, so the colors also contrast when
			// used as a ring.
			if (i == n -1) {
				contrast (c[0], c[i], minDistance, r);
			}
		}

	}

	/**
	 * Changes only current. Swapping component i with (i+2)%3 on each pass tries up to three
	 * permutations.
	 */
	private static void contrast(float[] previous,
			float[] current, float minDistance, Random r) {
		int i = 0; // color component defines the gain, rotate color until gain is high enough
		for (; i < 3 ; i++) {
			if (		(Math.abs(previous[0]-current[0])<minDistance
					&& 	 Math.abs(previous[1]-current[1])<minDistance
					&& 	 Math.abs(previous[2]-current[2])<minDistance)
				|| 		integratedDifferences(previous, current) < 3 * minDistance
				||		according(previous,current))
			{
				// not enough difference: rotate the neighbor color and check again
				final float buf = current[i];
				current[i] = current[(i + 2) % 3];
				current[(i + 2) % 3] = buf;
			} else
				break;
		}
		if (3 == i) {
			// every rotated color is too similar: shift each component randomly towards the other half
			for (i=0; i<3; i++) {
				// Each shift is less than 0.5 towards the other half, so components stay within
				// 0..1.
				if (current[i] < 0.5f) {
					current[i] += r.nextFloat() / 2;
				} else {
					current[i] -= r.nextFloat() / 2;
				}
			}
		}
	}

	private static float integratedDifferences (float[] previous, float[] current){
		return  (Math.abs(previous[0]-current[0]))
				+ (Math.abs(previous[1]-current[1]))
				+ (Math.abs(previous[2]-current[2]));
	}


	/*
	 * Returns true if the two given colors have equal rgb intesity ordering.
	 * For 3 colors, equal means, that one of the six orderings is valid for both colors.
	 */
	private static boolean according (float[] previous, float[] current) {
		// Comparisons are strict: equal components make that pair false.
		boolean rg = (previous[0] < previous[1]) && ((current[0] < current[1])) || ((previous[0] > previous[1]) && ((current[0] > current[1])));
		boolean rb = (previous[0] < previous[2]) && ((current[0] < current[2])) || ((previous[0] > previous[2]) && ((current[0] > current[2])));
		boolean gb = (previous[1] < previous[2]) && ((current[1] < current[2])) || ((previous[1] > previous[2]) && ((current[1] > current[2])));

		return rg && rb && gb; // all orderings are identical
	}

	public static void foreBackReversed(float[][] c, int seed) {
		foreBack(c, seed); // sets && changes last value of c !
		// Only rgb is swapped. Alpha is already 1 in both rows after foreBack.
		for (int i = 0; i < 3; i++) {
			final float buf = c[0][i];
			c[0][i] = c[1][i];
			c[1][i] = buf;
		}
	}

	public static void foreBack(float[][] c, int seed) {
		final Random r = new Random(seed);

		for (int i = 0; i < 3; i++) {
			// Foreground components lie in [0, 0.5) and background in [0.66, 1.0), so the two
			// differ by more than 0.16.
			c[0][i] = r.nextFloat() * .5f;
			c[1][i] = (0.66f + r.nextFloat() / 3);
		}
		// About one call in ten makes both colors grey by copying the red component.
		if( 0 == Math.abs(r.nextInt() % 10)) {
			for (int i = 0; i < 3; i++) {
				c[0][i] = c[0][0];
				c[1][i] = c[1][0];
			}
		}

		float hi = 1;
		for (int i = 0; i < 3; i++) {
			if (c[1][i] < hi) {
				hi = c[1][i];
			}
		}

		c[0][3] = 1;
		c[1][3] = 1;
	}

	private Colormanager() {
		// utility class
	}


}
