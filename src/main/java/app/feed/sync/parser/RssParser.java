package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/**
 * Reads RSS 2.0: the root rss, items item.
 */
public class RssParser extends FeedParser {

	public RssParser(ApplicationContext app) {
		super("rss", "item");
	}
}
