package app.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
	ForumServer server;
	ApplicationContext app;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	Fragment root;

	@Before
	public void setUp() throws Exception {
		server = new ForumServer(ForumServer.SEED);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("JsonData", "{\"url\":\"http://localhost:" + server.start(0) + "/\"}");
		app.dataSource.getWritableDatabase().update("Module", values, "Type = ?", new String[] { "Forum" });
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// the drawer lists the modules after home
		ListView drawer = activity.findViewById(R.id.drawer_list);
		waitFor(() -> drawer.getCount() > 1);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((String) drawer.getItemAtPosition(i)).startsWith("Forum")) {
				drawer.performItemClick(null, i, i);
			}
		}
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof ForumRootFragment);
		root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	<T extends Fragment> T child(String tag) throws InterruptedException {
		waitFor(() -> root.getChildFragmentManager().findFragmentByTag(tag) != null);
		return (T) root.getChildFragmentManager().findFragmentByTag(tag);
	}

	static List<String> forumTitles(ListAdapter adapter) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((ForumInfo) adapter.getItem(i)).title);
		}
		return titles;
	}

	@Test
	public void forumListOpensSubForumsThenTopics() throws Exception {
		ForumBrowseFragment top = child("ForumBrowseFragment");
		waitFor(() -> top.getListAdapter() != null);
		assertEquals(List.of("News", "Chat"), forumTitles(top.getListAdapter()));
		top.getListView().performItemClick(null, 0, 0);
		waitFor(() -> root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != top);
		ForumBrowseFragment news = child("ForumBrowseFragment");
		waitFor(() -> news.getListAdapter() != null);
		assertEquals(List.of("Kerala", "World"), forumTitles(news.getListAdapter()));

		// Kerala's topics: the announcement, the sticky topic, then the others, latest first
		news.getListView().performItemClick(null, 0, 0);
		ForumTopicFragment kerala = child("ForumTopicFragment");
		waitFor(() -> kerala.topicAdapter != null);
		assertEquals(List.of("Forum rules", "Monsoon updates", "Coconut harvest"), titles(kerala).subList(0, 3));
		View row = kerala.topicAdapter.getView(0, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.close).getVisibility());
		row = kerala.topicAdapter.getView(1, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_sticky).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(9, kerala.topicAdapter.getCount());

		// back leaves the topics, then the sub-forums
		activity.onBackPressed();
		waitFor(() -> root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null);
		activity.onBackPressed();
		waitFor(() -> root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == top);
		assertEquals(List.of("News", "Chat"), forumTitles(top.getListAdapter()));
	}

	ForumTopicFragment openForum(int... path) throws InterruptedException {
		for (int position : path) {
			ForumBrowseFragment browse = child("ForumBrowseFragment");
			waitFor(() -> browse.getListAdapter() != null);
			browse.getListView().performItemClick(null, position, position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ForumTopicFragment topics = child("ForumTopicFragment");
		waitFor(() -> topics.topicAdapter != null && topics.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		return topics;
	}

	void addTopic(String id, String forum, long time) {
		ForumServer.Topic topic = new ForumServer.Topic();
		topic.id = id;
		topic.forum = forum;
		topic.title = "Topic " + id;
		ForumServer.Post post = new ForumServer.Post();
		post.author = "2";
		post.body = "Body " + id;
		post.time = new Date(time);
		topic.posts.add(post);
		server.data.topics.add(topic);
	}

	@Test
	public void topicsPageOnScrollAndRefresh() throws Exception {
		for (int i = 0; i < 20; i++) {
			addTopic("90" + i, "4", i * 1000L);
		}
		ForumTopicFragment world = openForum(0, 1);
		assertEquals(20, world.topicAdapter.getCount());
		assertEquals("Gulf travel rules", world.topicAdapter.getItem(0).title);
		world.listView.setSelection(world.listView.getCount() - 1);
		waitFor(() -> world.topicAdapter.getCount() == 22);
		assertEquals("Topic 900", world.topicAdapter.getItem(21).title);

		addTopic("999", "4", System.currentTimeMillis());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> world.topicAdapter.getCount() == 20);
		assertEquals("Topic 999", world.topicAdapter.getItem(0).title);
	}

	boolean shown(int menuId) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(menuId);
		return item != null && item.isVisible();
	}

	// signs in through the options menu's Sign in screen, then comes back to the forum
	void signIn(String user, String password) throws InterruptedException {
		assertTrue(shown(R.id.menu_sign_in));
		shadowOf(activity).clickMenuItem(R.id.menu_sign_in);
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText(user);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.send).performClick();
		waitFor(signIn::isFinishing);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	ForumTopicFragment accountList(int menuId) throws InterruptedException {
		Fragment before = root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
		shadowOf(activity).clickMenuItem(menuId);
		waitFor(() -> root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment") != before);
		ForumTopicFragment list = child("ForumTopicFragment");
		waitFor(() -> list.loadTask != null && list.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		return list;
	}

	@Test
	public void signInOpensTheAccountLists() throws Exception {
		child("ForumBrowseFragment");
		assertFalse(shown(R.id.menu_subscribed));
		signIn("anu", "anu-pass");
		assertFalse(shown(R.id.menu_sign_in));
		assertTrue(shown(R.id.menu_subscribed));
		assertEquals("anu", app.accountService.getUsername(app.forumService.getForumModule(((ForumRootFragment) root).moduleId)));

		// subscribed: the forum rows, then the topics
		ForumTopicFragment list = accountList(R.id.menu_subscribed);
		assertEquals(ForumItem.ItemType.Forum, list.topicAdapter.getItem(0).type);
		assertEquals("Kerala", ((TextView) list.topicAdapter.getView(0, null, list.listView).findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("Kerala", "Olympics results", "Boat race dates"), titles(list));
		assertEquals(List.of("Olympics results", "Local elections", "Onam market prices", "Boat race dates", "Monsoon updates"), titles(accountList(R.id.menu_participated)));
		assertEquals(9, accountList(R.id.menu_unread).topicAdapter.getCount());
		assertEquals(11, accountList(R.id.menu_timeline).topicAdapter.getCount());
		assertEquals(List.of("Local elections", "Boat race dates"), titles(accountList(R.id.menu_started_by)));
		assertEquals(List.of("Olympics results", "Onam market prices", "Monsoon updates"), titles(accountList(R.id.menu_replied_by)));

		// the next start signs the stored account in again
		long moduleId = ((ForumRootFragment) root).moduleId;
		app.forumService.modules.clear();
		activity.openModule("Forum", moduleId, "forum", false, false);
		waitFor(() -> shown(R.id.menu_subscribed));
	}

	// long-presses the list row and picks the context menu's item
	void contextMenu(ForumTopicFragment list, int position, int itemId) throws InterruptedException {
		list.listView.showContextMenuForChild(list.listView.getChildAt(position - list.listView.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
			}
		}
		waitFor(() -> list.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void topicRowsSubscribeShareAndOpen() throws Exception {
		child("ForumBrowseFragment");
		signIn("anu", "anu-pass");
		ForumTopicFragment kerala = openForum(0, 0);
		ForumServer.User anu = server.data.users.get(0);
		// list position 2, below the header: Monsoon updates
		contextMenu(kerala, 2, R.id.menu_toggle_subscribe);
		assertTrue(anu.subscribedTopics.contains("101"));
		assertEquals(View.VISIBLE, kerala.listView.getChildAt(2).findViewById(R.id.subscribe_icon).getVisibility());
		contextMenu(kerala, 2, R.id.menu_toggle_subscribe);
		assertFalse(anu.subscribedTopics.contains("101"));
		assertEquals(View.GONE, kerala.listView.getChildAt(2).findViewById(R.id.subscribe_icon).getVisibility());

		contextMenu(kerala, 2, R.id.menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Monsoon updates\n\nhttp://localhost:"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/topic/101?forum=3"));

		kerala.listView.performItemClick(kerala.listView.getChildAt(1), 1, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("/announcement/100?forum=3"));
	}

	// fills the form the fragment started for a result, sends it, and hands its result back
	void post(Class<? extends ForumFormActivity> screen, String... fields) throws InterruptedException {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ForumFormActivity form = Robolectric.buildActivity(screen, intent).setup().get();
		int[] ids = fields.length == 2 ? new int[] { R.id.subject, R.id.body } : new int[] { R.id.recipient, R.id.subject, R.id.body };
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(fields[i]);
		}
		form.findViewById(R.id.send).performClick();
		waitFor(form::isFinishing);
		shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
	}

	@Test
	public void newTopicFromTheButtonAndTheMenuReloadsTheList() throws Exception {
		child("ForumBrowseFragment");
		signIn("binu", "binu-pass");
		ForumTopicFragment chat = openForum(1);
		assertEquals(1, chat.topicAdapter.getCount());
		chat.floatingButton.performClick();
		post(ForumNewTopicActivity.class, "Festival plans", "Who is going to the festival?");
		waitFor(() -> chat.topicAdapter.getCount() == 2);
		assertEquals("Festival plans", chat.topicAdapter.getItem(1).title);

		shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
		post(ForumNewTopicActivity.class, "Cricket", "Match tonight");
		waitFor(() -> chat.topicAdapter.getCount() == 3);
		assertEquals("Cricket", chat.topicAdapter.getItem(1).title);
		assertEquals("Match tonight", server.data.topics.get(server.data.topics.size() - 1).posts.get(0).body);
	}

	@Test
	public void searchOpensTheSearchScreen() throws Exception {
		openForum(0, 0);
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("metro", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		ForumTopicFragment list = (ForumTopicFragment) results.getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> list.topicAdapter != null);
		assertEquals(List.of("New metro line"), titles(list));
		list.listView.performItemClick(null, 1, 0);
		assertTrue(shadowOf(results).getNextStartedActivity().getDataString().endsWith("/topic/103?forum=3"));
	}

	@Test
	public void conversationsPageOpenAndReloadAfterANewOne() throws Exception {
		for (int i = 0; i < 20; i++) {
			ForumServer.Conversation c = new ForumServer.Conversation();
			c.id = "c" + i;
			c.title = "Old " + i;
			c.users.addAll(List.of("1", "2"));
			c.messages.add(server.post(server.data.users.get(1), "Hi"));
			c.messages.get(0).time = new Date(i * 1000L);
			server.data.conversations.add(c);
		}
		child("ForumBrowseFragment");
		signIn("anu", "anu-pass");
		shadowOf(activity).clickMenuItem(R.id.menu_conversations);
		ForumConversationFragment box = child("ForumConversationFragment");
		waitFor(() -> box.adapter != null);
		assertEquals(20, box.adapter.getCount());
		box.listView.setSelection(box.listView.getCount() - 1);
		waitFor(() -> box.adapter.getCount() == 23);
		// the user names arrive as bytes
		View row = box.adapter.getView(0, null, box.listView);
		assertEquals("Metro photos", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
		assertEquals("anu", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
		box.listView.performItemClick(null, 1, 0);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/conversation/3"));

		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		post(ForumNewConversationActivity.class, "chitra", "Festival", "Coming along?");
		waitFor(() -> box.adapter.getCount() == 20 && box.adapter.getItem(0).title.equals("Festival"));
		server.data.conversations.get(0).messages.add(server.post(server.data.users.get(2), "Two left"));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> box.adapter.getCount() == 20 && box.adapter.getItem(0).title.equals("Boat race tickets"));
	}

	@Test
	public void mistakesShowTheirMessage() throws Exception {
		child("ForumBrowseFragment");
		shadowOf(activity).clickMenuItem(R.id.menu_sign_in);
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText("anu");
		signIn.findViewById(R.id.send).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());

		ForumTopicFragment kerala = openForum(0, 0);
		server.stop();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> kerala.emptyView.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	static List<String> titles(ForumTopicFragment fragment) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < fragment.topicAdapter.getCount(); i++) {
			ForumItem item = fragment.topicAdapter.getItem(i);
			titles.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
		}
		return titles;
	}

}
