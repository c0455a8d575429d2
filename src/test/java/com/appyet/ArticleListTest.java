/*
 * Tests of the article list as a user reaches it: each starts the app through AppTestBase.start
 * with the sample feeds served locally, drives the drawer, the options menu, row taps or touch
 * drags, and checks the listed titles, the drawer's unread counts, the module's stored layout and
 * whether the bars are shown. Passing a served path to start opens a preview of that address
 * instead of the launcher screen.
 */
package com.appyet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.latest.malayalam.news.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.feed.list.LayoutChooserDialog;

public class ArticleListTest extends AppTestBase {

	@Test
	public void listsAllArticlesAndEachModuleWithItsUnreadCount() throws Exception {
		// titles() reads only the rows laid out on screen, while items() reads the adapter's whole
		// list, so the first check is about what is drawn and the second about all nine loaded
		// articles.
		start(null);
		assertEquals("Market prices steady", titles().get(0));
		assertEquals(9, items().size());
		// Only the modules carry a count in parentheses; Mixed (6) lists the first three News
		// articles followed by the three episodes, as the check below shows.
		assertEquals("[All articles, News (6), Podcast (3), Starred (0), Mixed (6), Forum, Downloads]", drawerEntries().toString());
		// drawer() matches by prefix, so "News" picks the entry "News (6)".
		drawer("News");
		assertEquals("News", activity.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Market prices steady", "Schools reopen", "Library extends hours",
				"Rain expected across the coast", "New bridge opens", "Festival season begins"), items());
		drawer("Podcast");
		assertEquals(Arrays.asList("Episode 3: Monsoon report", "Episode 2: Harbour news", "Episode 1: Welcome"), items());
		drawer("Mixed");
		assertEquals(Arrays.asList("Market prices steady", "Schools reopen", "Library extends hours",
				"Episode 3: Monsoon report", "Episode 2: Harbour news", "Episode 1: Welcome"), items());
		drawer("Starred");
		assertTrue(emptyShown());
	}

	@Test
	@Config(qualifiers = "w1000dp-h800dp")
	public void layoutChooserShowsTheListInEachLayoutAndKeepsTheChoice() throws Exception {
		start(null);
		drawer("News");
		// Each layout is chosen from the Layout dialog in turn, and the module's stored layout
		// must follow each choice while the first row stays the same article.
		for (String layout : LayoutChooserDialog.LAYOUTS) {
			menu(R.id.menu_layout);
			choose(layout);
			assertEquals(layout, list().module.getLayout());
			assertEquals("Market prices steady", titles().get(0));
		}
		// three columns of three cards on a wide screen
		assertEquals(9, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
		// Reopening the module reloads it, so the layout it reports is the one stored by the
		// loop's last choice.
		drawer("News");
		assertEquals("CARD_MAGAZINE_FLAT_X3", list().module.getLayout());
		// an empty list keeps its empty view in a new layout
		drawer("Starred");
		menu(R.id.menu_layout);
		choose("GRID");
		assertTrue(emptyShown());
	}

	@Test
	public void openingAnArticleShowsItsPageAndTheListShowsItReadOnResume() throws Exception {
		start(null);
		// The title colour of the unread row is kept to compare with after the article is opened.
		int unread = view("Schools reopen", R.id.feeditem_title).getCurrentTextColor();
		row("Schools reopen").performClick();
		// The tap starts a VIEW intent for the article's link; Robolectric records it without
		// running it.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:" + site.getPort() + "/school.html", page.getDataString());
		// Pause then resume makes the list refresh its rows; waitIdle lets that load finish before
		// the colour is read again.
		controller.pause().resume();
		waitIdle();
		assertNotEquals(unread, view("Schools reopen", R.id.feeditem_title).getCurrentTextColor());
	}

	@Test
	public void previewsAFeedAddress() throws Exception {
		// A path given to start becomes a VIEW intent for the served atom.xml, so the list
		// previews that feed and the bar shows the address's host.
		start("/atom.xml");
		assertEquals(Arrays.asList("Rain expected across the coast", "New bridge opens", "Festival season begins"), items());
		assertEquals("localhost", activity.getSupportActionBar().getTitle());
		// the stored articles' state stays theirs
		int unread = view("New bridge opens", R.id.feeditem_title).getCurrentTextColor();
		// Every stored article is marked read straight in the database; the preview's row keeps
		// its colour after resume, so the preview does not take read state from the stored rows.
		app.dataSource.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1");
		controller.pause().resume();
		waitIdle();
		assertEquals(unread, view("New bridge opens", R.id.feeditem_title).getCurrentTextColor());
	}

	@Test
	public void previewOfAnAddressThatIsNoFeedShowsTheEmptyList() throws Exception {
		// The mp3 address is not a feed, so the preview finds no articles.
		start("/media.mp3");
		assertTrue(emptyShown());
		// with no module, Layout has nothing to lay out
		menu(R.id.menu_layout);
		assertTrue(emptyShown());
	}

	@Test
	public void draggingUpHidesTheBarsAndPlayerAndDraggingDownShowsThem() throws Exception {
		start(null);
		// From y 400 to 100 the finger moves up the screen.
		drag(400, 100);
		assertFalse(activity.isNavigationVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet_frame).getVisibility());
		assertTrue(activity.appBarLayout.getTop() < 0);
		drag(100, 400);
		assertTrue(activity.isNavigationVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_sheet_frame).getVisibility());
		assertEquals(0, activity.appBarLayout.getTop());
	}

	/**
	 * Sends DOWN, one MOVE that covers the whole distance, and UP at x 100, 50 ms apart, all with
	 * the same down time, then lets the scroll handling settle.
	 */
	private void drag(int fromY, int toY) throws InterruptedException {
		long time = SystemClock.uptimeMillis();
		recycler().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		recycler().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
		recycler().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, toY, 0));
		waitIdle();
	}
}
