package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {

	/**
	 * Tints the item's icon with the colour resource, so it reads on the action bar.
	 */
	public static void tint(Context ctx, MenuItem item, int colorRes) {
		Drawable icon = item.getIcon();
		if (icon == null) {
			return;
		}
		icon = DrawableCompat.wrap(icon).mutate();
		DrawableCompat.setTint(icon, ContextCompat.getColor(ctx, colorRes));
		item.setIcon(icon);
	}
}
