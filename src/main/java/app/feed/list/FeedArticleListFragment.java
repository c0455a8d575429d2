/*
 * Lists feed items in a RecyclerView for one display mode read from the fragment arguments: a
 * module, feed group, feed query, search, downloads, media, a parsed preview URL, or all items.
 * RefreshItemsTask rebuilds the module and feed tables, loads the first page, inserts null
 * placeholder slots plus a leading null, and passes the list to setupLayout, which picks the row
 * layout and GridLayoutManager spans from the module's layout name and the screen width.
 * LoadMoreTask appends 50-item pages when EndlessScrollListener reaches the end, and
 * UpdateItemsTask refreshes loaded items after a pause. Per-item actions run as background tasks
 * that refresh the adapter afterwards, while a one-second runnable keeps visible download and
 * playback states current. Paging fields, module, feedsById and modulesById are written by the
 * tasks and read on the UI thread.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ColorUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;
import app.core.common.enums.AnalyticsEvent;
import app.feed.core.Constants;
import app.feed.data.ThemeUtil;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.receiver.ArticleListCallbacks;
import app.feed.receiver.DownloadReceiver;
import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import app.feed.util.AsyncTaskBase;
import app.feed.util.FeedTitleUtil;
import app.core.helper.MenuIconTinter;
import app.feed.widget.BottomSheetMenuDialog;
import app.feed.widget.NavigationCallbacks;

import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.latest.malayalam.news.R;

import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Feed Item List Fragment
 */
