/*
 * Darkens a colour's red, green and blue by a fraction, keeping alpha: 0.25 turns red 200 into
 * 150.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorShade {

	/**
	 * Darkens a colour by the fraction.
	 */
	public static int adjust(int color, double amount) {
		return Color.argb(Color.alpha(color), (int) Math.round(Color.red(color) * (1 - amount)),
				(int) Math.round(Color.green(color) * (1 - amount)), (int) Math.round(Color.blue(color) * (1 - amount)));
	}
}
