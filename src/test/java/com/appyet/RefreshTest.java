/*
 * Tests of refreshing the list: items are inserted into the served rss.xml, the pull-to-refresh
 * listener is called directly, and the checks cover the toast, the newest title and paging through
 * older articles by scrolling.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.latest.malayalam.news.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RefreshTest extends AppTestBase {

	@Test
	public void pullToRefreshSyncsAndReloads() throws Exception {
		start(null);
		// The items go in just before the closing channel tag, so they become part of the served
		// feed.
		addItems("<item><title>Port reopens</title><guid>port</guid><pubDate>Wed, 10 Jan 2024 08:00:00 +0000</pubDate></item>");
		pull();
		assertEquals("Refreshing…", ShadowToast.getTextOfLatestToast());
		assertEquals("Port reopens", titles().get(0));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		start(null);
		StringBuilder older = new StringBuilder();
		// Sixty older items, Archive 10 to Archive 69, join the nine sample articles for 69 in
		// all.
		for (int i = 10; i < 70; i++) {
			older.append("<item><title>Archive ").append(i).append("</title><guid>").append(i)
					.append("</guid><pubDate>Sun, 01 Jan 2023 08:").append(i).append(":00 +0000</pubDate></item>");
		}
		addItems(older.toString());
		pull();
		// The first load after the refresh holds 50 of the 69 articles.
		assertEquals(50, items().size());
		// Each big scroll reaches the end of the list, and waitIdle lets the next page load before
		// the next scroll.
		for (int i = 0; i < 10; i++) {
			recycler().scrollBy(0, 20000);
			waitIdle();
		}
		assertEquals(69, items().size());
		// Archive 10 comes last, at index 68.
		assertEquals("Archive 10", items().get(68));
	}

	private void addItems(String items) throws Exception {
		edit("rss.xml", "</channel>", items + "</channel>");
	}

	/**
	 * The pull gesture ends in the refresh listener (its animation does not run under Robolectric).
	 */
	private void pull() throws InterruptedException {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		// The listener is read from the private mListener field and called as the end of a pull
		// would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		waitIdle();
	}
}
