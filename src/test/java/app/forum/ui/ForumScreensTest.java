package app.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumInfo;
import app.forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
	ForumServer server;
	ApplicationContext app;
	MainActivity activity;
	Fragment root;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new ForumServer(ForumServer.SEED);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("JsonData", "{\"url\":\"http://localhost:" + server.start(0) + "/\"}");
		app.dataSource.getWritableDatabase().update("Module", values, "Type = ?", new String[] { "Forum" });
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
		assertEquals(List.of("Forum rules", "Monsoon updates", "Coconut harvest"), topicTitles(kerala).subList(0, 3));
		View row = kerala.topicAdapter.getView(0, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.close).getVisibility());
		row = kerala.topicAdapter.getView(1, null, kerala.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_sticky).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(9, kerala.topicAdapter.getCount());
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

	static List<String> topicTitles(ForumTopicFragment fragment) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < fragment.topicAdapter.getCount(); i++) {
			titles.add(fragment.topicAdapter.getItem(i).title);
		}
		return titles;
	}
}
