/*
 * Tests of searching: a query submitted in the toolbar's SearchView, the results kept across a
 * recreate, a saved query picked from the suggestions, and a query from the search dialog that the
 * menu's search item opens. A custom SearchManager shadow reads the activity's searchable
 * meta-data so that the search views get their configuration.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.latest.malayalam.news.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.feed.core.Constants;

/**
 * Installs the Searchable shadow for every test in this class.
 */
@Config(shadows = SearchTest.Searchable.class)
public class SearchTest extends AppTestBase {

	/**
	 * Robolectric's search manager reads no searchable configuration; this one reads the activity's, as Android does.
	 */
	@Implements(SearchManager.class)
	public static class Searchable extends ShadowSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) {
			try {
				PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
				// The SearchableInfo is built from the activity's meta-data; a component the
				// package manager does not know yields null.
				return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), pm.getActivityInfo(name, PackageManager.GET_META_DATA), 0);
			} catch (PackageManager.NameNotFoundException ex) {
				return null;
			}
		}
	}

	@Test
	public void searchSavesTheQueryASuggestionSearchesAgainAndTheSearchDialogSearches() throws Exception {
		start(null);
		// Submitting with true runs the search at once.
		searchView().setQuery("bridge", true);
		waitIdle();
		assertEquals(Constants.DisplayType.Search, list().displayType);
		assertEquals(Collections.singletonList("New bridge opens"), items());
		assertEquals("bridge", activity.getSupportActionBar().getTitle());
		// a search from Home lists no module: Layout is not offered
		assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
		// the kept results serve the activity that a rotation makes
		controller.recreate();
		// recreate makes a new activity, and the helpers read this field, so it must be refreshed.
		activity = controller.get();
		waitIdle();
		assertEquals("bridge", activity.getSupportActionBar().getTitle());
		// Back leaves the results for the Home list.
		activity.onBackPressed();
		waitIdle();
		SearchView search = searchView();
		// Robolectric's window never counts as shown, which the suggestions wait for
		ReflectionHelpers.setField(ReflectionHelpers.getField(search, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
		// Submitting with false only types, so the suggestions adapter queries the saved searches
		// for "bri".
		search.setQuery("bri", false);
		// Polls up to 50 rounds until the suggestions have a cursor.
		for (int i = 0; i < 50 && search.getSuggestionsAdapter().getCursor() == null; i++) {
			waitIdle();
		}
		((AutoCompleteTextView) search.findViewById(androidx.appcompat.R.id.search_src_text)).getOnItemClickListener()
				.onItemClick(null, null, 0, 0);
		waitIdle();
		// Picking suggestion 0 searches again for "bridge", the query the first search saved.
		assertEquals("bridge", list().searchTerm);
		assertEquals(Collections.singletonList("New bridge opens"), items());

		// the search dialog of the menu's search item
		menu(R.id.menu_search);
		((android.widget.SearchView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof android.widget.SearchView)).setQuery("rain", true);
		// The dialog's SearchView starts the search as an activity intent; the test hands that
		// recorded intent to the running activity through newIntent.
		controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitIdle();
		assertEquals(Collections.singletonList("Rain expected across the coast"), items());
	}

	private SearchView searchView() {
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		item.expandActionView();
		// Expanding the item first is what makes its SearchView shown and ready for a query.
		return (SearchView) item.getActionView();
	}
}
