package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/**
 * Reads Atom: the root feed, items entry.
 */
public class AtomParser extends FeedParser {

	public AtomParser(ApplicationContext app) {
		super("feed", "entry");
	}
}
