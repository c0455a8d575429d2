package app.util;

import android.util.Log;

/**
 * The app's one error log: every caught exception and debug line goes to logcat under one tag.
 */
public class ErrorLogger {

	public static final String TAG = "AppError";

	public static void log(Throwable ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}
}
