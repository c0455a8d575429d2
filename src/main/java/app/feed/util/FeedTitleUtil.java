package app.feed.util;

import android.content.Context;
import android.text.TextUtils;

import com.latest.malayalam.news.R;

public class FeedTitleUtil {

	/**
	 * The title of a module's list: its name, or the app's name for a module without one.
	 */
	public static String getTitle(Context context, String moduleName) {
		return TextUtils.isEmpty(moduleName) ? context.getString(R.string.app_name) : moduleName;
	}
}
