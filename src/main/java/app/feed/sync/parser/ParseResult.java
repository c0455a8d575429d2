package app.feed.sync.parser;

import com.appyet.data.Feed;

/**
 * What a parser made of a feed: Success with its items, Failed (another format, or an error), or NoChange
 * (the server answered 304).
 */
public class ParseResult {

	public enum Status {
		Success, Failed, NoChange
	}

	private final Status status;
	private final Feed feed;

	public ParseResult(Status status, Feed feed) {
		this.status = status;
		this.feed = feed;
	}

	public Status getStatus() {
		return status;
	}

	public Feed getFeed() {
		return feed;
	}
}
