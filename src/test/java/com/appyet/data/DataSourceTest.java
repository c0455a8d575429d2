/*
 * Checks DataSource queries and updates against five items inserted before each test. Their
 * publish times of 1 to 5 ms fix the newest-first order as d, b, e, c, a. Each test asserts on the
 * joined titles of a result, so order and paging are checked together. The preferences a test
 * changes, sort order and hide read, affect the very next query.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroup;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	private ApplicationContext app;
	private DataSource db;

	// feeds from metadata.json: 1 rss (module 2, Media), 2 atom and 3 rdf (module 1, Feed); FeedGroup 4 = feeds 1, 3
	@Before
	public void setUp() {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		db = app.dataSource;
		add(1, "a", 1, null);
		add(1, "b", 4, "http://localhost/b.mp3");
		add(2, "c", 2, null);
		add(2, "d", 5, null);
		add(3, "e", 3, null);
	}

	/**
	 * The Feed carries only an id. The assert requires each single-item insert to report one item
	 * stored. Only b gets an enclosure, which the downloads query below depends on.
	 */
	private void add(long feedId, String title, long time, String enclosure) {
		Feed feed = new Feed();
		feed.setFeedId(feedId);
		FeedItem item = new FeedItem();
		item.setTitle(title);
		item.setPubDate(new Date(time));
		item.setEnclosureLink(enclosure);
		assertEquals(1, db.insertFeedItems(feed, Collections.singletonList(item)));
	}

	/**
	 * Titles are joined in result order, so "db" means d then b, and an empty result gives "".
	 */
	private static String titles(List<FeedItem> items) {
		StringBuilder s = new StringBuilder();
		for (FeedItem item : items) {
			s.append(item.getTitle());
		}
		return s.toString();
	}

	/**
	 * The lookup goes through the default listing of up to 100 items, so it follows the current
	 * sort and hide-read settings; under HideRead a read item gives null.
	 */
	private FeedItem item(String title) {
		for (FeedItem item : db.getFeedItems(100, 0)) {
			if (item.getTitle().equals(title)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void pagedQueriesPageSortHideReadAndScope() {
		// The second argument is an offset in items, not a page number: offset 2 skips d and b and
		// gives e, c.
		assertEquals("db", titles(db.getFeedItems(2, 0)));
		assertEquals("ec", titles(db.getFeedItems(2, 2)));
		app.preferences.setSortArticleBy(1);
		assertEquals("ac", titles(db.getFeedItems(2, 0)));
		app.preferences.setSortArticleBy(0);

		// Module 1 holds feeds 2 and 3, giving d, e, c newest first; offset 1 drops d.
		assertEquals("dec", titles(db.getFeedItemsByModule(1L, 10, 0)));
		assertEquals("ec", titles(db.getFeedItemsByModule(1L, 2, 1)));
		FeedGroup group = new FeedGroup();
		group.feedIds = Arrays.asList(1L, 3L);
		assertEquals("bea", titles(db.getFeedItemsByFeedGroup(group, 10, 0)));
		assertEquals("c", titles(db.searchFeedItems("c", 10, 0)));

		// downloads: the stored clause, within the given ids
		String where = "EnclosureLink is not null AND IsDeleted = 0";
		// Of the ids for b and c, only b has an enclosure, so the clause and the id list both
		// narrow the result; an empty id list gives no rows.
		assertEquals("b", titles(db.getFeedItemsByQuery(where, Arrays.asList(item("b").getFeedItemId(), item("c").getFeedItemId()), 10, 0)));
		assertEquals("", titles(db.getFeedItemsByQuery(where, new ArrayList<>(), 10, 0)));

		// FeedQuery module 3 runs its stored query (starred)
		db.updateFeedItemStar(item("e").getFeedItemId(), true);
		assertEquals("e", titles(app.feedCache.getFeedQueryItems(db.getModule(3L), 10, 0)));

		// With d read and HideRead on, d drops out of both the full and the module listing, and it
		// comes back once HideRead is off.
		db.updateFeedItemRead(item("d"), true);
		app.preferences.setHideRead(true);
		assertEquals("beca", titles(db.getFeedItems(10, 0)));
		assertEquals("ec", titles(db.getFeedItemsByModule(1L, 10, 0)));
		app.preferences.setHideRead(false);
		assertEquals("dbeca", titles(db.getFeedItems(10, 0)));
	}

	@Test
	public void markReadDeleteUndoAndReload() {
		app.preferences.setHideRead(true);
		// Marking module 4 read covers feeds 1 and 3 (a, b, e), so only d and c stay listed under
		// HideRead.
		db.markModuleRead(4L);
		assertEquals("dc", titles(db.getFeedItems(10, 0)));
		db.updateFeedItemStar(item("d").getFeedItemId(), true);
		db.markReadByQuery("IsStar = 1");
		assertEquals("c", titles(db.getFeedItems(10, 0)));
		// The null entry is passed over and c is still marked read.
		db.markRead(Arrays.asList(null, item("c")));
		assertEquals("", titles(db.getFeedItems(10, 0)));
		app.preferences.setHideRead(false);

		FeedItem d = item("d");
		// Deleting with true hides d and deleting with false brings it back; deleteFeedItems
		// returns the number of items changed, 2 for a and c both ways.
		db.deleteFeedItem(d, true);
		assertEquals("beca", titles(db.getFeedItems(10, 0)));
		db.deleteFeedItem(d, false);
		List<FeedItem> ac = Arrays.asList(item("a"), item("c"));
		assertEquals(2, db.deleteFeedItems(ac, true));
		assertEquals("dbe", titles(db.getFeedItems(10, 0)));
		assertEquals(2, db.deleteFeedItems(ac, false));
		assertEquals("dbeca", titles(db.getFeedItems(10, 0)));

		// the list's nulls are skipped; a changed row is told and taken over
		FeedItem shown = item("e");
		db.updateFeedItemStar(shown.getFeedItemId(), true);
		db.updateEnclosureCurrentPosition(shown.getFeedItemId(), 1000);
		List<FeedItem> reloaded = db.reloadFeedItems(Arrays.asList(null, shown, null));
		assertEquals(1, reloaded.size());
		// compare stays false while the stored star and position differ from the shown copy, and
		// turns true once applyChange has copied them over.
		assertFalse(reloaded.get(0).compare(shown, app));
		shown.applyChange(reloaded.get(0));
		assertTrue(shown.getIsStar());
		assertEquals(Integer.valueOf(1000), shown.getEnclosureCurrentPosition());
		assertTrue(reloaded.get(0).compare(shown, app));
	}

	@Test
	public void firstRunFillsModulesAndUnsubscribeRemovesThem() {
		// The six modules and three feeds are the app's starting data; module 5 points at the
		// forum on port 8091.
		assertEquals(6, db.getModules().size());
		assertEquals("{\"url\":\"http://localhost:8091/\"}", db.getModule(5L).getJsonData());
		assertEquals(3, db.getFeeds().size());

		// After module 1 is deleted and cleanUp runs, feeds 2 and 3 and their items c, d and e are
		// gone, leaving feed 1 with b and a.
		db.deleteModule(1L, false);
		db.cleanUp();
		assertNull(db.getModule(1L));
		assertEquals(1, db.getFeeds().size());
		assertEquals("ba", titles(db.getFeedItems(10, 0)));
	}
}
