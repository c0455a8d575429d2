/*
 * Wraps the private "settings" store. Hide-read and sort order are cached in fields when it is
 * built and written through on each set; the other flags are read from the store on every call,
 * and the layout and search mode come from the metadata instead.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's settings, kept in SharedPreferences; the defaults that the metadata sets come from it.
 */
public class Preferences {

	private final ApplicationContext app;
	private final SharedPreferences prefs;
	private boolean hideRead;
	private int sortArticleBy;

	public Preferences(ApplicationContext app) {
		this.app = app;
		this.prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Fills the cache before first use; loadDisplayOptions must run again if the store is
		// changed other than through these setters.
		loadDisplayOptions();
	}

	public void loadDisplayOptions() {
		hideRead = prefs.getBoolean("HideRead", false);
		sortArticleBy = prefs.getInt("SortArticleBy", 0);
	}

	public boolean isHideRead() {
		return hideRead;
	}

	public void setHideRead(boolean hideRead) {
		this.hideRead = hideRead;
		// apply writes in the background, but the field is already set, so the next query sees the
		// new value at once.
		prefs.edit().putBoolean("HideRead", hideRead).apply();
	}

	/**
	 * 0: newest first, 1: oldest first (R.array.sortarticleby_entries).
	 */
	public int getSortArticleBy() {
		return sortArticleBy;
	}

	public void setSortArticleBy(int sortArticleBy) {
		this.sortArticleBy = sortArticleBy;
		prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
	}

	public boolean isConfirmMarkAllRead() {
		return prefs.getBoolean("ConfirmMarkAllRead", true);
	}

	public boolean isUnreadOnStar() {
		return prefs.getBoolean("UnreadOnStar", false);
	}

	public String getDefaultLayout() {
		String layout = app.metadata.MetadataSetting.DefaultLayout;
		return layout != null ? layout : "LIST";
	}

	public int getSearchMode() {
		// Any value other than 2, including 0, gives search mode 1.
		return app.metadata.MetadataSetting.SearchMode == 2 ? 2 : 1;
	}
}