public class FeedArticleListFragment extends Fragment implements ArticleListCallbacks,
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks, NavigationCallbacks, LayoutChooserDialog.OnLayoutSelectedListener {

	public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

	// region Member Fields
	public ApplicationContext app;

	/**
	 * Set in onAttach from the host activity. Every lifecycle and task callback below that touches
	 * the activity goes through this field, so it must not be used before onAttach.
	 */
	public MainActivity mainActivity;

	/**
	 * Shown instead of the list when the adapter holds nothing but the leading null row.
	 */
	public TextView emptyView;

	/**
	 * Always gets a GridLayoutManager from setupLayout, which is why other methods can cast its
	 * layout manager to GridLayoutManager.
	 */
	public ObservableRecyclerView recyclerView;

	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Layout manager state captured in onPause, on an orientation change and in
	 * onSaveInstanceState. setupLayout applies it once to the next manager it builds and then
	 * clears it, so a later rebuild does not jump back to an old scroll position.
	 */
	public Parcelable savedState = null;
	/**
	 * The host activity cast in onAttach. It receives openArticles with the full item list and
	 * paging state.
	 */
	public ArticleListListener listener;
	/**
	 * Used only by onRefresh to stop the swipe indicator one second after a pull.
	 */
	public final Handler handler = new Handler();
	/**
	 * Read from the "ModuleId" argument. When it is null, RefreshItemsTask leaves module null, and
	 * the layout menu item stays hidden.
	 */
	public Long moduleId = null;
	/**
	 * Set only for the Search display type. updateTitle shows it ahead of the preview title and
	 * the module name.
	 */
	public String searchTerm;
	public TextView appBarSearchView;
	public AppBarLayout appBarLayout;
	/**
	 * While this task is pending or running, loadFeeds starts nothing new. Its onPostExecute
	 * clears the field.
	 */
	public RefreshItemsTask loadTask;
	/**
	 * Guarded the same way as loadTask, but through loadItems, and cleared in its own
	 * onPostExecute.
	 */
	public UpdateItemsTask updateTask;
	/**
	 * Chosen in onActivityCreated. A "Feed" argument maps to Module, and missing arguments give
	 * All.
	 */
	public Constants.DisplayType displayType;
	/**
	 * -1 until onActivityCreated stores the real orientation. onConfigurationChanged and onResume
	 * compare against it to decide whether the layout manager must be rebuilt for a new width.
	 */
	public int orientation = -1;

	/**
	 * Set in onCreate to 150 dp on tablets or 130 dp otherwise, in pixels. For example, a phone
	 * with density 2.0 gets 260.
	 */
	public int itemWidth;
	public SearchView searchView;
	public MenuItem searchMenuItem = null;

	/**
	 * Replaced whenever setupLayout runs with checkUpdates. The sort dialog sets it to null, so
	 * the next RefreshItemsTask builds a fresh one.
	 */
	public FeedItemAdapter adapter;
	/**
	 * A new receiver is registered in each onResume and unregistered in onPause, so each
	 * resume/pause pair owns exactly one instance.
	 */
	public DownloadReceiver downloadReceiver;
	/**
	 * Both pause flags are written to the instance-state bundle and read back in
	 * onActivityCreated.
	 */
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	/**
	 * showRefreshAfterDelay raises it and hideRefreshAfterDelay resets it to zero. The spinner
	 * appears only if the count is still positive 500 ms after a task starts.
	 */
	public int pendingRefreshCount = 0;
	/**
	 * Id of the first fully visible item, captured on a configuration change. scrollToLastFeedItem
	 * consumes it and always clears it.
	 */
	public Long lastFeedItemId;
	/**
	 * Filled by RefreshItemsTask. The same table is also published as app.feedCache.feedMap, so
	 * changes show up in both.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Module module;
	/**
	 * Entries are added or overwritten on each refresh, and removed only when getModules returns
	 * null.
	 */
	public Hashtable<Long, Module> modulesById;
	public int loadedCount = 0;
	/**
	 * Count of extra 50-item pages loaded after the first pageSize items. Each refresh resets it
	 * to 0.
	 */
	public int pageIndex = 0;
	/**
	 * Size of the first page: 50, or the current adapter count when that is larger, so a refresh
	 * reloads everything already shown in one query.
	 */
	public long pageSize;
	/**
	 * While true, LoadMoreTask queries nothing. It is set when a page comes back empty or shorter
	 * than 50.
	 */
	public boolean endReached = true;
	/**
	 * The three preview fields are read only in Preview mode, where previewLink is fetched and
	 * parsed instead of read from the database.
	 */
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;
	/**
	 * Set in onPause so that the next onResume runs loadItems once to pick up changes made
	 * elsewhere.
	 */
	public boolean paused = false;
	/**
	 * Carries the delayedRefresh loop. onPause removes every pending callback on it, which stops
	 * the loop until onResume posts it again.
	 */
	public Handler delayHandler = new Handler();
	/**
	 * Refreshes the download and playback state of the visible items
	 */
	public final Runnable delayedRefresh = new Runnable() {
		@Override
		public void run() {
			refreshVisibleDownloadStates();
		}
	};
	/**
	 * Rebuilt by setupScrollListener for each new layout manager. RefreshItemsTask resets it
	 * before reloading from page zero.
	 */
	public EndlessScrollListener scrollListener;
	public RelativeLayout tabFrame;
	public TabLayout tabLayout;
	/**
	 * Zero dp in pixels, so the column thresholds in setupLayout and insertPlaceholders reduce to
	 * 660 and 980 dp.
	 */
	public int spacing;
	/**
	 * Two dp in pixels.
	 */
	public int spacingSmall;

	// endregion
	/**
	 * Reloads the list when the bottom sheet is hidden or collapsed
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			try {
				// Registered only between onResume and onPause. Both the hidden and collapsed
				// states trigger a reload, and loadFeeds ignores the call if a reload is already
				// in flight.
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					loadFeeds();
				} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					loadFeeds();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {
		}
	};
	/**
	 * Defaults to true when the argument is missing.
	 */
	public boolean hideTabStrip = true;

	// region LifeCycle Methods

	public LoadMoreTask loadMoreTask = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated without a parent, so the root's layout_ attributes are not resolved against the
		// container.
		return inflater.inflate(R.layout.feeditem, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		try {
			// The views are looked up here rather than in onCreateView because onCreate must have
			// set app, and the app bar, tab layout and tab frame belong to the activity, not to
			// this fragment's root.
			View rootView = getView();

			appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
			tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
			tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
			emptyView = ((TextView) rootView.findViewById(R.id.empty));
			// The empty-text colour follows the current theme.
			if (app.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}

			recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			// Shares the application's view pool, so item views can be reused across list
			// fragments that use the same view types.
			recyclerView.setRecycledViewPool(app.recycledViewPool);

			swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_green_light);
			// Lets the pull-to-refresh gesture start from the list, its empty container or the
			// empty text.
			swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

			// Get Arguments
			Bundle bundle = getArguments();
			// ModuleId is read before the type so every mode keeps it. Search adds the term, and
			// Preview adds its link, title and images.
			if (bundle != null && bundle.containsKey("DisplayType")) {
				String displayTypeStr = bundle.getString("DisplayType");
				this.moduleId = bundle.containsKey("ModuleId") ? bundle.getLong("ModuleId") : null;
				if (displayTypeStr.equals("Module")) {
					this.displayType = Constants.DisplayType.Module;
				} else if (displayTypeStr.equals("Search")) {
					this.displayType = Constants.DisplayType.Search;
					this.searchTerm = bundle.getString("SearchTerm");
				} else if (displayTypeStr.equals("FeedQuery")) {
					this.displayType = Constants.DisplayType.FeedQuery;
				} else if (displayTypeStr.equals("Feed")) {
					// A single feed is handled exactly like a module list.
					this.displayType = Constants.DisplayType.Module;
				} else if (displayTypeStr.equals("FeedGroup")) {
					this.displayType = Constants.DisplayType.FeedGroup;
				} else if (displayTypeStr.equals("Preview")) {
					this.displayType = Constants.DisplayType.Preview;
					this.previewLink = bundle.getString("PreviewLink");
					this.previewTitle = bundle.getString("PreviewTitle");
					this.previewImages = bundle.getStringArrayList("PreviewImages");
				} else if (displayTypeStr.equals("Download")) {
					this.displayType = Constants.DisplayType.Download;
				} else if (displayTypeStr.equals("Media")) {
					this.displayType = Constants.DisplayType.Media;
				}
			} else {
				// No arguments means the list of all items.
				this.displayType = Constants.DisplayType.All;

			}
			if (bundle != null && bundle.containsKey("HideTabStrip")) {
				hideTabStrip = bundle.getBoolean("HideTabStrip");
			} else {
				hideTabStrip = true;
			}
			// The tab strip is only ever hidden here, never made visible.
			if (hideTabStrip) {
				mainActivity.setTabStripVisibility(View.GONE);
			}

			// The bottom sheet is reset only when this list is not a page inside a
			// TabPagerFragment.
			if (!(getParentFragment() instanceof TabPagerFragment)) {
				mainActivity.resetBottomSheet();
			}

			// Both flags are restored only when the saved bundle actually holds them.
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
				this.pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
			}
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
				this.pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			}

			// Add Analytics
			app.analytics.trackScreen("FeedArticleList");

			// Remembers the orientation the layout was built for, so later callbacks can detect a
			// rotation.
			Configuration config = getActivity().getResources().getConfiguration();
			orientation = config.orientation;

			// A retained instance already has an adapter, so only the layout manager is rebuilt
			// and the existing items are shown. A new instance loads everything instead.
			if (adapter == null) {
				loadFeeds();
			} else {

				setupLayout(false, null, false, false);

				// A count of 1 or less means only the leading null row is present, so the empty
				// text is shown.
				if (adapter.getItemCount() <= 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that does not implement ArticleListListener fails fast here with a
			// ClassCastException.
			this.listener = (ArticleListListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
		// A retained list is attached again to each new activity.
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			// The theme is re-applied first because the activity keeps running through the
			// configuration change.
			ThemeUtil.apply(getActivity());
			if (recyclerView.getLayoutManager() != null && adapter != null) {
				// The cast holds because setupLayout only ever installs GridLayoutManager
				// instances.
				GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

				// update the last feed item id
				FeedItem item = adapter.getItem(layoutManager.findFirstCompletelyVisibleItemPosition());
				// Remembered so that a later setupLayout called with loadOldList can scroll back
				// to this item.
				if (item != null) {
					lastFeedItemId = item.getFeedItemId();
				}

			}

			// recreate the layout
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;

				if (recyclerView != null && recyclerView.getLayoutManager() != null) {
					// Saved before the manager is dropped, so the new manager built by setupLayout
					// restores the scroll position.
					savedState = recyclerView.getLayoutManager().onSaveInstanceState();
				}
				// Clearing the manager forces setupLayout to build a new one with span counts for
				// the new width.
				recyclerView.setLayoutManager(null);

				// Placeholder positions depend on the column count, so they are stripped and
				// reinserted. The leading null is added back because removeNulls strips it too.
				// With adFree this step is skipped.
				if (adapter != null && adapter.getItems() != null && !app.adFree) {
					insertPlaceholders(adapter.getItems(), true, false);
					adapter.getItems().add(0, null);
				}
			}
			// Called without a new adapter. It builds a layout manager only if none is installed.
			setupLayout(false, null, false, false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is cast to AdapterContextMenuInfo, so this path expects a context menu
		// raised with that info type.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			// Each action runs as a background task that refreshes the row when it finishes.
			int position = getRealPosition(info.position);
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStar(position);
				return true;
			}
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleRead(position);
				return true;
			}
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayed(position);
				return true;
			}
			if (item.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItem(position);
				return true;
			}
			return super.onContextItemSelected(item);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before anything reads app, which includes onActivityCreated and every task.
		app = (ApplicationContext) getActivity().getApplicationContext();

		// A new instance starts at the first page, with paging allowed and no item to scroll back
		// to.
		pageIndex = 0;
		endReached = false;
		lastFeedItemId = null;

		// enable the options menu
		setHasOptionsMenu(true);

		// load display options
		app.preferences.loadDisplayOptions();

		// calculate item width
		itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, this.app.getResources().getDisplayMetrics());

		// dpToPx of 0 gives 0 at any density.
		spacing = DensityUtils.dpToPx(app, 0.0F);
		spacingSmall = DensityUtils.dpToPx(app, 2.0F);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			// identify the list position
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = getRealPosition(info.position);

			// Nulls come back for placeholder slots, and those get no context menu.
			FeedItem item = getFeedItem(position);
			if (item == null) {
				return;
			}

			// set menu title
			if (item.getTitle() != null) {
				menu.setHeaderTitle(item.getTitle());
			}

			// Metadata is keyed by feed id and is rebuilt by RefreshItemsTask.
			MetadataModuleFeed meta = app.feedCache.metadataFeeds
					.get(item.getFeed().getFeedId());

			// inflate menu
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);

			MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
			// Without metadata for the feed, deleting is offered.
			if (meta != null) {
				deleteMenuItem.setVisible(meta.IsAllowDelete);
			} else {
				deleteMenuItem.setVisible(true);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// inflate menu
		inflater.inflate(R.menu.feeditem_option_menu, menu);

		try {
			// set search
			this.searchMenuItem = menu.findItem(R.id.menu_search);
			// Search mode 1 shows the search icon in the toolbar. onResume handles mode 2 with the
			// app bar search field instead.
			if (app.preferences.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();
			// The icon is tinted white or grey600 depending on the contrast colour of the action
			// bar background.
			int color = ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor);
			if (color == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// reset the recycler to avoid data binding errors
			if (recyclerView != null) {
				recyclerView.setAdapter(null);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onLowMemory() {
		this.app.clearMemoryCache();

		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
			// Both read options save the preference, reload the list and invalidate the menu so
			// onPrepareOptionsMenu swaps the two items.
			case R.id.menu_hide_read:
				app.preferences.setHideRead(true);
				loadFeeds();
				getActivity().invalidateOptionsMenu();
				break;
			case R.id.menu_show_read:
				app.preferences.setHideRead(false);
				loadFeeds();
				getActivity().invalidateOptionsMenu();
				break;
			case R.id.menu_unsubscribe:
				confirmUnsubscribe();
				break;
			case R.id.menu_search:
				// Starts the activity's system search.
				getActivity().onSearchRequested();
				break;
			case R.id.menu_mark_all_read:
				this.confirmMarkAllRead();
				break;
			case R.id.menu_delete_all:
				// false deletes every deletable unstarred item in the current view. true (the next
				// case) limits the deletion to read items.
				this.confirmDelete(false);
				break;
			case R.id.menu_deleteallread:
				this.confirmDelete(true);
				break;
			case R.id.menu_sortby:
				showSortDialog();
				break;
			case R.id.menu_layout:
				showLayoutDialog();
				break;
		}
		// The superclass result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adapter != null) {
			// The adapter is told it is inactive while the fragment is paused, and onResume sets
			// it active again.
			adapter.setActive(false);
		}

		// Pairs with the registration in onResume.
		unregisterDownloadReceiver();

		// Collapses an open search so it does not stay expanded when the user comes back.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		// Captures scroll state so that a layout rebuilt on resume restores it.
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			savedState = recyclerView.getLayoutManager()
					.onSaveInstanceState();
		}
		paused = true;
		// Stops the delayedRefresh loop and any other pending posts on this handler.
		delayHandler.removeCallbacksAndMessages(null);

		// The callback is removed from the activity's shared bottom sheet so a paused list does
		// not reload when the sheet moves.
		BottomSheetBehaviorEx behaviorEx = ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)));

		behaviorEx.removeBottomSheetCallback(bottomSheetCallback);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem showItem = menu.findItem(R.id.menu_show_read);
		MenuItem hideItem = menu.findItem(R.id.menu_hide_read);
		MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
		MenuItem layout = menu.findItem(R.id.menu_layout);

		// A preview hides the read, search, bulk action, sort and unsubscribe items.
		if (displayType == Constants.DisplayType.Preview) {

			showItem.setVisible(false);
			hideItem.setVisible(false);
			searchItem.setVisible(false);
			markAllReadItem.setVisible(false);
			deleteAllItem.setVisible(false);
			deleteAllReadItem.setVisible(false);
			sortByItem.setVisible(false);

			unsubscribeItem.setVisible(false);

		} else {
			showItem.setEnabled(true);
			hideItem.setEnabled(true);

			// Hide/show read
			if (app.preferences.isHideRead()) {
				showItem.setVisible(true);
				hideItem.setVisible(false);
			} else {
				showItem.setVisible(false);
				hideItem.setVisible(true);
			}

			// Global metadata settings override the choices above.
			if (!app.metadata.MetadataSetting.IsAllowHideRead) {
				showItem.setVisible(false);
				hideItem.setVisible(false);
			}

			if (!app.metadata.MetadataSetting.IsAllowDelete) {
				deleteAllItem.setVisible(false);
				deleteAllReadItem.setVisible(false);
			}

			// unsubscribe
			unsubscribeItem.setVisible(false);

			// layout item
			layout.setVisible(moduleId != null);
			// The layout item needs a module id, and the global setting can still hide it.
			if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layout.setVisible(false);
			}

		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the activity which list is in front.
		mainActivity.setCurrentFragment(this);

		if (adapter != null) {
			adapter.setActive(true);
		}

		// Reminds the user on every resume that read items are hidden.
		if (app.preferences.isHideRead()) {
			Toast.makeText(app,
					getString(R.string.read_hidden_hint),
					Toast.LENGTH_LONG).show();
		}

		setMenuVisibility(true);
		// The app bar is expanded so the list content starts below it.
		appBarLayout.setExpanded(true);

		// An expanded bottom sheet is collapsed when the list comes back into view.
		if (mainActivity.isBottomSheetExpanded()) {
			mainActivity.collapseBottomSheet(null, false);
		}

		this.appBarSearchView = (TextView) getActivity()
				.findViewById(R.id.app_bar_search);
		// The app bar search field is used only by lists that are neither inside a
		// ModulePagerFragment nor previews. Tapping it expands the toolbar search, and it is
		// visible only in search mode 2.
		if (!(getParentFragment() instanceof ModulePagerFragment) && displayType != Constants.DisplayType.Preview) {
			if (this.appBarSearchView != null) {
				this.appBarSearchView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchMenuItem.expandActionView();
					}
				});

				if (app.preferences.getSearchMode() == 2) {
					this.appBarSearchView.setVisibility(View.VISIBLE);
				} else {
					this.appBarSearchView.setVisibility(View.GONE);
				}
			}
		} else {
			// This branch calls setVisibility on the field without a null check, so the layout
			// must contain app_bar_search here.
			this.appBarSearchView.setVisibility(View.GONE);
		}

		// A new receiver is registered on each resume and removed in onPause.
		registerDownloadReceiver();

		app.analytics.trackScreen(AnalyticsEvent.FeedArticleView);

		// recreate the layout
		Configuration config = getActivity().getResources().getConfiguration();

		// The orientation may have changed while the fragment was paused without
		// onConfigurationChanged reaching it. In that case the scroll state is kept, and
		// setupLayout builds a manager only if none is attached.
		if (orientation != config.orientation) {
			if (recyclerView != null && recyclerView.getLayoutManager() != null) {
				savedState = recyclerView.getLayoutManager()
						.onSaveInstanceState();
			}
			setupLayout(false, null, false, false);
			orientation = getActivity().getResources().getConfiguration().orientation;
		}

		updateTitle();

		// After a pause, loaded items are reloaded from the database once.
		if (paused) {
			loadItems();
			paused = false;
		}

		BottomSheetBehaviorEx behaviorEx = ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)));

		// Re-registered here because onPause removed it.
		behaviorEx.addBottomSheetCallback(bottomSheetCallback);

		// Starts the one-second loop that keeps download and playback states of visible rows
		// current.
		delayHandler.postDelayed(delayedRefresh, 1000);

		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is offset below the app bar by getHeaderOffset. For example, on a top-level
		// portrait list it starts at 56 dp plus the start margin.
		int offSet = this.getHeaderOffset();
		swipeRefresh.setProgressViewOffset(false,
				offSet + progressBarStartMargin,
				offSet + progressBarEndMargin);

		// Only builds that are not ad free report the user action to the activity.
		if (!app.adFree) {
			mainActivity.onUserAction();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

		if (this.recyclerView != null
				&& recyclerView.getLayoutManager() != null) {
			this.savedState = recyclerView.getLayoutManager()
					.onSaveInstanceState();
			// Read back by onViewStateRestored into savedState, which the next new layout manager
			// consumes.
			outState.putParcelable("LIST_STATE_KEY", this.savedState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			this.savedState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	// endregion
	// region ArticleListCallbacks Methods

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Save to recent search
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				getActivity(), getActivity().getPackageName()
				+ ".suggestion.provider",
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		// The query is stored under the authority built from the package name plus the provider
		// suffix, in query-only mode.
		suggestions.saveRecentQuery(query, null);

		// search for article
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		// Each search opens a new list fragment in Search mode. It keeps the current module id and
		// hides the tab strip.
		Fragment newFragment = new FeedArticleListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("DisplayType", "Search");
		if (this.moduleId != null) {
			bundle.putLong("ModuleId", this.moduleId);
		}
		bundle.putString("SearchTerm", query);
		bundle.putBoolean("HideTabStrip", true);
		newFragment.setArguments(bundle);
		// Retained so that onActivityCreated finds the adapter still set after an activity
		// recreation and skips the reload.
		newFragment.setRetainInstance(true);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.main_content_frame, newFragment,
				"ContentFrameFragment");
		fragmentTransaction.addToBackStack(null);
		// Added to the back stack so Back returns to this list. Committing with state loss lets
		// the swap happen even after state was saved.
		fragmentTransaction.commitAllowingStateLoss();

		// collapse search
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		return true;
	}

	@Override
	public void onHomeSelected() {
		mainActivity.openDrawer();
	}

	@Override
	public boolean onSuggestionClick(int position) {
		String term = getSuggestionText(position);
		// Passing true submits the query, which runs onQueryTextSubmit with the suggestion text.
		searchView.setQuery(term, true);

		return true;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onRefresh() {
		// The indicator is stopped after one second whether or not the reload has finished.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		// The local list reloads immediately, before any network sync.
		loadFeeds();

		// update feeds
		if (displayType != Constants.DisplayType.Preview) {
			// A single-feed module syncs only that module. Otherwise a full sync starts only when
			// none is active, but the same toast is shown either way.
			if (module != null && module.getType().equals("Feed")) {
				refreshModule();
			} else if (app.getActiveSyncCount() == 0) {
				Toast.makeText(app,
						R.string.sync_started,
						Toast.LENGTH_LONG).show();

				// start sync
				app.syncManager.syncAll(true);
			} else {
				Toast.makeText(app,
						R.string.sync_started,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onLayoutSelected(String layout) {
		// Stores the new layout name on the module, then strips and reinserts placeholders for the
		// new column count, restoring the leading null.
		module.setLayout(layout);

		List<FeedItem> items = adapter.getItems();

		if (!app.adFree) {
			insertPlaceholders(items, true, false);
			items.add(0, null);
		}

		// Detaching both adapter and manager makes setupLayout build a new adapter with the new
		// row layout and a new manager.
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		setupLayout(true, items, false, true);

		// The same empty-or-list switch as in onActivityCreated.
		if (adapter.getItemCount() <= 1) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDownloadReceived(Intent intent) {
		try {
			// Download broadcasts reload the list only while the fragment is visible.
			if (isVisible()) {
				loadFeeds();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// endregion

	public void confirmDelete(final boolean onlyRead) {
		try {
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			pDialog.setCancelable(true);

			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					// Null items makes DeleteAllTask query every matching item itself. showUndo
					// true gives the snackbar with undo.
					new DeleteAllTask(null, true, onlyRead).execute();
					sDialog.dismiss();
				}
			});

			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
				}
			});
			pDialog.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Confirm and mark all as read
	 */
	public void confirmMarkAllRead() {
		try {
			// One listener serves both buttons, and only the positive button starts the task.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// execute
						new MarkAllReadTask().execute();
					}
				}
			};

			// The confirmation is skipped when the preference turns it off.
			if (app.preferences.isConfirmMarkAllRead()) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
						.setMessage(R.string.confirm_message)
						.setPositiveButton(getString(R.string.ok), listener)
						.setNegativeButton(getString(R.string.cancel),
								listener);

				builder.show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void deleteItem(int position) {
		FeedItem item = getFeedItem(position);
		if (item == null) {
			return;
		}

		// The deleted flag is set on the UI thread before the task starts, so a second tap on the
		// same item does nothing.
		if (!item.getIsDeleted()) {
			// mark as deleted and fire the db delete
			item.setIsDeleted(true);
			new DeleteItemTask(item, true).execute();
		}
	}

	public void downloadItem(int position) {
		FeedItem item = getFeedItem(position);
		if (item == null) {
			return;
		}

		// Without a download manager instance, nothing happens.
		if (ExoDownLoadManger.getSingle() == null) {
			return;
		}

		DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

		// A download starts only when none exists for this media URL. Its request id is the feed
		// item id as a string, which getDownloadIdList parses back to a long.
		if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
			downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4",
					new DefaultRenderersFactory(getContext()));
			// The snackbar stays for 6000 ms and names the item being downloaded.
			Snackbar snackbar = Snackbar
					.make(getActivity().findViewById(R.id.main_coordinator_layout),
							getResources().getString(R.string.downloading) + ": " + item.getTitle(),
							6000);
			app.themeManager.styleSnackbar(snackbar);
			snackbar.show();
			mainActivity.onUserAction();
		}
	}

	public final FeedItem getFeedItem(int position) {
		// Returns null for placeholder slots, so every caller checks the result.
		return adapter.getItem(position);
	}

	public final List<Long> getDownloadIdList() {
		List<Long> feedItemIds = new ArrayList<>();

		for (Map.Entry<Uri, Download> entry :
				ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
			Download download = entry.getValue();
			if (download != null && download.request != null) {
				// Each request id is read as a long, matching the feed item id strings that
				// downloadItem uses as ids.
				feedItemIds.add(Long.valueOf(download.request.id));
			}
		}

		return feedItemIds;
	}

	public final int getRealPosition(int position) {

		// Positions pass through unchanged, so adapter positions include the leading null and the
		// placeholders.
		return position;
	}

	private void onItemClick(RecyclerView parent, int position, View v) {
		// A tap opens the article view at this adapter position.
		openArticles(position);
	}

	private boolean onItemLongClick(RecyclerView parent, int position, View v) {
		// A long press always consumes the event.
		showItemMenu(position);

		return true;
	}

	public final void showItemMenu(final int position) {

		// No menu while modules are still loading, and none for previews.
		if (module == null) {
			return;
		}

		if (displayType == Constants.DisplayType.Preview) {
			return;
		}

		final FeedItem item = getFeedItem(getRealPosition(position));
		if (item == null) {
			return;
		}

		// Metadata decides whether delete is offered, and it may be absent for a feed.
		MetadataModuleFeed meta = app.feedCache.metadataFeeds
				.get(item.getFeed().getFeedId());

		// The dialog style follows the current theme.
		int style = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
		final BottomSheetMenuDialog bottomSheet = new BottomSheetMenuDialog(getActivity(), style);
		MenuSheetView sheetMenu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null,
				new MenuSheetView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// The sheet is dismissed before the action runs. Download pause, resume
						// and remove act on the item directly and then refresh only its row.
						if (bottomSheet.isShowing()) {
							bottomSheet.dismiss();
						}

						if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
							toggleStar(position);
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
							toggleRead(position);
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
							openModuleAt(position);
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
							togglePlayed(position);
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
							deleteItem(position);
						} else if (menuItem.getItemId() == R.id.menu_media_download) {
							downloadItem(position);
						} else if (menuItem.getItemId() == R.id.menu_delete) {
							app.mediaController.removeDownload(item);
							adapter.refreshItem(item);
						} else if (menuItem.getItemId() == R.id.menu_resume) {
							app.mediaController.resumeDownload(item);
							adapter.refreshItem(item);
						} else if (menuItem.getItemId() == R.id.menu_pause) {
							app.mediaController.pauseDownload(item);
							adapter.refreshItem(item);
						}

						return true;
					}
				}, app.themeManager.isDarkTheme());

		// Ids collected here are removed from the inflated menu. Adding the same id twice has no
		// further effect.
		List<Integer> stripIdList = new ArrayList<>();

		if (meta != null) {
			// Delete is removed only when metadata exists and either the feed or the global
			// setting forbids it.
			if (!meta.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete) {
				stripIdList.add(R.id.feeditem_context_menu_delete);
			}
		}

		// Going to the channel is offered only in FeedQuery and FeedGroup lists, which mix several
		// feeds.
		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			stripIdList.add(R.id.feeditem_context_menu_goto_channel);
		}

		// An item with an enclosure needs the download manager. Without it, the method returns and
		// no sheet is shown.
		if (item.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}

			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
			// Mapping: no download leaves only the download action. Downloading leaves pause and
			// remove. Failed, stopped or queued leaves resume and remove. Completed leaves only
			// remove.
			if (download == null) {
				stripIdList.add(R.id.menu_resume);
				stripIdList.add(R.id.menu_pause);
				stripIdList.add(R.id.menu_delete);
			} else {
				stripIdList.add(R.id.menu_media_download);
				if (download.state == Download.STATE_DOWNLOADING) {
					stripIdList.add(R.id.menu_resume);
				}
				if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
					stripIdList.add(R.id.menu_pause);
				}
				if (download.state == Download.STATE_COMPLETED) {
					stripIdList.add(R.id.menu_resume);
					stripIdList.add(R.id.menu_pause);
				}
			}

		} else {
			// Items without an enclosure lose every media action, including toggle played.
			stripIdList.add(R.id.menu_resume);
			stripIdList.add(R.id.menu_pause);
			stripIdList.add(R.id.menu_delete);
			stripIdList.add(R.id.menu_media_download);
			stripIdList.add(R.id.feeditem_context_menu_toggle_played);
		}

		// Download
		boolean enableDownload = true;
		// menu_download is kept only when the item has an enclosure and no download exists for it
		// yet. In every other case enableDownload stays true and the item is stripped.
		if (item.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}

			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
			if (download == null) {
				enableDownload = false;
			}
		}

		if (enableDownload) {
			stripIdList.add(R.id.menu_download);
		}

		// When podcast downloads are off globally, all download actions are removed.
		if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
			// Remove download
			stripIdList.add(R.id.menu_resume);
			stripIdList.add(R.id.menu_pause);
			stripIdList.add(R.id.menu_delete);
			stripIdList.add(R.id.menu_media_download);
		}

		sheetMenu.inflateMenu(R.menu.feeditem_context_menu, stripIdList);

		if (app.themeManager.isDarkTheme()) {
			sheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		} else {
			sheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}

		// On show, the sheet opens fully expanded and skips the collapsed state.
		bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				BottomSheetDialog d = (BottomSheetDialog) dialog;

				FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

			}
		});
		bottomSheet.setContentView(sheetMenu);
		bottomSheet.setCanceledOnTouchOutside(true);
		bottomSheet.setCancelable(true);
		bottomSheet.show();
	}

	public final void registerDownloadReceiver() {
		// register download receiver
		this.downloadReceiver = new DownloadReceiver(this);
		// Listens for the application's download action. DownloadReceiver forwards it to
		// onDownloadReceived.
		IntentFilter downloadIntentFilter = new IntentFilter(
				app.downloadAction);
		getActivity().registerReceiver(downloadReceiver,
				downloadIntentFilter);
	}

	public final void unregisterDownloadReceiver() {
		// Unregisters the instance created in the last registerDownloadReceiver call.
		getActivity().unregisterReceiver(this.downloadReceiver);
	}

	public final void confirmUnsubscribe() {
		try {
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			pDialog.setCancelable(true);

			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					// execute
					new UnsubscribeTask().execute();
					sDialog.dismiss();
				}
			});

			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
				}
			});
			pDialog.show();

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final String getSuggestionText(int position) {
		// Reads the first text column of the suggestion cursor at that position.
		Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(
				position);
		int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		return cursor.getString(index);
	}

	public final void setupSearchView() {
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search));
		// Searchable info comes from the activity's component, so submitted queries and
		// suggestions follow that activity's configuration.
		SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(searchableInfo);
		}
		// This fragment handles query submission, closing and suggestion clicks.
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	public final void setupScrollListener() {
		// When no layout manager is attached yet, the earlier listener is kept and re-added
		// unchanged.
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			if (scrollListener == null) {
				// Either branch binds a new listener to the current GridLayoutManager, because
				// setupLayout may just have replaced it.
				scrollListener = new EndlessScrollListener(
						(GridLayoutManager) recyclerView
								.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						// Only one LoadMoreTask runs at a time. A new one starts only when the
						// previous task is absent, pending or finished.
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == AsyncTaskBase.Status.PENDING
								|| loadMoreTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};
			} else {
				scrollListener = new EndlessScrollListener(
						(GridLayoutManager) recyclerView
								.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == AsyncTaskBase.Status.PENDING
								|| loadMoreTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};
			}
		}

		// Clearing first keeps exactly one paging listener attached.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(scrollListener);
	}

	public final void refreshModule() {
		// Syncs only this module. The second argument is passed as true.
		app.syncManager.refreshModule(moduleId, true);
	}

	/**
	 * Open RSS at the given position
	 *
	 * @param position RSS position
	 */
	public final void openModuleAt(int position) {
		// The module is resolved in the background and then opened by the activity.
		new OpenModuleTask(position).execute();
	}

	/**
	 * Open articles at the given position
	 *
	 * @param position Article position
	 */
	public final void openArticles(int position) {
		// The whole adapter list, placeholders included, is passed along with the paging state, so
		// the article view can continue loading pages from the same point.
		listener.openArticles(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached,
				position,
				this.moduleId);
	}

	/**
	 * Returns the top offset of the list content below the app bar.
	 */
	public int getHeaderOffset() {
		// Landscape gives 48 dp and portrait 56 dp. A list nested in a parent fragment adds 46 dp
		// in either orientation, giving 94 or 102.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null) {
				return DensityUtils.dpToPx(app, 94.0F);
			}
			return DensityUtils.dpToPx(app, 48.0F);
		}
		if (getParentFragment() != null) {
			return DensityUtils.dpToPx(app, 102.0F);
		}
		return DensityUtils.dpToPx(app, 56.0F);
	}

	/**
	 * Scrolls back to the last shown feed item.
	 *
	 * @param offset Number of positions to show above the item
	 */
	public final void scrollToLastFeedItem(int offset) {
		try {
			if (lastFeedItemId != null && adapter != null) {
				// Scans every row, and a later match with the same id would win. For example, a
				// match at position 30 with offset 3 scrolls to 27.
				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem item = adapter.getItem(i);
					if (item != null && item.getFeedItemId().equals(lastFeedItemId)) {
						recyclerView.getLayoutManager().scrollToPosition(i - offset);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} finally {
			// Cleared in all cases, so the scroll-back happens at most once per capture.
			lastFeedItemId = null;
		}
	}

	public final void setItemListeners() {
		// Both listeners attach through ItemClickSupport on the recycler.
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> onItemClick(parent, position, v));
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> onItemLongClick(parent, position, v));
	}

	/**
	 * Updates the download and playback state of the visible items and schedules the next check.
	 */
	public final void refreshVisibleDownloadStates() {
		try {
			// Reads the tracker first. A failure anywhere in the scan is logged, and the loop is
			// still rescheduled below.
			DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) {
				return;
			}
			// Only the rows currently on screen are checked.
			int firstPosition = layoutManager.findFirstVisibleItemPosition();
			int lastPosition = layoutManager.findLastVisibleItemPosition();
			for (int position = firstPosition; position <= lastPosition; position++) {
				FeedItem item = adapter.getItem(position);
				// Skips placeholders and preview items, which use negative ids.
				if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
					if (item.getEnclosureLink() != null && downloadTracker != null) {
						Download download = downloadTracker.getDownload(item.getMediaUrl());
						if (download != null) {
							// A row is redrawn only when the tracker's state or percentage differs
							// from what the item holds.
							if (item.DownloadState != download.state
									|| item.PercentDownloaded != download.getPercentDownloaded()) {
								item.DownloadState = download.state;
								item.PercentDownloaded = download.getPercentDownloaded();
								adapter.notifyItemChanged(position, item);
								ErrorLogger.debug("mAdapter: " + position);
							}
						} else {
							// With no download in the tracker, any state other than -1 or -2 is
							// reset to -1 and the row redrawn.
							int state = item.DownloadState;
							if (state != -2 && state != -1) {
								item.DownloadState = -1;
								adapter.notifyItemChanged(position, item);
								ErrorLogger.debug("mAdapter: " + position);
							}
						}
					}
					// Redraws when the item's playing flag disagrees with whether it is the app's
					// current item, either way round.
					if (!item.isPlaying && item.getFeedItemId().equals(app.currentFeedItemId)
							|| item.isPlaying && !item.getFeedItemId().equals(app.currentFeedItemId)) {
						adapter.notifyItemChanged(position, item);
						ErrorLogger.debug("mAdapter: " + position);
					}
					// For the playing item, it also redraws when its play state falls behind the
					// app's current play state.
					if (item.isPlaying && item.getFeedItemId().equals(app.currentFeedItemId)
							&& item.playState != app.currentPlayState) {
						adapter.notifyItemChanged(position, item);
						ErrorLogger.debug("mAdapter: " + position);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		// Reschedules itself every second for as long as the fragment has a view, through
		// delayHandler, which onPause clears.
		if (getView() != null) {
			delayHandler.postDelayed(delayedRefresh, 1000);
		}
	}

	public void loadFeeds() {
		try {
			RefreshItemsTask task = this.loadTask;
			// A request made while a reload is pending or running is dropped, not queued.
			if (task == null || task.getStatus() == AsyncTaskBase.Status.FINISHED) {
				(this.loadTask = new RefreshItemsTask()).execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void loadItems() {
		try {
			UpdateItemsTask task = this.updateTask;
			// Guarded like loadFeeds, through updateTask.
			if (task == null || task.getStatus() == AsyncTaskBase.Status.FINISHED) {
				(this.updateTask = new UpdateItemsTask()).execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void updateTitle() {
		try {
			// Runs only after onResume has found the app bar search view. Priority is search term,
			// then preview title, then module name.
			if (appBarSearchView != null) {
				if (!TextUtils.isEmpty(searchTerm)) {
					mainActivity.setActionBarTitle(searchTerm);
				} else if (!TextUtils.isEmpty(previewTitle)) {
					mainActivity.setActionBarTitle(previewTitle);
				} else if (module != null) {
					String title = FeedTitleUtil.getTitle(app, module.getName());
					mainActivity.setActionBarTitle(title);
				}
			}
		} catch (Exception ex) {
			// Only exceptions that carry a message are logged.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * @param checkUpdates True to create a new adapter for newList
	 * @param newList      Items of the new adapter
	 * @param loadOldList  True to scroll back to the last shown item
	 * @param recreate     True to recreate the layout manager
	 */
	public final void setupLayout(boolean checkUpdates, List<FeedItem> newList,
							 boolean loadOldList, boolean recreate) {

		// Columns come from the screen width in dp. For example, 1080 px at density 2.625 is about
		// 411 dp, giving one column, while 1000 dp gives three.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		int columns = 1;

		android.app.Activity activity = this.getActivity();
		if (activity != null) {
			// With spacing 0 a second column starts at 660 dp of screen width, a third at 980 dp.
			if (dpWidth >= (640 + spacing * 2 + 20)) {
				columns = 2;
			}
			if (dpWidth >= (960 + spacing * 2 + 20)) {
				columns = 3;
			}
		} else {
			columns = 1;
		}

		// A module with no layout name gets the default layout from preferences, and that name is
		// stored on the module.
		if (module != null && TextUtils.isEmpty(module.getLayout())) {
			module.setLayout(app.preferences.getDefaultLayout());
		}

		// Grid and tile layouts put several cells in a row: three per column for grids, two for
		// tiles. For example, two columns give 6 spans for a grid and 4 for a tile.
		if (module != null && (module.getLayout().equals("GRID")
				|| module.getLayout().equals("GRID_COMPACT")
				|| module.getLayout().equals("TILE"))) {
			if (this.app.themeManager.isDarkTheme()) {
				getView().setBackgroundResource(
						R.color.main_background_dark);
			} else {
				getView().setBackgroundResource(
						R.color.main_background_light);
			}

			int spanCount = columns * 3;
			int layoutResId = R.layout.feeditem_grid_item_classic_simple;

			if (module.getLayout().equals("GRID_COMPACT")) {
				layoutResId = R.layout.feeditem_grid_item_classic_simple_compact;
			} else if (module.getLayout().equals("TILE")) {
				layoutResId = R.layout.feeditem_tile_item_classic_simple;
				spanCount = columns * 2;
			}

			// create adapter
			if (checkUpdates) {
				// A new adapter is built only when checkUpdates is set. Otherwise the existing
				// adapter keeps its items and layout.
				adapter = new FeedItemAdapter(app, newList,
						module, feedsById, modulesById,
						layoutResId, -1, DensityUtils.dpToPx(app,
						6.0F), true, false,
						module.getLayout(), mainActivity.getAdHelper(), spanCount + 1);
				adapter.setHasStableIds(false);
			}

			// The manager is built only when none is attached or recreate is set. This is what
			// makes a rotation or layout change take effect.
			if (recyclerView.getLayoutManager() == null || recreate) {
				// set grid view
				final GridLayoutManager layoutManager = new GridLayoutManager(app,
						spanCount);
				final int fullRowSpan = spanCount;
				// Item view types -2, -1 and 0 fill a whole row. Every other type takes one span.
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (adapter == null) {
							return 1;
						}

						int type = adapter.getItemViewType(position);
						switch (type) {
							case -2:
								return fullRowSpan;
							case -1:
								return fullRowSpan;
							case 0:
								return fullRowSpan;
							default:
								return 1;
						}
					}
				});

				// Saved scroll state is applied to the new manager before it is attached, then
				// dropped.
				if (savedState != null) {
					layoutManager.onRestoreInstanceState(savedState);
					savedState = null;
				}

				recyclerView.setLayoutManager(layoutManager);

				// Must follow setLayoutManager, because setupScrollListener reads the new manager.
				setupScrollListener();

				// remove itemdecoration
				clearItemDecorations();

				setItemListeners();
				if (loadOldList) {
					// Grid layouts pass spanCount as the offset, so the scroll lands one row of
					// cells before the remembered item.
					scrollToLastFeedItem(spanCount);
				}
			}
		} else if (module != null && (module.getLayout().equals("LIST")
				|| module.getLayout().equals("LIST_RICH"))) {
			if (this.app.themeManager.isDarkTheme()) {
				getView().setBackgroundResource(
						R.color.main_background_dark);
			} else {
				getView().setBackgroundResource(
						R.color.card_background_light);
			}

			if (checkUpdates) {
				// LIST_RICH uses the rich row layout, and LIST uses the plain one. Both share the
				// three-thumb alternative.
				adapter = new FeedItemAdapter(app, newList,
						module, feedsById, modulesById,
						module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
						R.layout.feeditem_list_item_classic_rich_3thumb,
						DensityUtils.dpToPx(app, 4.0F),
						false, true, module.getLayout(), mainActivity.getAdHelper(), columns + 1);
				adapter.setHasStableIds(false);
			}

			// List layouts have one cell per column, so the span count equals columns.
			if (recyclerView.getLayoutManager() == null || recreate) {
				final GridLayoutManager layoutManager = new GridLayoutManager(app,
						columns);
				final int fullRowSpan = columns;
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (adapter == null) {
							return 1;
						}

						int type = adapter.getItemViewType(position);
						switch (type) {
							case -2:
								return fullRowSpan;
							case -1:
								return fullRowSpan;
							case 0:
								return fullRowSpan;
							default:
								return 1;
						}
					}
				});

				if (savedState != null) {
					layoutManager.onRestoreInstanceState(savedState);
					savedState = null;
				}
				recyclerView.setLayoutManager(layoutManager);
				setupScrollListener();

				clearItemDecorations();
				setItemListeners();
				if (loadOldList) {
					// The list layout scrolls straight to the remembered item, with no offset.
					scrollToLastFeedItem(0);
				}
			}
		} else if (module != null && (module.getLayout().equals("CARD_MAGAZINE")
				|| module.getLayout().equals("CARD_MAGAZINE_X2")
				|| module.getLayout().equals("CARD_MAGAZINE_X3")
				|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
				|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
				|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))) {
			if (this.app.themeManager.isDarkTheme()) {
				getView().setBackgroundResource(
						R.color.main_background_dark);
			} else {
				getView().setBackgroundResource(
						R.color.main_background_light);
			}

			// Magazine layouts pick flat or card rows. The X2 and X3 variants multiply the spans
			// by 2 or 3, and X3 uses its own row layout.
			int spanCount = columns;
			int layoutResId;
			int layoutAlertResId;
			if (module.getLayout().contains("FLAT")) {
				layoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
				layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;

				if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
					spanCount = columns * 2;
					layoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
				} else if (module.getLayout().equals(
						"CARD_MAGAZINE_FLAT_X3")) {
					spanCount = columns * 3;
					layoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
					layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
				}
			} else {
				layoutResId = R.layout.feeditem_list_item_classic_mg_card_light;
				layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_light;

				if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
					spanCount = columns * 2;
					layoutResId = R.layout.feeditem_list_item_classic_mg_card_light;
					layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_light;
				} else if (module.getLayout()
						.equals("CARD_MAGAZINE_X3")) {
					spanCount = columns * 3;
					layoutResId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
					layoutAlertResId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
				}
			}

			// The last constructor argument is the span count plus one.
			if (checkUpdates) {
				adapter = new FeedItemAdapter(app, newList,
						module, feedsById, modulesById, layoutResId,
						layoutAlertResId,
						DensityUtils.dpToPx(app, 4.0F),
						false, false, module.getLayout(), mainActivity.getAdHelper(), spanCount + 1);
				adapter.setHasStableIds(false);
			}
			if (recyclerView.getLayoutManager() == null || recreate) {
				final GridLayoutManager layoutManager = new GridLayoutManager(app,
						spanCount);
				final int fullRowSpan = spanCount;
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (adapter == null) {
							return 1;
						}

						int type = adapter.getItemViewType(position);
						switch (type) {
							case -2:
								return fullRowSpan;
							case -1:
								return fullRowSpan;
							case 0:
								return fullRowSpan;
							default:
								return 1;
						}
					}
				});

				if (savedState != null) {
					layoutManager.onRestoreInstanceState(savedState);
					savedState = null;
				}
				recyclerView.setLayoutManager(layoutManager);
				setupScrollListener();

				clearItemDecorations();
				setItemListeners();
				if (loadOldList) {
					// Card layouts scroll one position above the remembered item.
					scrollToLastFeedItem(1);
				}
			}
		} else if (module != null && module.getLayout().equals("CARD_FLAT")) {
			if (this.app.themeManager.isDarkTheme()) {
				getView().setBackgroundResource(
						R.color.main_background_dark);
			} else {
				getView().setBackgroundResource(
						R.color.main_background_light);
			}

			// CARD_FLAT uses the stroked flat rows with one span per column.
			if (checkUpdates) {
				adapter = new FeedItemAdapter(app, newList,
						module, feedsById, modulesById,
						R.layout.feeditem_list_item_classic_nice_flat_stroke,
						R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
						DensityUtils.dpToPx(app, 4.0F),
						false, false, module.getLayout(), mainActivity.getAdHelper(), columns + 1);
				adapter.setHasStableIds(false);
			}

			if (recyclerView.getLayoutManager() == null || recreate) {
				final GridLayoutManager layoutManager = new GridLayoutManager(app,
						columns);
				final int spanCount = columns;
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (adapter == null) {
							return 1;
						}

						int type = adapter.getItemViewType(position);
						switch (type) {
							case -2:
								return spanCount;
							case -1:
								return spanCount;
							case 0:
								return spanCount;
							default:
								return 1;
						}
					}
				});

				if (savedState != null) {
					layoutManager.onRestoreInstanceState(savedState);
					savedState = null;
				}
				recyclerView.setLayoutManager(layoutManager);
				setupScrollListener();

				clearItemDecorations();
				setItemListeners();
				if (loadOldList) {
					scrollToLastFeedItem(1);
				}
			}
		} else {
			// Any other layout name, or no module at all, ends here. A missing module is passed to
			// the adapter as "LIST".
			if (this.app.themeManager.isDarkTheme()) {
				getView().setBackgroundResource(
						R.color.main_background_dark);
			} else {
				getView().setBackgroundResource(
						R.color.main_background_light);
			}
			if (checkUpdates) {
				adapter = new FeedItemAdapter(app, newList,
						module, feedsById, modulesById,
						R.layout.feeditem_list_item_classic_nice,
						R.layout.feeditem_list_item_classic_nice_3thumb,
						DensityUtils.dpToPx(app, 4.0F),
						false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdHelper(), columns + 1);
				adapter.setHasStableIds(false);
			}

			if (recyclerView.getLayoutManager() == null || recreate) {
				final GridLayoutManager layoutManager = new GridLayoutManager(app,
						columns);
				final int spanCount = columns;
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (adapter == null) {
							return 1;
						}

						int type = adapter.getItemViewType(position);
						switch (type) {
							case -2:
								return spanCount;
							case -1:
								return spanCount;
							case 0:
								return spanCount;
							default:
								return 1;
						}
					}
				});

				if (savedState != null) {
					layoutManager.onRestoreInstanceState(savedState);
					savedState = null;
				}
				recyclerView.setLayoutManager(layoutManager);
				setupScrollListener();

				clearItemDecorations();
				setItemListeners();
				if (loadOldList) {
					scrollToLastFeedItem(1);
				}
			}
		}
	}

	public final void clearItemDecorations() {
		// Removes every decoration, one at a time from the front.
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * Delete item
	 */
	public class DeleteItemTask extends AsyncTaskBase<Void, Void, Void> {

		/**
		 * true for a user delete, which shows a snackbar with undo. false for the run started by
		 * undo.
		 */
		public final boolean showUndo;
		public FeedItem item;

		public DeleteItemTask(FeedItem item, boolean showUndo) {
			this.item = item;
			this.showUndo = showUndo;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				MetadataModuleFeed meta = app.feedCache.metadataFeeds
						.get(item.getFeed().getFeedId());
				// delete if delete enabled
				if (meta == null || meta.IsAllowDelete) {
					app.dataSource.deleteFeedItem(item, showUndo);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		/**
		 * Undo repeats the data-source call on the same item with showUndo false. That path then
		 * reloads the list after 500 ms.
		 */
		private void onUndoClicked(View v) {
			new DeleteItemTask(item, false).execute();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Results are dropped once the fragment is detached.
			if (!isAdded())
				return;

			if (showUndo) {
				// The item leaves the adapter right away, without waiting for a full reload.
				adapter.removeItem(item);

				List<FeedItem> oldList = adapter.getItems();
				if (app.feedCache != null && oldList != null) {
					oldList.remove(item);
				}

				Snackbar snackbar = Snackbar
						.make(getActivity().findViewById(
								R.id.main_coordinator_layout),
								"1 "
										+ getResources().getString(
										R.string.deleted),
								6000);
				app.themeManager.styleSnackbar(snackbar);
				snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUndoClicked(v);
					}
				});
				snackbar.show();

				mainActivity.onUserAction();
			} else {
				// The reload is delayed 500 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadFeeds();
					}
				}, 500);
			}

			// Any delete result stops the spinner and refreshes the unread counts in the drawer.
			hideRefreshAfterDelay();

			mainActivity.refreshUnreadCounts();

		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showRefreshAfterDelay();
		}
	}

	/**
	 * Mark all read
	 */
	public class MarkAllReadTask extends AsyncTaskBase<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showRefreshAfterDelay();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Feed, Media and FeedGroup modules are marked read as a whole module.
				if (module != null && (module.getType().equals("Feed")
						|| module.getType().equals("Media")
						|| module.getType().equals("FeedGroup"))) {
					app.dataSource.markModuleRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					// For a FeedQuery, it finds the SQL whose module id belongs to the metadata
					// module with this module's Guid. Only the first match runs, and the loop then
					// returns.
					for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metaModule : app.metadata.MetadataModules) {
							if (metaModule.Id == feedSql.ModuleId
									&& metaModule.Guid.equals(module.getGuid())) {
								app.dataSource.markReadByQuery(feedSql.Query);
								return null;
							}
						}
					}
				}
				// markAllRead
				else {
					// Any other type, and a list with no module (all items, search, downloads),
					// marks only the items currently loaded in the adapter.
					List<FeedItem> items = adapter.getItems();
					app.dataSource.markRead(items);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			loadFeeds();
			hideRefreshAfterDelay();
			mainActivity.refreshUnreadCounts();
		}
	}

	public class UnsubscribeTask extends AsyncTaskBase<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			// Deletes the module and cleans up the data source in the background, so the back
			// stack is popped only after both calls finish.
			app.dataSource.deleteModule(moduleId, false);
			app.dataSource.cleanUp();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded())
				return;

			// back to main screen
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Delete all
	 */
	public class DeleteAllTask extends AsyncTaskBase<Void, Void, Void> {

		public final boolean showUndo;
		public List<FeedItem> items;
		public List<FeedItem> allItems;
		public boolean onlyRead;
		public boolean hasItems;
		public int deletedCount = 0;

		public DeleteAllTask(List<FeedItem> items, boolean showUndo,
							 boolean onlyRead) {
			this.showUndo = showUndo;

			// Null means the task gathers the items itself in doInBackground, and hasItems stays
			// false. A given list, as undo passes, is used as is.
			if (items == null) {
				this.items = new ArrayList<FeedItem>();
				this.onlyRead = onlyRead;
				this.hasItems = false;
			} else {
				this.items = items;
				this.onlyRead = onlyRead;
				this.hasItems = true;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			try {
				showRefreshAfterDelay();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (!hasItems) {
					switch (displayType) {
						case All:
							// Each mode reuses its list query with a cap of 50000 and offset 0, so
							// everything in the current view is a candidate.
							allItems = app.dataSource.getFeedItems(50000, 0);
							break;
						case Download:
							allItems = app.dataSource
									.getFeedItemsByQuery(
											"EnclosureLink is not null AND IsDeleted = 0",
											getDownloadIdList(), 50000, 0);
							break;
						case FeedGroup:
							// A FeedGroup's feed ids come from the module's JSON data. An empty
							// group leaves allItems unset.
							Gson gson = new Gson();
							FeedGroup group = gson
									.fromJson(module.getJsonData(),
											FeedGroup.class);
							if (group != null && group.feedIds != null
									&& group.feedIds.size() > 0) {
								allItems = app.dataSource
										.getFeedItemsByFeedGroup(group, 50000,
												0);
							}
							break;
						case FeedQuery:
							allItems = app.feedCache.getFeedQueryItems(
									module, 50000, 0);
							break;
						case Media:
						case Module:
							allItems = app.dataSource.getFeedItemsByModule(moduleId, 50000,
									0);
							break;
						case Search:
							allItems = app.dataSource.searchFeedItems(searchTerm, 50000,
									0);
							break;
						default:
							break;
					}

					// Keeps read items when onlyRead is set, never keeps starred items, and skips
					// feeds whose metadata forbids deleting.
					for (FeedItem item : allItems) {
						if (!onlyRead || item.getIsRead()) {
							if (!item.getIsStar()) {
								MetadataModuleFeed meta = app.feedCache.metadataFeeds
										.get(item.getFeed().getFeedId());
								if (meta == null || meta.IsAllowDelete) {
									items.add(item);
								}
							}
						}
					}
				}

				if (items != null) {
					// deletedCount is the data source's return value and feeds the snackbar text.
					deletedCount = app.dataSource
							.deleteFeedItems(items, showUndo);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		private void onUndoClicked(View v) {
			// Undo passes the same collected list with showUndo false, so no query is repeated.
			new DeleteAllTask(items, false, onlyRead).execute();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;

				// Both paths reload. Only the undo-capable run shows the count with an undo
				// action.
				if (showUndo) {
					loadFeeds();
					hideRefreshAfterDelay();
					mainActivity.refreshUnreadCounts();

					Snackbar snackbar = Snackbar
							.make(getActivity().findViewById(
									R.id.main_coordinator_layout),
									deletedCount
											+ " "
											+ getResources().getString(
											R.string.deleted),
									6000);
					app.themeManager.styleSnackbar(snackbar);
					snackbar.setAction(R.string.undo,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onUndoClicked(v);
								}
							});
					snackbar.show();

					mainActivity.onUserAction();
				} else {
					loadFeeds();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public final void showLayoutDialog() {
		// A preview that no parser could read has no module to lay out.
		if (module == null)
			return;
		// The dialog reports the choice back through onLayoutSelected.
		LayoutChooserDialog dialog = LayoutChooserDialog.newInstance();
		dialog.moduleId = moduleId;
		dialog.module = module;
		dialog.listener = this;

		dialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}

	public class ToggleStarTask extends AsyncTaskBase<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public ToggleStarTask(int position) {
			this.position = position;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// item was resolved on the UI thread in onPreExecute and is null for placeholder
				// slots.
				if (item == null) {
					return null;
				}

				if (item.getIsStar()) {
					item.setIsStar(false);
					app.dataSource.updateFeedItemStar(item.getFeedItemId(),
							false);
				} else {
					item.setIsStar(true);
					app.dataSource.updateFeedItemStar(item.getFeedItemId(),
							true);

					// Starring can also mark the item unread, depending on a preference.
					// Unstarring never changes the read state.
					if (app.preferences.isUnreadOnStar()) {
						item.setIsRead(false);
						app.dataSource.updateFeedItemRead(item, false);
					}

				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			hideRefreshAfterDelay();
			// Only this row is redrawn. There is no full reload.
			adapter.refreshItem(item);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showRefreshAfterDelay();

			try {
				// The item is resolved on the UI thread, before the background step runs.
				item = getFeedItem(position);
				if (item == null) {
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public final void showRefreshAfterDelay() {
		// For example, two tasks start and the count becomes 2. The first one to finish resets it
		// to 0, and a spinner post still waiting will then not show.
		pendingRefreshCount++;
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pendingRefreshCount > 0) {
					swipeRefresh.setRefreshing(true);
				}
			}
		}, 500);
	}

	public final void hideRefreshAfterDelay() {
		pendingRefreshCount = 0;
		// The spinner stops 500 ms later, matching the show delay.
		swipeRefresh.postDelayed(
				() -> stopRefreshIndicator(), 500);
	}

	private void stopRefreshIndicator() {
		if (swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(false);
		}
	}

	public class ToggleReadTask extends AsyncTaskBase<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public ToggleReadTask(int position) {
			this.position = position;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Flips the read flag both in memory and in the database.
				if (item.getIsRead()) {
					item.setIsRead(false);
					app.dataSource.updateFeedItemRead(item, false);
				} else {
					item.setIsRead(true);
					app.dataSource
							.updateFeedItemRead(item, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded())
				return;

			hideRefreshAfterDelay();
			// The row is redrawn and the drawer's unread counts are refreshed.
			adapter.refreshItem(item);
			mainActivity.refreshUnreadCounts();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showRefreshAfterDelay();

			try {
				item = getFeedItem(position);
				if (item == null) {
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public class TogglePlayedTask extends AsyncTaskBase<Void, Void, Void> {
		public int position;
		public FeedItem item;

		public TogglePlayedTask(int position) {
			this.position = position;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Four cases. A finished item, where position equals a positive duration, goes
				// back to 0 and unread. A known duration jumps to the end and becomes read. A
				// started item with no duration goes back to 0 and unread. Otherwise the position
				// becomes 1 and the item read.
				if (item.getEnclosureCurrentPosition() != null
						&& item.getEnclosureDuration() != null
						&& item.getEnclosureDuration() > 0
						&& item.getEnclosureDuration().equals(
						item.getEnclosureCurrentPosition())) {
					if (item.getIsRead()) {
						item.setIsRead(false);
						app.dataSource.updateFeedItemRead(item, false);
					}

					item.setEnclosureCurrentPosition(0);
					app.dataSource.updateEnclosureCurrentPosition(item.getFeedItemId(), 0);
				} else if (item.getEnclosureDuration() != null
						&& item.getEnclosureDuration() != 0) {
					// For example, a 3600 duration at position 1200 becomes 3600 and is marked
					// read.
					item.setEnclosureCurrentPosition(item
							.getEnclosureDuration());
					if (!item.getIsRead()) {
						item.setIsRead(true);
						app.dataSource.updateFeedItemRead(item, true);
					}

					app.dataSource.updateEnclosureCurrentPosition(item.getFeedItemId(),
							item.getEnclosureCurrentPosition());
				} else if (item.getEnclosureCurrentPosition() != null
						&& item.getEnclosureCurrentPosition() > 0) {
					// toggle
					item.setEnclosureCurrentPosition(0);
					// Only a read item is written back as unread, which avoids needless database
					// writes.
					if (item.getIsRead()) {
						item.setIsRead(false);
						app.dataSource.updateFeedItemRead(item, false);
					}

					app.dataSource.updateEnclosureCurrentPosition(item.getFeedItemId(),
							item.getEnclosureCurrentPosition());
				} else {
					// A position of 1 marks an item with no duration as played, so the next toggle
					// takes the branch that resets it.
					item.setEnclosureCurrentPosition(1);
					if (!item.getIsRead()) {
						item.setIsRead(true);
						app.dataSource.updateFeedItemRead(item, true);
					}
					app.dataSource.updateEnclosureCurrentPosition(item.getFeedItemId(),
							item.getEnclosureCurrentPosition());
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded())
				return;

			hideRefreshAfterDelay();
			adapter.refreshItem(item);
			mainActivity.refreshUnreadCounts();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showRefreshAfterDelay();

			try {
				item = getFeedItem(position);
				if (item == null) {
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public final void toggleStar(int position) {
		try {
			// Each toggle starts its own task and returns right away.
			new ToggleStarTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	public final void toggleRead(int position) {
		try {
			new ToggleReadTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	public final void togglePlayed(int position) {
		try {
			new TogglePlayedTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	public final void showSortDialog() {
		try {
			CharSequence[] values = getResources().getTextArray(R.array.sortarticleby_entries);
			// The current preference selects the checked entry, and the chosen index is saved.
			new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(values, this.app.preferences.getSortArticleBy(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// save config
							app.preferences.setSortArticleBy(which);

							// Dropping the adapter makes the next RefreshItemsTask build a new one
							// in the new order.
							adapter = null;
							recyclerView.setAdapter(null);

							// reload
							loadFeeds();
							dialog.dismiss();
						}
					}).show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Rebuilds the null placeholder slots in the list. With removeNulls, every null is stripped
	 * first, including the one at index 0, so callers must add that leading null back afterwards.
	 * With continueSpacing and not removeNulls, the slots for a newly loaded page continue the
	 * spacing of the list already shown.
	 */
	public final void insertPlaceholders(List<FeedItem> newItems,
									boolean removeNulls, boolean continueSpacing) {

		// List layouts get one slot every 10 items. Grid, tile and magazine X2 or X3 layouts use
		// five rows of cells instead.
		int interval = 10;

		// An iterator is used so that nulls can be removed while scanning.
		if (removeNulls) {
			for (final Iterator<FeedItem> iterator = newItems
					.iterator(); iterator.hasNext(); ) {
				final FeedItem i = iterator.next();
				if (i == null) {
					iterator.remove();
				}
			}

		}

		// Computes columns with the same width thresholds as setupLayout.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;

		int columns = 1;

		android.app.Activity activity = this.getActivity();
		if (activity != null) {
			if (dpWidth >= (640 + spacing * 2 + 20)) {
				columns = 2;
			}
			if (dpWidth >= (960 + spacing * 2 + 20)) {
				columns = 3;
			}
		} else {
			columns = 1;
		}

		// A missing layout name gets the default, the same as in setupLayout.
		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(app.preferences.getDefaultLayout());
			}
			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				// For example, one column of GRID gives an interval of 15, and columns becomes 3,
				// the cells in a row.
				interval = columns * 3 * 5;

				if (module.getLayout().equals("TILE")) {
					interval = columns * 2 * 5;
					columns = columns * 2;
				} else {
					columns = columns * 3;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout()
					.equals("CARD_MAGAZINE_X3")
					|| module.getLayout()
					.equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals(
					"CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals(
					"CARD_MAGAZINE_FLAT_X3")) {
				// Plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep the interval of 10 and the base
				// columns.
				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						interval = columns * 2 * 5;
						columns = columns * 2;
					} else if (module.getLayout().equals(
							"CARD_MAGAZINE_FLAT_X3")) {
						interval = columns * 3 * 5;
						columns = columns * 3;
					}
				} else {
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
						interval = columns * 2 * 5;
						columns = columns * 2;
					} else if (module.getLayout()
							.equals("CARD_MAGAZINE_X3")) {
						interval = columns * 3 * 5;
						columns = columns * 3;
					}
				}

			}
		}

		if (continueSpacing && !removeNulls) {
			// Works out how far the shown list is into its current spacing period. For example, 56
			// shown rows and 1 column give (56 - 1 - 2) % 11 = 9, so the first new slot goes at
			// index 1.
			columns = (adapter.getItems().size() - columns - 2) % (interval + 1);
			if (newItems != null) {
				// Each pass inserts a null, then steps by interval + 1, because the inserted null
				// itself shifts later items by one.
				for (int i = interval - columns; i <= newItems.size(); i = i
						+ interval, i++) {
					newItems.add(i, null);
				}
			}
		} else {
			if (newItems != null) {
				// For example, 50 items in a one-column list get nulls at 1, 12, 23, 34 and 45.
				// RefreshItemsTask's leading null then shifts them all by one.
				for (int i = columns; i <= newItems.size(); i = i + interval, i++) {
					newItems.add(i, null);
				}
			}
		}

	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	// region ObservableScrollViewCallbacks Methods
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

		// Scrolling up hides the navigation and the player. Scrolling down shows them again. Each
		// call acts only when the visibility would change.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isNavigationVisible()) {
				mainActivity.hideNavigation(null);

				// Player
				app.mediaController.hidePlayer();
			}

		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isNavigationVisible()) {
				mainActivity.showNavigation(null);

				// Player
				app.mediaController.showPlayer();
			}

		}

	}

	// endregion

	// region Inner Classes

	/**
	 * Opens the module of the item's feed
	 */
	public class OpenModuleTask extends AsyncTaskBase<Void, Void, Void> {

		public com.appyet.data.Module module;
		public final int position;

		public OpenModuleTask(int position) {
			this.position = position;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Placeholders and items without a feed open nothing.
				FeedItem item = adapter.getItem(position);
				if (item == null || item.getFeed() == null) {
					return null;
				}
				// The feed comes from this fragment's feed table, and the module from the data
				// source by the feed's module id.
				Feed feed = feedsById.get(item.getFeed().getFeedId());
				if (feed == null) {
					return null;
				}

				module = app.dataSource
						.getModule(feed.getModuleId());
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;

				// Opens the module only if it was found.
				if (module != null) {
					mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(),
							true, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			try {
				showRefreshAfterDelay();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Load next page
	 */
	public class LoadMoreTask extends AsyncTaskBase<Void, Void, Void> {

		public List<FeedItem> items;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// pageIndex advances before the endReached check, even when nothing ends up being
				// loaded.
				pageIndex = pageIndex + 1;

				if (adapter != null && !endReached) {
					switch (displayType) {
						case All:
							// The offset skips the first page. For example, with pageSize 50 the
							// first load-more reads from 50 and the second from 100. With pageSize
							// 120 the first reads from 120.
							items = app.dataSource
									.getFeedItems(50,
											(pageIndex - 1)
													* 50 + pageSize);
							break;
						case Search:
							items = app.dataSource.searchFeedItems(searchTerm,
									50,
									(pageIndex - 1)
											* 50 + pageSize);
							break;
						case Media:
						case Module:
							items = app.dataSource
									.getFeedItemsByModule(moduleId, 50,
											(pageIndex - 1)
													* 50 + pageSize);
							break;
						case Download:
							// feedItem enclosure link is not null and is not
							// deleted
							items = app.dataSource
									.getFeedItemsByQuery(
											"EnclosureLink is not null AND IsDeleted = 0",
											getDownloadIdList(), 50,
											(pageIndex - 1)
													* 50 + pageSize);
							break;
						case FeedGroup:
							Gson gson = new Gson();
							FeedGroup group = gson
									.fromJson(module.getJsonData(),
											FeedGroup.class);
							if (group != null && group.feedIds != null
									&& group.feedIds.size() > 0) {
								items = app.dataSource
										.getFeedItemsByFeedGroup(group, 50,
												(pageIndex - 1)
														* 50 + pageSize);
							}
							break;
						case FeedQuery:
							items = app.feedCache
									.getFeedQueryItems(module, 50,
											(pageIndex - 1)
													* 50 + pageSize);
							break;
						default:
							break;
					}

				}

				// append placeholders
				if (!app.adFree) {
					// continueSpacing makes the new slots follow on from the spacing already
					// shown.
					insertPlaceholders(items, false, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				if (!isAdded()) {
					return;
				}

				// An empty or missing page stops further paging.
				if (items == null || items.size() == 0) {
					endReached = true;
					return;
				}

				adapter.appendItems(items);
				loadedCount = adapter.getItemCount();

				// A page shorter than 50 is the last one.
				if (items.size() < 50) {
					endReached = true;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public class RefreshItemsTask extends AsyncTaskBase<Void, Void, Void> {

		public List<FeedItem> items;

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Modules and feeds are reloaded on every refresh, so renames and new
				// subscriptions appear.
				List<com.appyet.data.Module> newModules = app.dataSource
						.getModules();
				if (modulesById == null) {
					modulesById = new Hashtable<Long, Module>();
				}
				if (newModules != null) {
					for (Module m : newModules) {
						modulesById.put(m.getModuleId(), m);
					}
				} else {
					modulesById.clear();
				}

				// A module id not in the table leaves module null.
				if (moduleId != null) {
					module = modulesById.get(moduleId);
				} else {
					module = null;
				}

				List<Feed> newFeeds = app.dataSource.getFeeds();
				// The feed list is published to the application cache.
				app.feedCache.feedList = newFeeds;

				if (feedsById == null) {
					feedsById = new Hashtable<Long, Feed>();
				}

				// Load meta data
				if (app.feedCache.metadataFeeds == null) {
					// Metadata is rebuilt from scratch. Each feed takes the first metadata entry
					// with its Guid.
					app.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
				} else {
					app.feedCache.metadataFeeds.clear();
				}

				if (newFeeds != null) {
					for (Feed f : newFeeds) {
						feedsById.put(f.getFeedId(), f);

						// Check Meta
						for (MetadataModuleFeed m : app.metadata.MetadataModuleFeeds) {
							if (m.Guid.equals(f.getGuid())) {
								app.feedCache.metadataFeeds.put(f.getFeedId(), m);
								break;
							}
						}
					}
				} else {
					feedsById.clear();
				}

				// The cache points at this fragment's own table, not a copy.
				app.feedCache.feedMap = feedsById;

				switch (displayType) {
					case All:
						// pageIndex is 0 after onPreExecute, so the limit equals pageSize. A
						// refresh reloads everything the list already showed in one query.
						items = app.dataSource.getFeedItems(
								pageSize * (pageIndex + 1), 0);
						break;
					case Search:
						items = app.dataSource.searchFeedItems(searchTerm,
								pageSize * (pageIndex + 1), 0);
						break;
					case Media:
					case Module:
						items = app.dataSource
								.getFeedItemsByModule(moduleId,
										pageSize * (pageIndex + 1), 0);
						break;
					case FeedGroup:
						Gson gson = new Gson();
						FeedGroup group = gson
								.fromJson(module.getJsonData(),
										FeedGroup.class);
						if (group != null && group.feedIds != null
								&& group.feedIds.size() > 0) {
							items = app.dataSource
									.getFeedItemsByFeedGroup(group,
											pageSize
													* (pageIndex + 1), 0);
						}
						break;
					case FeedQuery:
						items = app.feedCache
								.getFeedQueryItems(module,
										pageSize
												* (pageIndex + 1), 0);
						break;
					case Download: {
						// feedItem enclosure link is not null and is not
						// deleted
						items = app.dataSource
								.getFeedItemsByQuery(
										"EnclosureLink is not null AND IsDeleted = 0",
										getDownloadIdList(),
										pageSize
												* (pageIndex + 1), 0);
					}
					break;
					case Preview:
						// download
						final Feed feed = new Feed();
						feed.setLink(previewLink);

						try {
							// try rss
							ParseResult result = new RssParser(
									app).parse(feed);
							// Parsers are tried in order: RSS, then Atom, then RDF. Each one runs
							// only when the previous result was null or Failed.
							if (result != null
									&& result.getStatus() == ParseResult.Status.Success) {
								result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
							}

							// try atom
							if (result == null
									|| result.getStatus() == ParseResult.Status.Failed) {
								result = new AtomParser(
										app).parse(feed);

								if (result != null
										&& result.getStatus() == ParseResult.Status.Success) {
									result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
								}
							}

							// try rdf
							if (result == null
									|| result.getStatus() == ParseResult.Status.Failed) {
								result = new RdfParser(
										app).parse(feed);

								if (result != null
										&& result.getStatus() == ParseResult.Status.Success) {
									result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
								}
							}

							// No usable result leaves items null, which becomes an empty list
							// below.
							if (result == null
									|| result.getStatus() == ParseResult.Status.Failed
									|| result.getFeed() == null
									|| result.getFeed().getFeedItems() == null) {
								return null;
							}

							// NoChange is treated the same as nothing to show.
							if (result.getStatus() == ParseResult.Status.NoChange) {
								return null;
							}

							items = result.getFeed().getFeedItems();

							// create module temp
							module = new Module();

							// mimic a new feed
							Feed f = new Feed();
							// The preview feed uses id -1 and is registered in feedMap, so the
							// adapter can resolve it like a stored feed.
							f.setFeedId(-1L);
							f.setLink(previewLink);
							f.setTitle(previewTitle);
							if (previewImages != null && previewImages.size() > 0) {
								f.setImageLink(previewImages.get(0));
							}
							app.feedCache.feedMap.put(f.getFeedId(), f);

							// Preview items get ids -1, -2, ... in parse order, because the
							// adapter and the update task look items up by id.
							long i = -1;
							// Each item is bound to the preview feed, given its negative id and
							// prepared by the sync manager before preloading.
							for (FeedItem feedItem : items) {
								feedItem.setFeed(f);
								feedItem.setFeedItemId(i);
								app.syncManager.prepareFeedItem(f, feedItem);
								i--;
							}

							// preload to cache
							app.syncManager.preloadFeedItems(items, false);

						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
						break;
					default:
						break;
				}

				// An empty list instead of null keeps the steps below and onPostExecute uniform.
				if (items == null) {
					items = new ArrayList<FeedItem>();
				}

				// Counted before placeholders and the leading null are added.
				loadedCount = items.size();

				// reset flags
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						FeedItem item = items.get(i);
						// Flags are reset on every reload, so leftover item flags do not carry
						// over.
						item.setFlag(FeedItem.FlagEnum.None);
					}
				}

				// insert placeholders
				if (!app.adFree) {
					insertPlaceholders(items, false, false);
				}

				// The leading null row is always present. That is why an item count of 1 means
				// empty.
				items.add(0, null);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;

				hideRefreshAfterDelay();

				if (!(getParentFragment() instanceof TabPagerFragment)) {
					updateTitle();
				}

				// An attached adapter just takes the new list. Otherwise setupLayout builds a new
				// adapter and, if needed, a manager.
				if (adapter != null
						&& recyclerView.getAdapter() != null) {
					adapter.setItems(items);
				} else {
					setupLayout(true, items, false, false);
				}

				// Update list
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// Cleared so the next loadFeeds call can start a new task.
			loadTask = null;

		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The empty text is hidden while loading, so it does not flash before the result
			// arrives.
			emptyView.setVisibility(View.GONE);

			showRefreshAfterDelay();

			// Paging restarts from the first page, and the scroll listener is reset to match.
			pageIndex = 0;
			endReached = false;

			if (scrollListener != null) {
				scrollListener.reset();
			}

			// For example, 180 rows on screen make the refresh load 180 items in one query, so the
			// list keeps its length.
			if (adapter != null && adapter.getItemCount() > 50) {
				pageSize = adapter.getItemCount();
			} else {
				pageSize = 50;
			}
		}
	}

	/**
	 * Update Items Task
	 */
	public class UpdateItemsTask extends AsyncTaskBase<Void, Void, Void> {

		public List<FeedItem> items;
		public Hashtable<Long, FeedItem> itemsById;
		public boolean changed;

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Reloads the data of the rows already in the adapter. It never adds or removes
				// rows.
				items = app.dataSource.reloadFeedItems(adapter.getItems());
				itemsById = new Hashtable<Long, FeedItem>();
				for (FeedItem item : items) {
					itemsById.put(item.getFeedItemId(), item);
				}

				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem oldItem = adapter.getItem(i);
					// Placeholders and preview items are skipped.
					if (oldItem == null || oldItem.getFeedItemId() == null
							|| oldItem.getFeedItemId() < 0) {
						continue;
					}

					FeedItem newItem = itemsById.get(oldItem.getFeedItemId());
					if (newItem == null) {
						continue;
					}

					// Changed items are updated in place, so positions stay the same and one
					// data-set notification covers them all.
					if (!newItem.compare(oldItem, app)) {
						oldItem.applyChange(newItem);
						changed = true;
					}
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;

				hideRefreshAfterDelay();

				if (!(getParentFragment() instanceof TabPagerFragment)) {
					updateTitle();
				}

				// The adapter is notified only when some item actually changed.
				if (adapter != null
						&& recyclerView.getAdapter() != null && changed) {
					adapter.notifyDataSetChanged();
				}

				// Update list
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}

				// No new adapter is built. A layout manager is created only if none is attached.
				setupLayout(false, null, false, false);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			updateTask = null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			emptyView.setVisibility(View.GONE);

			showRefreshAfterDelay();
		}
	}

	// endregion

	public interface ArticleListListener {
		/**
		 * Implemented by the host activity. selectRssId receives this list's module id.
		 */
		void openArticles(List<FeedItem> items, Module module,
						  Constants.DisplayType displayType,
						  String searchTerm, int pageIndex, boolean endReached, int position,
						  Long selectRssId);
	}
}
