package app.feed.core;

public class Constants {

	/**
	 * What an article list shows.
	 */
	public enum DisplayType {
		All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
	}
}
