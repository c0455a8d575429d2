/*
 * setUp starts a fresh ForumServer, points the Forum module at it, starts the main screen and
 * opens Forum from the drawer, keeping the fragment whose child fragments hold every list. Helpers
 * find those children by tag after waitIdle, tap through forums, sign in through the sign-in
 * screen, fill and send forms, pick context-menu entries and read the toolbar menu. Screens
 * started for a result are built by hand from the recorded intent, and the main activity's
 * lifecycle is stepped so it takes their result. Tests that need more rows add them to server.data
 * before acting.
 */
package app.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.AppTestBase;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.latest.malayalam.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.forumserver.ForumServer;

/**
 * The forum's jobs from MainActivity's Forum module, against the forum stand-in.
 */
public class ForumScreensTest extends AppTestBase {
	/**
	 * Built from SEED in each setUp, so every test starts from the same users, forums and topics
	 * and may change server.data freely.
	 */
	ForumServer server;
	/**
	 * The ContentFrameFragment; child, shown and openForum all look in its child fragment manager.
	 */
	Fragment root;

	@Before
	public void setUp() throws Exception {
		server = new ForumServer(ForumServer.SEED);
		// Runs before start, so the screen's first load already goes to this server.
		app.dataSource.getWritableDatabase().execSQL("UPDATE Module SET JsonData = ? WHERE Type = 'Forum'",
				new Object[] { "{\"url\":\"http://localhost:" + server.start(0) + "/\"}" });
		start(null);
		drawer("Forum");
		root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	<T extends Fragment> T child(String tag) throws InterruptedException {
		// waitIdle comes first so a fragment added by the last step can be found; the cast is
		// unchecked and the result is null when no fragment has the tag.
		waitIdle();
		return (T) root.getChildFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Forum lists hold ForumInfo and show its title; topic lists hold ForumItem, where a
	 * Forum-type row shows forumName and any other type its title.
	 */
	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			titles.add(item instanceof ForumInfo ? ((ForumInfo) item).title
					: ((ForumItem) item).type == ForumItem.ItemType.Forum ? ((ForumItem) item).forumName : ((ForumItem) item).title);
		}
		return titles;
	}

	// taps the forums of the path, each in the list the one before opened
	ForumTopicFragment openForum(int... path) throws InterruptedException {
		// The ForumBrowseFragment is looked up afresh for each position, since each tap shows a
		// new list.
		for (int position : path) {
			((ForumBrowseFragment) child("ForumBrowseFragment")).getListView().performItemClick(null, position, position);
		}
		return child("ForumTopicFragment");
	}

