package de.miteno.virtuballlib.game.view;

public class FontManager { // NOSONAR class with only static methods

	/**
	 * Always returns the same relative font path. The file must exist there.
	 */
	public static String fontResourceString() {
		return "fonts/Luna.ttf";
	}

}
