package com.appyet.metadata;

/**
 * What the app lets the reader do, and its defaults.
 */
public class MetadataSetting {

	public boolean IsAllowHideRead;
	public boolean IsAllowDelete;
	public boolean IsAllowSwitchLayout;
	public boolean IsAllowPodcastDownload;
	// 1: search from the action-bar icon, 2: from the app-bar search field
	public int SearchMode;
	public String DefaultLayout;
}
