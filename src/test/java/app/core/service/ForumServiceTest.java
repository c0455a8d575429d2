package app.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.service.ForumService.TaskResult;
import app.forumserver.ForumServer;
import app.model.forum.ConversationItem;

@RunWith(RobolectricTestRunner.class)
public class ForumServiceTest {
	ForumServer server;
	ApplicationContext app;
	ForumService forum;
	long moduleId;

	@Before
	public void setUp() throws Exception {
		server = new ForumServer(ForumServer.SEED);
		int port = server.start(0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		forum = app.forumService;
		ContentValues values = new ContentValues();
		values.put("JsonData", "{\"url\":\"http://localhost:" + port + "/\"}");
		app.dataSource.getWritableDatabase().update("Module", values, "Type = ?", new String[] { "Forum" });
		for (Module module : app.dataSource.getModules()) {
			if (module.getType().equals("Forum")) {
				moduleId = module.getModuleId();
			}
		}
		forum.loadForumModule(moduleId);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static List<String> ids(List<TopicInfo> topics) {
		List<String> ids = new ArrayList<>();
		for (TopicInfo topic : topics) {
			ids.add(topic.topicId);
		}
		return ids;
	}

	static void assertFails(Callable<?> call) {
		try {
			call.call();
			fail();
		}
		catch (Exception expected) {
		}
	}

	@Test
	public void browseListsForumsPagesAndAnnouncements() throws Exception {
		ForumModule module = forum.getForumModule(moduleId);
		assertTrue(module.isFooterEnabled() && module.canSearch() && !module.isLoggedIn());
		assertEquals(4, module.forums.size());
		assertTrue(forum.getForum(moduleId, "1").hasSubForums);
		assertEquals("1", forum.getForum(moduleId, "3").parentForumId);
		// seven topics, latest post first: pages of three, then the short last page
		assertEquals(List.of("105", "104", "103"), ids(forum.getTopics(moduleId, "3", 1, 3, "")));
		assertEquals(List.of("102"), ids(forum.getTopics(moduleId, "3", 2, 3, "")));
		List<TopicInfo> top = forum.getTopics(moduleId, "3", 0, 3, "TOP");
		List<TopicInfo> ann = forum.getTopics(moduleId, "3", 0, 3, "ANN");
		assertEquals(List.of("101"), ids(top));
		assertTrue(top.get(0).sticky && top.get(0).replyCount == 1 && "binu".equals(top.get(0).authorName));
		assertEquals(List.of("100"), ids(ann));
		assertTrue(ann.get(0).announcement && ann.get(0).closed);
		assertEquals(List.of("103"), ids(forum.searchTopics(moduleId, 0, 5, "METRO")));
	}

	@Test
	public void signInOpensTheUserLists() throws Exception {
		assertFails(() -> forum.getSubscribedTopics(moduleId, 0, 5));
		assertFails(() -> forum.getParticipatedTopics(moduleId, 0, 5, null, null));
		assertFails(() -> forum.getUnreadTopics(moduleId, 0, 5));
		assertFails(() -> forum.getTimelineTopics(moduleId, 0, 5));
		TaskResult<List<TopicInfo>> nobody = forum.getStartedByTopics(moduleId, null, null);
		assertFalse(nobody.success || nobody.hasMore);
		assertEquals("No such user", nobody.message);
		TaskResult<List<TopicInfo>> started = forum.getStartedByTopics(moduleId, "chitra", null);
		assertTrue(started.hasMore);
		assertEquals(List.of("201", "108", "105", "103"), ids(started.data));
		assertEquals(List.of("106", "102", "301"), ids(forum.getRepliedByTopics(moduleId, null, "3").data));

		assertFalse(forum.signIn("anu", "wrong").success);
		assertFalse(forum.isLoggedIn());
		assertTrue(forum.signIn("anu", "anu-pass").success);
		ForumModule module = forum.getForumModule(moduleId);
		assertEquals("anu", app.accountService.getUsername(module));
		assertEquals("anu-pass", app.accountService.getPassword(module));
		forum.refreshSession(moduleId);
		assertTrue(forum.isLoggedIn() && module.isLoggedIn());
		assertTrue(forum.getForum(moduleId, "3").unread && !forum.getForum(moduleId, "1").unread);
		// anu has read 101 to 103
		List<TopicInfo> unread = forum.getUnreadTopics(moduleId, 1, 5);
		assertEquals(List.of("105", "104", "301", "100"), ids(unread));
		assertTrue(unread.get(0).unread);
		assertEquals(List.of("202", "201", "108"), ids(forum.getTimelineTopics(moduleId, 0, 3)));
		assertEquals(List.of("201", "107", "104", "102", "101"), ids(forum.getParticipatedTopics(moduleId, 0, 9, null, null)));
		assertEquals(List.of("201", "104", "101"), ids(forum.getRepliedByTopics(moduleId, null, null).data));

		// an expired session signs out until the stored sign-in is used again
		module.token = "expired";
		forum.refreshSession(moduleId);
		assertFalse(forum.isLoggedIn() || module.isLoggedIn());
	}

	@Test
	public void subscribeRoundTrip() throws Exception {
		forum.signIn("anu", "anu-pass");
		forum.refreshSubscribedForums(moduleId);
		assertEquals("Kerala", forum.getSubscribedForums(moduleId).get(0).title);
		assertTrue(forum.subscribeTopic(moduleId, "105").success);
		List<TopicInfo> subscribed = forum.getSubscribedTopics(moduleId, 0, 5);
		assertEquals(List.of("201", "105", "102"), ids(subscribed));
		assertTrue(subscribed.get(1).subscribed);
		assertTrue(forum.unsubscribeTopic(moduleId, "105").success);
		assertEquals(List.of("201", "102"), ids(forum.getSubscribedTopics(moduleId, 0, 5)));
		assertFalse(forum.subscribeTopic(moduleId, "999").success);
		forum.clearSubscribedCache(moduleId);
		assertNull(forum.getSubscribedForums(moduleId));
	}

	@Test
	public void conversationsAndPosting() throws Exception {
		TaskResult<?> signedOut = forum.getConversations(moduleId, 0, 2);
		assertFalse(signedOut.success);
		assertEquals("Sign in required", signedOut.message);
		assertFalse(forum.newTopic(moduleId, "2", "Hi", "Hello").success);

		forum.signIn("anu", "anu-pass");
		List<ConversationItem> page = forum.getConversations(moduleId, 0, 2).data.conversations;
		assertEquals("3", page.get(0).id);
		Map<?, ?> user = (Map<?, ?>) page.get(1).users.get(page.get(1).author);
		assertArrayEquals("binu".getBytes(StandardCharsets.UTF_8), (byte[]) user.get("username"));
		assertEquals(3, page.get(0).users.size());
		TaskResult<?> last = forum.getConversations(moduleId, 1, 2);
		assertTrue(last.success && !last.hasMore);

		assertFalse(forum.newConversation(moduleId, "nobody", "Hi", "Hello").success);
	}
}
