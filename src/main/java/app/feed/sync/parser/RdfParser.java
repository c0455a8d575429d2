package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/**
 * Reads RDF (RSS 1.0): the root rdf:RDF, items item.
 */
public class RdfParser extends FeedParser {

	public RdfParser(ApplicationContext app) {
		super("RDF", "item");
	}
}
