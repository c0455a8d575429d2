package app.util;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * The text colour that reads on the given background: white on a dark colour, black on a light one.
	 */
	public static int getContrastColor(String colorHex) {
		int color = Color.parseColor(colorHex);
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}
}
