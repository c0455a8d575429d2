/*
 * Tests of the toolbar's options menu: each starts the app, usually opens a module through the
 * drawer, picks an item with menu(id) and confirms the dialog by its button text, then checks the
 * listed titles, the drawer's unread counts and which menu items are visible.
 */
package com.appyet;

import static org.junit.Assert.*;

import androidx.appcompat.widget.Toolbar;

import com.latest.malayalam.news.R;

import org.junit.Test;

import java.util.Arrays;

import app.feed.core.Constants;

public class OptionsMenuTest extends AppTestBase {

	@Test
	public void hideReadAndShowRead() throws Exception {
		start(null);
		drawer("News");
		sheet("Schools reopen", "Read / unread");
		assertFalse(menuItemShown(R.id.menu_show_read));
		// menu() performs the item's action by id, whether or not the item is visible.
		menu(R.id.menu_hide_read);
		assertFalse(items().contains("Schools reopen"));
		// the menu now offers Show read in its place
		assertFalse(menuItemShown(R.id.menu_hide_read));
		assertTrue(menuItemShown(R.id.menu_show_read));
		menu(R.id.menu_show_read);
		assertTrue(items().contains("Schools reopen"));
	}

	@Test
	public void markAllReadAfterConfirmation() throws Exception {
		start(null);
		drawer("News");
		menu(R.id.menu_mark_all_read);
		dialogButton("OK");
		assertEquals(app.getResources().getColor(R.color.theme_light_footer), view("Market prices steady", R.id.feeditem_title).getCurrentTextColor());
		// Entry 1 of the drawer is News, whose count drops to zero.
		assertEquals("News (0)", drawerEntries().get(1));
		// the list of all articles has no module: it marks the articles it lists
		drawer(drawerEntries().get(0));
		menu(R.id.menu_mark_all_read);
		dialogButton("OK");
		assertEquals("Podcast (0)", drawerEntries().get(2));
	}

	@Test
	public void deleteAllReadAndDeleteAllAfterConfirmationWithUndo() throws Exception {
		start(null);
		drawer("News");
		sheet("Rain expected across the coast", "Read / unread");
		menu(R.id.menu_deleteallread);
		dialogButton("YES");
		// Only the article just marked read is removed, leaving five of six.
		assertEquals(5, items().size());
		assertFalse(items().contains("Rain expected across the coast"));
		click(activity.getWindow().getDecorView(), "Undo");
		assertEquals(6, items().size());
		menu(R.id.menu_delete_all);
		dialogButton("YES");
		// the Local feed's articles may not be deleted
		assertEquals(Arrays.asList("Market prices steady", "Schools reopen", "Library extends hours"), items());
		click(activity.getWindow().getDecorView(), "Undo");
		assertEquals(6, items().size());
	}

	@Test
	public void sortByOldestFirst() throws Exception {
		start(null);
		menu(R.id.menu_sortby);
		choose("Oldest first");
		assertEquals("Episode 1: Welcome", titles().get(0));
	}

	@Test
	public void unsubscribeWhichTheMenuKeepsHiddenRemovesTheModule() throws Exception {
		start(null);
		drawer("Podcast");
		assertFalse(menuItemShown(R.id.menu_unsubscribe));
		// The hidden item still runs its action when performed by id.
		menu(R.id.menu_unsubscribe);
		dialogButton("YES");
		// With the module gone the list falls back to showing all articles.
		assertEquals(Constants.DisplayType.All, list().displayType);
		assertNull(app.dataSource.getModule(2L));
		assertFalse(drawerEntries().toString().contains("Podcast"));
	}

	private boolean menuItemShown(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}
}
