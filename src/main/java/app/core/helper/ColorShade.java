package app.core.helper;

import android.graphics.Color;

public class ColorShade {

	/**
	 * Shades a colour: a positive amount darkens it by that fraction, a negative one lightens it.
	 */
	public static int adjust(int color, double amount) {
		return Color.argb(Color.alpha(color), shade(Color.red(color), amount), shade(Color.green(color), amount),
				shade(Color.blue(color), amount));
	}

	private static int shade(int channel, double amount) {
		return (int) Math.round(amount >= 0 ? channel * (1 - amount) : channel + (255 - channel) * -amount);
	}
}
