/*
 * Runs ForumService against a local ForumServer built from the SEED data and started on a free
 * port before each test. setUp points the stored Forum module's JsonData url at that port and
 * loads the module; tearDown stops the server. The test checks what the service decides on its
 * own: the message of a failed call, user names that arrive as raw bytes, and the sign-out after
 * an expired session.
 */
package app.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.List;
import java.util.Map;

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
		// Port 0 lets the server pick a free port; the port it returns goes into the module's url.
		server = new ForumServer(ForumServer.SEED);
		int port = server.start(0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		forum = app.forumService;
		ContentValues values = new ContentValues();
		values.put("JsonData", "{\"url\":\"http://localhost:" + port + "/\"}");
		// Rewrites the url of every Forum-typed Module row; the loop below keeps the id of the
		// last Forum module listed.
		app.dataSource.getWritableDatabase().update("Module", values, "Type = ?", new String[] { "Forum" });
		for (Module module : app.dataSource.getModules()) {
			if (module.getType().equals("Forum")) {
				moduleId = module.getModuleId();
			}
		}
		// Loaded after the url is rewritten, so the module the service holds points at this
		// server.
		forum.loadForumModule(moduleId);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// what the service itself decides: a failure's message, names that arrive as bytes, an expired session
	@Test
	public void failuresBytesAndExpiredSessions() throws Exception {
		// Before any sign-in, fetching conversations fails and carries the service's own message.
		TaskResult<?> signedOut = forum.getConversations(moduleId, 0, 2);
		assertFalse(signedOut.success);
		assertEquals("Sign in required", signedOut.message);
		// Null user arguments give a failure that also reports no further pages.
		TaskResult<List<TopicInfo>> nobody = forum.getStartedByTopics(moduleId, null, null);
		assertFalse(nobody.success || nobody.hasMore);
		assertEquals("No such user", nobody.message);
		assertFalse(forum.signIn("anu", "wrong").success);
		assertFalse(forum.isLoggedIn());

		assertTrue(forum.signIn("anu", "anu-pass").success);
		List<ConversationItem> page = forum.getConversations(moduleId, 0, 2).data.conversations;
		// The second conversation's author maps to a user entry whose username is a byte array,
		// not a String.
		Map<?, ?> user = (Map<?, ?>) page.get(1).users.get(page.get(1).author);
		assertArrayEquals("binu".getBytes(StandardCharsets.UTF_8), (byte[]) user.get("username"));

		// an expired session signs out until the stored sign-in is used again
		ForumModule module = forum.getForumModule(moduleId);
		// A token the server does not accept; refreshSession must then clear the signed-in state
		// in both the service and the module.
		module.token = "expired";
		forum.refreshSession(moduleId);
		assertFalse(forum.isLoggedIn() || module.isLoggedIn());
	}
}
