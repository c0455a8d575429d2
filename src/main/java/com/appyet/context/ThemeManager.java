package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The app's theme, as the metadata sets it.
 */
public class ThemeManager {

	private final ApplicationContext app;

	public ThemeManager(ApplicationContext app) {
		this.app = app;
	}

	public MetadataTheme getTheme() {
		return app.metadata.MetadataTheme;
	}

	public boolean isDarkTheme() {
		return getTheme().IsDarkTheme;
	}

	/**
	 * A light snackbar on the dark theme and a dark one on the light theme; the action in the button colour.
	 */
	public void styleSnackbar(Snackbar snackbar) {
		int bg = isDarkTheme() ? Color.parseColor("#EEEEEE") : Color.parseColor("#323232");
		snackbar.getView().setBackgroundColor(bg);
		TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		if (text != null) {
			text.setTextColor(isDarkTheme() ? Color.BLACK : Color.WHITE);
		}
		snackbar.setActionTextColor(Color.parseColor(getTheme().FloatActionButtonBgColor));
	}
}
