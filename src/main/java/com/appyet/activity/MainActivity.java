package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.latest.malayalam.news.R;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdHelper;
import app.auth.ForumLoginHelper;
import app.feed.core.Constants;
import app.feed.data.ThemeUtil;
import app.feed.list.FeedArticleListFragment;
import app.feed.model.FeedGroup;
import app.feed.util.AsyncTaskBase;
import app.feed.widget.NavigationCallbacks;
import app.forum.ui.ForumConversationFragment;
import app.forum.ui.ForumRootFragment;
import app.forum.ui.ForumTopicFragment;
import app.util.ErrorLogger;

/**
 * The app's start: a drawer of the modules with their unread counts, the list shown in the content frame, and
 * the player bar at the bottom. Home lists all articles.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleListListener,
		ForumTopicFragment.ForumSelectionListener, ForumConversationFragment.OnConversationSelectedListener {

	public ApplicationContext app;
	public DrawerLayout drawerLayout;
	public ArrayAdapter<String> drawerAdapter;
	public List<Module> modules = new ArrayList<>();
	public AppBarLayout appBarLayout;
	public BottomSheetBehavior<View> bottomSheetBehavior;
	public Fragment currentFragment;
	public AdHelper adHelper = new AdHelper();
	public boolean navigationVisible = true;
	// the forum account entries of the options menu while a forum module shows
	public ForumLoginHelper loginHelper;
	/**
	 * A sync that ends brings new articles: the counts are refreshed.
	 */
	public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadCounts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.main);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ThemeUtil.apply(this);
		drawerLayout = findViewById(R.id.drawer_layout);
		appBarLayout = findViewById(R.id.appBarLayout);
		View playerBar = findViewById(R.id.bottom_sheet_frame);
		bottomSheetBehavior = BottomSheetBehavior.from(playerBar);
		app.mediaController.playerBar = playerBar;

		drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView drawerList = findViewById(R.id.drawer_list);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener((parent, view, position, id) -> {
			if (position == 0) {
				drawerLayout.closeDrawers();
				showList(null, true);
			} else {
				Module module = modules.get(position - 1);
				openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
			}
		});
		refreshUnreadCounts();
		getSupportFragmentManager().addOnBackStackChangedListener(this::refreshUnreadCounts);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(syncReceiver, new IntentFilter(app.downloadAction), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, new IntentFilter(app.downloadAction));
		}

		if (savedInstanceState == null) {
			// each start fetches the feeds' new articles
			app.syncManager.syncAll(false);
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A feed address opens in preview, a search from the list's search dialog goes to the list; else home.
	 */
	public void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && currentFragment instanceof FeedArticleListFragment) {
			((FeedArticleListFragment) currentFragment).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
			return;
		}
		Bundle args = null;
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			args = new Bundle();
			args.putString("DisplayType", "Preview");
			args.putString("PreviewLink", intent.getDataString());
			args.putString("PreviewTitle", intent.getData().getHost());
		}
		showList(args, currentFragment != null);
	}

	/**
	 * Opens a module from the drawer or a list. Each module type has its case.
	 */
	public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
		if (closeDrawer) {
			drawerLayout.closeDrawers();
		}
		switch (type) {
			case "Feed":
			case "Media":
			case "FeedQuery":
			case "FeedGroup":
			case "Download":
				Bundle args = new Bundle();
				args.putString("DisplayType", type);
				args.putLong("ModuleId", moduleId);
				showList(args, addToBackStack);
				break;
			case "Forum":
				Fragment forum = new ForumRootFragment();
				Bundle forumArgs = new Bundle();
				forumArgs.putLong("ModuleId", moduleId);
				forum.setArguments(forumArgs);
				showFragment(forum, addToBackStack);
				// back first pops the forum's own sub-forums and topics
				getSupportFragmentManager().beginTransaction().setPrimaryNavigationFragment(forum).commit();
				break;
		}
	}

	public void showList(Bundle args, boolean addToBackStack) {
		Fragment fragment = new FeedArticleListFragment();
		fragment.setArguments(args);
		showFragment(fragment, addToBackStack);
	}

	public void showFragment(Fragment fragment, boolean addToBackStack) {
		setLoginHelper(null);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Shows the article's web page, and marks it read (the list shows that when it resumes).
	 */
	@Override
	public void openArticles(List<FeedItem> items, Module module, Constants.DisplayType displayType, String searchTerm,
							 int pageIndex, boolean endReached, int position, Long selectRssId) {
		FeedItem item = items.get(position);
		if (item == null || item.getLink() == null) {
			return;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
		if (item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
			new AsyncTaskBase<Void, Void, Void>() {
				@Override
				public Void doInBackground(Void... params) {
					try {
						app.dataSource.updateFeedItemRead(item, true);
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Shows the topic's web page.
	 */
	@Override
	public void openForum(Long moduleId, String selectedForumId, String selectedTopicId) {
		startActivity(app.forumService.topicPage(moduleId, selectedForumId, selectedTopicId));
	}

	/**
	 * Shows the conversation's web page.
	 */
	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.forumService.getForumModule(moduleId).url + "conversation/" + conversationId)));
	}

	public void setLoginHelper(ForumLoginHelper helper) {
		loginHelper = helper;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (loginHelper != null) {
			loginHelper.onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reloads the drawer: home, then each module with its unread count.
	 */
	public void refreshUnreadCounts() {
		new AsyncTaskBase<Void, Void, List<String>>() {
			final List<Module> loaded = new ArrayList<>();

			@Override
			public List<String> doInBackground(Void... params) {
				List<String> rows = new ArrayList<>();
				rows.add(getString(R.string.all_articles));
				try {
					for (Module module : app.dataSource.getModules()) {
						List<FeedItem> items = getUnreadItems(module);
						rows.add(items == null ? module.getName() : module.getName() + " (" + items.size() + ")");
						loaded.add(module);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
				return rows;
			}

			@Override
			public void onPostExecute(List<String> rows) {
				modules = loaded;
				drawerAdapter.clear();
				drawerAdapter.addAll(rows);
			}
		}.execute();
	}

	/**
	 * The unread articles of a feed module, or null for a module of another kind.
	 */
	public List<FeedItem> getUnreadItems(Module module) {
		List<FeedItem> items;
		switch (module.getType()) {
			case "Feed":
			case "Media":
				items = app.dataSource.getFeedItemsByModule(module.getModuleId(), 50000, 0);
				break;
			case "FeedGroup":
				items = app.dataSource.getFeedItemsByFeedGroup(new Gson().fromJson(module.getJsonData(), FeedGroup.class), 50000, 0);
				break;
			case "FeedQuery":
				items = app.feedCache.getFeedQueryItems(module, 50000, 0);
				break;
			default:
				return null;
		}
		items.removeIf(FeedItem::getIsRead);
		return items;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (currentFragment instanceof NavigationCallbacks) {
				((NavigationCallbacks) currentFragment).onHomeSelected();
			} else {
				openDrawer();
			}
			return true;
		}
		if (loginHelper != null && loginHelper.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else if (!(currentFragment instanceof NavigationCallbacks) || !((NavigationCallbacks) currentFragment).onBackPressed()) {
			super.onBackPressed();
		}
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void setTabStripVisibility(int visibility) {
		findViewById(R.id.home_tab_frame).setVisibility(visibility);
	}

	public AdHelper getAdHelper() {
		return adHelper;
	}

	public void onUserAction() {
		adHelper.onUserAction();
	}

	/**
	 * A new list starts with the player bar collapsed and in view.
	 */
	public void resetBottomSheet() {
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		app.mediaController.showPlayer();
	}

	public boolean isBottomSheetExpanded() {
		return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	/**
	 * @param hidePlayer also takes the player bar out of view
	 */
	public void collapseBottomSheet(View view, boolean hidePlayer) {
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		if (hidePlayer) {
			app.mediaController.hidePlayer();
		}
	}

	public boolean isNavigationVisible() {
		return navigationVisible;
	}

	/**
	 * Scrolls the app bar out of view; the view is the one that asked.
	 */
	public void hideNavigation(View view) {
		navigationVisible = false;
		appBarLayout.setExpanded(false);
	}

	public void showNavigation(View view) {
		navigationVisible = true;
		appBarLayout.setExpanded(true);
	}
}
