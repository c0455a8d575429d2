/*
 * Feeds each parser a stub file served by a local NewsSite and checks the FeedItem fields it fills
 * and the status it reports. Each parser reports Failed on another format's file, and RssParser
 * also on a file the site does not serve. A second RssParser parse of the same Feed object answers
 * NoChange.
 */
package app.feed.sync.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.newssite.NewsSite;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private ApplicationContext app;
	private NewsSite site;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Port 0 lets the site pick a free port; links inside the stub files still name port 8090,
		// as the asserted item links show.
		site = new NewsSite(new File("stubs/feeds"), 0);
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * Each call builds a fresh Feed, so no Last-Modified from an earlier parse carries over; only
	 * the reused feed in the RSS test sends one.
	 */
	private Feed feed(String file) {
		Feed feed = new Feed();
		feed.setLink("http://localhost:" + site.getPort() + "/" + file);
		return feed;
	}

	@Test
	public void rssReadsItemsWithEnclosureAndAnswersNoChange() {
		Feed feed = feed("rss.xml");
		ParseResult result = new RssParser(app).parse(feed);
		assertEquals(ParseResult.Status.Success, result.getStatus());
		assertEquals(3, result.getFeed().getFeedItems().size());
		FeedItem item = result.getFeed().getFeedItems().get(0);
		assertEquals("Episode 3: Monsoon report", item.getTitle());
		assertEquals("http://localhost:8090/episode3.html", item.getLink());
		assertEquals("episode-3", item.getGuid());
		// Compared as epoch milliseconds, so the check does not depend on the test machine's time
		// zone.
		assertEquals(1704268800000L, item.getPubDate().getTime());
		assertEquals("http://localhost:8090/media.mp3", item.getEnclosureLink());
		assertEquals("audio/mpeg", item.getEnclosureType());
		assertEquals(Integer.valueOf(600000), item.getEnclosureDuration());

		// the server's Last-Modified comes back as If-Modified-Since
		assertEquals(ParseResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());

		// An Atom document makes RssParser fail, and so does a missing file.
		assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed("atom.xml")).getStatus());
		assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed("missing.xml")).getStatus());
	}

	@Test
	public void atomReadsEntries() {
		ParseResult result = new AtomParser(app).parse(feed("atom.xml"));
		assertEquals(ParseResult.Status.Success, result.getStatus());
		assertEquals(3, result.getFeed().getFeedItems().size());
		// The second entry keeps its description's HTML, image tag included, and has no enclosure,
		// so getEnclosureLink stays null.
		FeedItem bridge = result.getFeed().getFeedItems().get(1);
		assertEquals("http://localhost:8090/bridge.html", bridge.getLink());
		assertEquals("urn:sample:world:2", bridge.getGuid());
		assertEquals(1704425400000L, bridge.getPubDate().getTime());
		assertEquals("<img src=\"http://localhost:8090/bridge.png\">The bridge opened today.", bridge.getDescription());
		assertNull(bridge.getEnclosureLink());

		// Atom rejects RDF here, as RDF rejects RSS below.
		assertEquals(ParseResult.Status.Failed, new AtomParser(app).parse(feed("rdf.xml")).getStatus());
	}

	@Test
	public void rdfReadsItems() {
		ParseResult result = new RdfParser(app).parse(feed("rdf.xml"));
		assertEquals(ParseResult.Status.Success, result.getStatus());
		assertEquals(3, result.getFeed().getFeedItems().size());
		FeedItem item = result.getFeed().getFeedItems().get(0);
		// This first RDF item is the one SyncManagerTest expects at the top of the merged list.
		assertEquals("Market prices steady", item.getTitle());
		assertEquals("http://localhost:8090/market.html", item.getLink());
		assertEquals(1704783600000L, item.getPubDate().getTime());

		assertEquals(ParseResult.Status.Failed, new RdfParser(app).parse(feed("rss.xml")).getStatus());
	}
}
