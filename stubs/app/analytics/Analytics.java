package app.analytics;

import android.util.Log;

import app.core.common.enums.AnalyticsEvent;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it writes each tracked screen to the log.
 */
public class Analytics {

	public void trackScreen(String screenName) {
		Log.i("Analytics", "screen " + screenName);
	}

	public void trackScreen(AnalyticsEvent event) {
		trackScreen(event.name());
	}
}
