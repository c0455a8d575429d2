package app.feed.data;

import android.app.Activity;
import android.graphics.Color;

import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import app.util.ColorUtils;

public class ThemeUtil {

	/**
	 * Colours the screen's toolbar with the theme's action-bar colour, its title in the contrasting colour.
	 */
	public static void apply(Activity activity) {
		ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			String color = app.themeManager.getTheme().ActionBarBgColor;
			toolbar.setBackgroundColor(Color.parseColor(color));
			toolbar.setTitleTextColor(ColorUtils.getContrastColor(color));
		}
	}
}