	@Test
	public void forumListOpensSubForumsThenTopics() throws Exception {
		ForumBrowseFragment top = child("ForumBrowseFragment");
		// The seed's top level has two forums.
		assertEquals(List.of("News", "Chat"), titles(top.getListAdapter()));
		openForum(0);
		assertEquals(List.of("Kerala", "World"), titles(((ForumBrowseFragment) child("ForumBrowseFragment")).getListAdapter()));

		// Kerala's topics: the announcement, the sticky topic, then the others, latest first
		ForumTopicFragment kerala = openForum(0);
		assertEquals(9, kerala.topicAdapter.getCount());
		assertEquals(List.of("Forum rules", "Monsoon updates", "Coconut harvest"), titles(kerala.topicAdapter).subList(0, 3));
		// getView with no convertView builds row 0 anew; the announcement row shows both topic_ann
		// and close.
		View row = kerala.topicAdapter.getView(0, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.close).getVisibility());
		// The sticky row shows topic_sticky but not topic_ann, so row 0's flags do not carry over.
		row = kerala.topicAdapter.getView(1, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_sticky).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.topic_ann).getVisibility());

		// back leaves the topics, then the sub-forums
		activity.onBackPressed();
		// The first back removes the topic list from the child fragments.
		assertNull(child("ForumTopicFragment"));
		activity.onBackPressed();
		// The second back shows the very same top-level fragment, rows intact.
		assertEquals(top, child("ForumBrowseFragment"));
		assertEquals(List.of("News", "Chat"), titles(top.getListAdapter()));
	}

	/**
	 * Adds a topic to forum "4", the one openForum(0, 1) reaches, by the second seeded user, with
	 * its first post dated at the given epoch milliseconds.
	 */
	void addTopic(String id, long time) {
		ForumServer.Topic topic = new ForumServer.Topic();
		topic.id = id;
		topic.forum = "4";
		topic.title = "Topic " + id;
		topic.posts.add(server.post(server.data.users.get(1), "Body " + id));
		topic.posts.get(0).time = new Date(time);
		server.data.topics.add(topic);
	}

	@Test
	public void topicsPageOnScrollAndRefresh() throws Exception {
		// Dated near the epoch, so all twenty sort after the seeded topics.
		for (int i = 0; i < 20; i++) {
			addTopic("90" + i, i * 1000L);
		}
		ForumTopicFragment world = openForum(0, 1);
		// One page is 20 rows, though the forum now has 22 topics.
		assertEquals(20, world.topicAdapter.getCount());
		assertEquals("Gulf travel rules", world.topicAdapter.getItem(0).title);
		// a tap on the loading footer opens nothing
		world.listView.performItemClick(world.footerView, world.listView.getCount() - 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Selecting the last row reaches the footer and loads the next page: 22 rows, with Topic
		// 900, dated at time 0, last.
		world.listView.setSelection(world.listView.getCount() - 1);
		waitIdle();
		assertEquals(22, world.topicAdapter.getCount());
		assertEquals("Topic 900", world.topicAdapter.getItem(21).title);

		// Dated now, so it becomes the newest topic.
		addTopic("999", System.currentTimeMillis());
		menu(R.id.menu_refresh);
		// Refresh drops the loaded pages and reloads one page of 20, led by the new topic.
		assertEquals(20, world.topicAdapter.getCount());
		assertEquals("Topic 999", world.topicAdapter.getItem(0).title);
		// 23 = the 22 topics from before plus Topic 999.
		refreshedListPagesAgainAndKeepsItsRows(world.listView, world.topicAdapter, 23);
	}

	// the refreshed list pages to its end again, and a page that fails keeps the rows that show
	void refreshedListPagesAgainAndKeepsItsRows(ListView list, ListAdapter items, int count) throws InterruptedException {
		// Scrolling to the footer loads the rest, so the full count must show.
		list.setSelection(list.getCount() - 1);
		waitIdle();
		assertEquals(count, items.getCount());
		// Refresh again, then stop the server so the next page request fails.
		menu(R.id.menu_refresh);
		server.stop();
		list.setSelection(list.getCount() - 1);
		waitIdle();
		// After the failed page the list itself still shows.
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	boolean shown(int menuId) {
		// An item missing from the toolbar's menu counts as hidden.
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(menuId);
		return item != null && item.isVisible();
	}

	// the titles of the options menu's entries that show
	List<String> menuEntries() {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				entries.add(menu.getItem(i).getTitle().toString());
			}
		}
		return entries;
	}

	// signs in on the options menu's Sign in screen, then comes back to the forum
	void signIn(String user, String password) throws InterruptedException {
		// Sign in must be offered before signing in.
		assertTrue(shown(R.id.menu_sign_in));
		menu(R.id.menu_sign_in);
		// The sign-in screen is built from the intent the main activity recorded, as Robolectric
		// does not launch it.
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText(user);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.send).performClick();
		waitIdle();
		// A successful sign-in closes the screen.
		assertTrue(signIn.isFinishing());
		// Pause then resume the main activity, as when the sign-in screen closes over it.
		controller.pause().resume();
		waitIdle();
	}

	<T extends Fragment> T accountList(int menuId, String tag) throws InterruptedException {
		// Picks the options-menu entry, then finds the fragment it shows by tag.
		menu(menuId);
		return child(tag);
	}

	List<String> accountList(int menuId) throws InterruptedException {
		// These account lists are ForumTopicFragments; returns their row titles.
		return titles(((ForumTopicFragment) accountList(menuId, "ForumTopicFragment")).topicAdapter);
	}

	// the list that shows: one in the topic frame lies over the forum list's frame
	Fragment shown() throws InterruptedException {
		waitIdle();
		// Takes the first child fragment, then any later one in forum_topic_root_frame, so a list
		// in the topic frame wins over the forum list under it.
		Fragment shown = null;
		for (Fragment fragment : root.getChildFragmentManager().getFragments()) {
			if (shown == null || fragment.getId() == R.id.forum_topic_root_frame) {
				shown = fragment;
			}
		}
		return shown;
	}

	@Test
	public void signInOpensTheAccountLists() throws Exception {
		// anu subscribes to News, a forum with sub-forums, too
		server.data.users.get(0).subscribedForums.add("1");
		waitIdle();
		// Subscribed is hidden while signed out.
		assertFalse(shown(R.id.menu_subscribed));
		signIn("anu", "anu-pass");
		assertFalse(shown(R.id.menu_sign_in));
		assertTrue(shown(R.id.menu_subscribed));
		// The account service keeps the user name for the module the root fragment shows.
		assertEquals("anu", app.accountService.getUsername(app.forumService.getForumModule(((ForumRootFragment) root).moduleId)));

		// subscribed: the forum rows, then the topics
		ForumTopicFragment list = accountList(R.id.menu_subscribed, "ForumTopicFragment");
		// Forum rows come before topics, so News and Kerala lead.
		assertEquals(List.of("News", "Kerala", "Olympics results", "Boat race dates"), titles(list.topicAdapter));
		// Child 0 is a header, so News, adapter row 0, is list child 1.
		assertEquals("News", ((TextView) list.listView.getChildAt(1).findViewById(R.id.title)).getText().toString());
		// a forum with sub-forums shows them, a sub-forum its topics, and back returns to Subscribed
		list.listView.performItemClick(list.listView.getChildAt(1), 1, 0);
		ForumBrowseFragment news = (ForumBrowseFragment) shown();
		assertEquals(List.of("Kerala", "World"), titles(news.getListAdapter()));
		news.getListView().performItemClick(null, 0, 0);
		assertEquals(9, ((ForumTopicFragment) shown()).topicAdapter.getCount());
		activity.onBackPressed();
		// Back returns to the same News fragment instance.
		assertEquals(news, shown());
		activity.onBackPressed();
		assertEquals(list, shown());
		// These titles and counts follow from the seed's data for anu.
		assertEquals(List.of("Olympics results", "Local elections", "Onam market prices", "Boat race dates", "Monsoon updates"),
				accountList(R.id.menu_participated));
		assertEquals(9, accountList(R.id.menu_unread).size());
		assertEquals(11, accountList(R.id.menu_timeline).size());
		assertEquals(List.of("Local elections", "Boat race dates"), accountList(R.id.menu_started_by));
		assertEquals(List.of("Olympics results", "Onam market prices", "Monsoon updates"), accountList(R.id.menu_replied_by));
		// a forum without sub-forums opens its topics over Subscribed, under a menu that holds each entry once
		list = accountList(R.id.menu_subscribed, "ForumTopicFragment");
		// Child 2 is Kerala, a forum without sub-forums.
		list.listView.performItemClick(list.listView.getChildAt(2), 2, 0);
		ForumTopicFragment kerala = (ForumTopicFragment) shown();
		// menuEntries compares this exact list, so both order and count of visible titles matter.
		List<String> entries = List.of("Subscribed", "Participated", "Unread", "Timeline", "Started by me", "Replied by me",
				"Conversations", "Search", "Refresh", "New topic");
		assertEquals(entries, menuEntries());
		menu(R.id.menu_new_thread);
		post(ForumNewTopicActivity.class, "Ferry times", "When does the last ferry leave?");
		// The new topic lands in forum "3", the Kerala list that is open.
		assertEquals("3", server.data.topics.get(server.data.topics.size() - 1).forum);
		assertTrue(titles(kerala.topicAdapter).contains("Ferry times"));
		// so it stays once the main screen has come back: New topic starts one screen, for Kerala
		assertEquals(entries, menuEntries());
		// Clears earlier starts so the next checks see only what New topic launches.
		shadowOf(activity).clearNextStartedActivities();
		menu(R.id.menu_new_thread);
		// One screen is started, for forum "3", and no second one is queued.
		assertEquals("3", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("ARG_FORUM_ID"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.onBackPressed();
		assertEquals(list, shown());
		// Back on Subscribed, the toolbar still offers Refresh.
		assertTrue(shown(R.id.menu_refresh));
	}

	// long-presses the list row and picks the entry of its menu
	void contextMenu(ForumTopicFragment list, int position, String entry) throws InterruptedException {
		// The row's context menu is read back as the latest AlertDialog, whose list holds its
		// entries.
		list.listView.showContextMenuForChild(list.listView.getChildAt(position));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their string form; a name that matches none clicks nothing.
			if (items.getItemAtPosition(i).toString().equals(entry)) {
				items.performItemClick(null, i, i);
			}
		}
		waitIdle();
	}

	@Test
	public void topicRowsSubscribeShareAndOpen() throws Exception {
		signIn("anu", "anu-pass");
		ForumTopicFragment kerala = openForum(0, 0);
		ForumServer.User anu = server.data.users.get(0);
		// list position 2, below the header: Monsoon updates
		View icon = kerala.listView.getChildAt(2).findViewById(R.id.subscribe_icon);
		contextMenu(kerala, 2, "Subscribe / unsubscribe");
		// Topic 101 is Monsoon updates; the first pick subscribes anu, the second undoes it.
		assertTrue(anu.subscribedTopics.contains("101"));
		assertEquals(View.VISIBLE, icon.getVisibility());
		contextMenu(kerala, 2, "Subscribe / unsubscribe");
		assertFalse(anu.subscribedTopics.contains("101"));
		assertEquals(View.GONE, icon.getVisibility());

		contextMenu(kerala, 2, "Share");
		// Share goes through a chooser; the shared text sits in the intent under its EXTRA_INTENT.
		String text = ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Title, a blank line, then the topic's URL carrying its forum id.
		assertTrue(text, text.matches("Monsoon updates\n\nhttp://localhost:\\d+/topic/101\\?forum=3"));

		// Child 1 is the announcement row; the tap opens its page through an ACTION_VIEW intent.
		kerala.listView.performItemClick(kerala.listView.getChildAt(1), 1, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("/announcement/100?forum=3"));
	}

	// fills the form the fragment started for a result, sends it, and hands its result back
	void post(Class<? extends ForumFormActivity> screen, String... fields) throws InterruptedException {
		// The form must be the expected screen class, started for a result.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ForumFormActivity form = Robolectric.buildActivity(screen, intent).setup().get();
		// Two fields fill subject and body; three put the recipient first.
		int[] ids = fields.length == 2 ? new int[] { R.id.subject, R.id.body } : new int[] { R.id.recipient, R.id.subject, R.id.body };
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(fields[i]);
		}
		form.findViewById(R.id.send).performClick();
		waitIdle();
		assertTrue(form.isFinishing());
		// the main screen was stopped under the form; it restarts, takes the result, then resumes
		controller.pause().stop().restart();
		shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
		controller.resume();
		waitIdle();
	}

	@Test
	public void newTopicFromTheButtonAndTheMenuReloadsTheList() throws Exception {
		signIn("binu", "binu-pass");
		ForumTopicFragment chat = openForum(1);
		// Chat starts with one topic.
		assertEquals(List.of("Say hello"), titles(chat.topicAdapter));
		// The floating button opens the same new-topic form as the menu entry.
		chat.floatingButton.performClick();
		post(ForumNewTopicActivity.class, "Festival plans", "Who is going to the festival?");
		assertEquals(List.of("Say hello", "Festival plans"), titles(chat.topicAdapter));

		menu(R.id.menu_new_thread);
		post(ForumNewTopicActivity.class, "Cricket", "Match tonight");
		// The list reloads after each post, with the newer Cricket above Festival plans.
		assertEquals(List.of("Say hello", "Cricket", "Festival plans"), titles(chat.topicAdapter));
		// The body reaches the server as the new topic's first post.
		assertEquals("Match tonight", server.data.topics.get(server.data.topics.size() - 1).posts.get(0).body);
	}

	@Test
	public void searchOpensTheSearchScreen() throws Exception {
		openForum(0, 0);
		MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		// Expands search and submits "metro"; the results screen is started through the
		// application, not the activity.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("metro", true);
		ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitIdle();
		// The results screen titles itself with the query.
		assertEquals("metro", results.getSupportActionBar().getTitle());
		ForumTopicFragment list = (ForumTopicFragment) results.getSupportFragmentManager().getFragments().get(0);
		assertEquals(List.of("New metro line"), titles(list.topicAdapter));
		// Position 1 because row 0 is a header; the tap opens topic 103's page.
		list.listView.performItemClick(null, 1, 0);
		assertTrue(shadowOf(results).getNextStartedActivity().getDataString().endsWith("/topic/103?forum=3"));
	}

	@Test
	public void conversationsPageOpenAndReloadAfterANewOne() throws Exception {
		// Twenty conversations between users "1" and "2", dated near the epoch, so they sort after
		// the seeded ones.
		for (int i = 0; i < 20; i++) {
			ForumServer.Conversation c = new ForumServer.Conversation();
			c.id = "c" + i;
			c.title = "Old " + i;
			c.users.addAll(List.of("1", "2"));
			c.messages.add(server.post(server.data.users.get(1), "Hi"));
			c.messages.get(0).time = new Date(i * 1000L);
			server.data.conversations.add(c);
		}
		signIn("anu", "anu-pass");
		ForumConversationFragment box = accountList(R.id.menu_conversations, "ForumConversationFragment");
		// The first page holds 20 of the 23 conversations.
		assertEquals(20, box.adapter.getCount());
		// a tap on the loading footer opens nothing
		box.listView.performItemClick(box.footerView, box.listView.getCount() - 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		box.listView.setSelection(box.listView.getCount() - 1);
		waitIdle();
		// 23 = the 20 added plus 3 seeded.
		assertEquals(23, box.adapter.getCount());
		// the user names arrive as bytes
		View row = box.listView.getChildAt(1);
		assertEquals("Metro photos", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
		assertEquals("anu", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
		box.listView.performItemClick(row, 1, 0);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/conversation/3"));

		menu(R.id.menu_new_conversation);
		// Recipient chitra, subject Festival, body "Coming along?".
		post(ForumNewConversationActivity.class, "chitra", "Festival", "Coming along?");
		// Posting reloads the box to its first page of 20, the new one on top.
		assertEquals(20, box.adapter.getCount());
		assertEquals("Festival", box.adapter.getItem(0).title);
		// A new message in the first stored conversation makes it the newest at the next refresh.
		server.data.conversations.get(0).messages.add(server.post(server.data.users.get(2), "Two left"));
		menu(R.id.menu_refresh);
		assertEquals("Boat race tickets", box.adapter.getItem(0).title);
		// 24 = the 23 from before plus Festival.
		refreshedListPagesAgainAndKeepsItsRows(box.listView, box.adapter, 24);
	}

	@Test
	public void mistakesShowTheirMessage() throws Exception {
		menu(R.id.menu_sign_in);
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText("anu");
		// No password is entered, so sign-in is refused.
		signIn.findViewById(R.id.send).performClick();
		waitIdle();
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// A refused sign-in keeps the screen open.
		assertFalse(signIn.isFinishing());

		ForumTopicFragment kerala = openForum(0, 0);
		// With the server stopped, refresh fails: the empty view shows and a toast carries the
		// standard error text.
		server.stop();
		menu(R.id.menu_refresh);
		assertEquals(View.VISIBLE, kerala.emptyView.getVisibility());
		assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}
}
