package app.util;

import android.content.Context;

public class DensityUtils {

	public static int dpToPx(Context ctx, float dp) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}
}
