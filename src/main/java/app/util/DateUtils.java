package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static boolean isSameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		Calendar cb = Calendar.getInstance();
		ca.setTime(a);
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatTime(Context ctx, Date d, TimeZone tz) {
		return format(android.text.format.DateFormat.getTimeFormat(ctx), d, tz);
	}

	public static String formatDate(Context ctx, Date d, TimeZone tz) {
		return format(android.text.format.DateFormat.getMediumDateFormat(ctx), d, tz);
	}

	private static String format(DateFormat format, Date d, TimeZone tz) {
		format.setTimeZone(tz);
		return format.format(d);
	}
}
