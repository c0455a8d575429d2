/*
 * Talks to each Forum module's forum over XML-RPC, turning the server's arrays of maps into
 * ForumInfo and TopicInfo lists and its answers into TaskResult or ActionResult. getForumModule
 * builds and caches one ForumModule per module id, reading the forum's URL from the module's JSON
 * data. loadForumModule then fetches that forum's settings and forum list and makes the module
 * current. Calls by module id put the module's token before the other parameters, while calls
 * given a ForumModule send the parameters as they are. List methods throw on failure; the
 * result-returning methods catch the exception and report its message instead.
 */
package app.core.service;

import android.content.Intent;
import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.model.forum.ConversationItem;
import app.model.forum.ConversationPage;

/**
 * The app's client of the forum's XML-RPC endpoint, one account (ForumModule) per Forum module. Pages are zero-based.
 * A signed-in call carries the session token first ("" when signed out).
 */
public class ForumService {

	/**
	 * Both result types start failed: success and hasMore are false and message is null until a
	 * method sets them. message is set only when an exception was caught.
	 */
	public static class TaskResult<T> {
		public boolean success;
		public T data;
		public boolean hasMore;
		public String message;
	}

	public static class ActionResult {
		public boolean success;
		public String message;
	}

	public ApplicationContext app;
	/**
	 * One ForumModule per module id, created on first use and kept for the service's life, so its
	 * token, session and cached lists persist between screens.
	 */
	public final Map<Long, ForumModule> modules = new HashMap<>();
	// the module last loaded: signIn and isLoggedIn act on it
	public ForumModule currentModule;

	public ForumService(ApplicationContext app) {
		this.app = app;
	}

	/**
	 * The lookup and the put both run under the service's lock, so concurrent first calls for an
	 * id share one module. If reading the url throws, nothing is cached and the next call tries
	 * again.
	 */
	public synchronized ForumModule getForumModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		if (module == null) {
			module = new ForumModule();
			module.moduleId = moduleId;
			// the Forum module's JsonData holds the forum's address: {"url": "http://..."}
			module.url = JsonParser.parseString(app.dataSource.getModule(moduleId).getJsonData()).getAsJsonObject().get("url").getAsString();
			modules.put(moduleId, module);
		}
		return module;
	}

	/**
	 * A new client is configured for each call and pointed at the module's url. No token is added
	 * here, so this form serves calls made without sign-in, such as forum.config and user.signIn.
	 */
	public Object call(ForumModule module, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(module.url));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// XML-RPC has no null: an absent value goes as ""
		for (int i = 0; i < params.length; i++) {
			// The array is changed in place, so a caller's array passed directly as params also
			// ends with "" in those slots.
			if (params[i] == null) {
				params[i] = "";
			}
		}
		return client.execute(method, params);
	}

	/**
	 * Prepends the module's token. For a topics.unread call with page 0 and size 20, the server
	 * receives (token, 0, 20), or ("", 0, 20) when signed out, since the other call turns the null
	 * token into "".
	 */
	public Object call(long moduleId, String method, Object... params) throws Exception {
		ForumModule module = getForumModule(moduleId);
		Object[] args = new Object[params.length + 1];
		args[0] = module.token;
		System.arraycopy(params, 0, args, 1, params.length);
		return call(module, method, args);
	}

	/**
	 * Only this method sets currentModule, so it must run before isLoggedIn or signIn refer to the
	 * module. If forums.list throws, settings are already replaced but forums and currentModule
	 * are not.
	 */
	@SuppressWarnings("unchecked")
	public void loadForumModule(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		module.settings = (Map<String, Object>) call(module, "forum.config");
		module.forums = forums(call(moduleId, "forums.list"));
		currentModule = module;
	}

	/**
	 * A linear search over the cached list; it returns null when the forums were never loaded or
	 * no id matches.
	 */
	public ForumInfo getForum(long moduleId, String forumId) {
		ForumModule module = getForumModule(moduleId);
		if (module.forums != null) {
			for (ForumInfo forum : module.forums) {
				if (forum.forumId.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the current module's token and makes no server call: a token left from a sign-in
	 * counts until refreshSession clears it.
	 */
	public boolean isLoggedIn() {
		return currentModule != null && currentModule.token != null;
	}

	/**
	 * Signs the current module in; on success the session is set and the sign-in stored through accountService.
	 */
	@SuppressWarnings("unchecked")
	public ActionResult signIn(String userName, String password) {
		ActionResult result = new ActionResult();
		try {
			// Sign-in goes without a token, through the ForumModule form of call. If no module has
			// been loaded, module is null and the failure is reported in the result like any
			// other.
			ForumModule module = currentModule;
			Map<String, Object> session = (Map<String, Object>) call(module, "user.signIn", userName, password);
			module.token = (String) session.get("token");
			module.session = session;
			// Cleared so that refreshSubscribedForums fetches the newly signed-in user's list
			// instead of the cached one.
			module.subscribedForums = null;
			app.accountService.setAccount(module, userName, password);
			result.success = true;
		}
		catch (Exception ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	/**
	 * Without a token, the session becomes null without a server call, but the forum list is still
	 * fetched. Any exception clears token and session and leaves forums as they were.
	 */
	@SuppressWarnings("unchecked")
	public void refreshSession(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		try {
			module.session = module.token == null ? null : (Map<String, Object>) call(moduleId, "user.session");
			// the forums' unread and subscribed marks are the signed-in user's
			module.forums = forums(call(moduleId, "forums.list"));
		}
		catch (Exception ex) {
			// an expired session: the stored sign-in is tried again on the next load
			module.token = null;
			module.session = null;
		}
	}

	/**
	 * mode is sent as given; a null forumId or mode goes to the server as "".
	 */
	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		return topics(call(moduleId, "topics.list", forumId, mode, page, pageSize));
	}

	public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "topics.subscribed", page, pageSize));
	}

	/**
	 * Fetches only when nothing is cached; signIn and clearSubscribedCache set the cache back to
	 * null to force the next fetch.
	 */
	public void refreshSubscribedForums(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		if (module.subscribedForums == null) {
			module.subscribedForums = forums(call(moduleId, "forums.subscribed"));
		}
	}

	/**
	 * Null until refreshSubscribedForums has run.
	 */
	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return getForumModule(moduleId).subscribedForums;
	}

	public void clearSubscribedCache(long moduleId) {
		getForumModule(moduleId).subscribedForums = null;
	}

	/**
	 * The user goes by both name and id, after the token and before the page.
	 */
	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		return topics(call(moduleId, "topics.participated", userName, userId, page, pageSize));
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "topics.unread", page, pageSize));
	}

	public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "topics.timeline", page, pageSize));
	}

	public TaskResult<List<TopicInfo>> getStartedByTopics(long moduleId, String userName, String userId) {
		return userTopics(moduleId, "topics.startedBy", userName, userId);
	}

	public TaskResult<List<TopicInfo>> getRepliedByTopics(long moduleId, String userName, String userId) {
		return userTopics(moduleId, "topics.repliedBy", userName, userId);
	}

	// one call for the whole list: hasMore tells the list has topics to show, message the server's word on a failure
	public TaskResult<List<TopicInfo>> userTopics(long moduleId, String method, String userName, String userId) {
		TaskResult<List<TopicInfo>> result = new TaskResult<>();
		try {
			result.data = topics(call(moduleId, method, userName, userId));
			result.success = true;
			result.hasMore = result.data.size() > 0;
		}
		catch (Exception ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return topics(call(moduleId, "topics.search", query, page, pageSize));
	}

	public ActionResult subscribeTopic(long moduleId, String topicId) {
		return action(moduleId, "topics.subscribe", topicId);
	}

	public ActionResult unsubscribeTopic(long moduleId, String topicId) {
		return action(moduleId, "topics.unsubscribe", topicId);
	}

	public ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
		return action(moduleId, "topics.create", forumId, subject, body);
	}

	public ActionResult newConversation(long moduleId, String recipient, String subject, String body) {
		return action(moduleId, "conversations.create", recipient, subject, body);
	}

	/**
	 * Shared by the topic and conversation actions. success means only that the call returned
	 * without an exception; the server's reply is not read.
	 */
	public ActionResult action(long moduleId, String method, Object... params) {
		ActionResult result = new ActionResult();
		try {
			call(moduleId, method, params);
			result.success = true;
		}
		catch (Exception ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	/**
	 * Each conversation map gives id, title, author, date and users. A value of another type makes
	 * its cast throw, and the whole page fails.
	 */
	@SuppressWarnings("unchecked")
	public TaskResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
		TaskResult<ConversationPage> result = new TaskResult<>();
		try {
			ConversationPage data = new ConversationPage();
			for (Object o : (Object[]) call(moduleId, "conversations.list", page, pageSize)) {
				Map<String, Object> c = (Map<String, Object>) o;
				ConversationItem item = new ConversationItem();
				item.id = (String) c.get("id");
				item.title = (String) c.get("title");
				item.author = (String) c.get("author");
				item.date = (Date) c.get("date");
				item.users = (Map<String, Object>) c.get("users");
				data.conversations.add(item);
			}
			result.data = data;
			result.success = true;
			// A full page means there may be more. With pageSize 20, 20 rows give true and 13 give
			// false, so a last page of exactly 20 leads to one more request, which returns an
			// empty page.
			result.hasMore = data.conversations.size() == pageSize;
		}
		catch (Exception ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	/**
	 * The topic's web page on the forum's site.
	 */
	public static String buildTopicLink(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
		// The url is joined as it stands. For url U, topic "42" and forum "3", the link is U +
		// "topic/42?forum=3", or U + "announcement/42?forum=3" for an announcement.
		return module.url + (announcement ? "announcement/" : "topic/") + topicId + "?forum=" + forumId;
	}

	/**
	 * Shows the topic last selected (forumSession.item) on its web page.
	 */
	public Intent topicPage(Long moduleId, String forumId, String topicId) {
		// The title and announcement flag come from forumSession.item, so a topic must have been
		// selected there first; topicId and forumId are used as passed.
		ForumItem item = app.forumSession.item;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(buildTopicLink(getForumModule(moduleId), topicId, item.title, forumId, item.announcement)));
	}

	/**
	 * Reads the server's array of maps, one per forum; a flag that is absent or not Boolean.TRUE
	 * reads as false.
	 */
	@SuppressWarnings("unchecked")
	public static List<ForumInfo> forums(Object array) {
		List<ForumInfo> list = new ArrayList<>();
		for (Object o : (Object[]) array) {
			Map<String, Object> f = (Map<String, Object>) o;
			ForumInfo forum = new ForumInfo();
			forum.forumId = (String) f.get("id");
			forum.parentForumId = (String) f.get("parent_id");
			forum.title = (String) f.get("title");
			forum.iconUrl = (String) f.get("icon_url");
			forum.unread = Boolean.TRUE.equals(f.get("unread"));
			forum.subscribed = Boolean.TRUE.equals(f.get("subscribed"));
			forum.hasSubForums = Boolean.TRUE.equals(f.get("has_sub_forums"));
			list.add(forum);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static List<TopicInfo> topics(Object array) {
		List<TopicInfo> list = new ArrayList<>();
		for (Object o : (Object[]) array) {
			Map<String, Object> t = (Map<String, Object>) o;
			TopicInfo topic = new TopicInfo();
			topic.topicId = (String) t.get("id");
			topic.forumId = (String) t.get("forum_id");
			topic.forumTitle = (String) t.get("forum_title");
			topic.title = (String) t.get("title");
			topic.sticky = Boolean.TRUE.equals(t.get("sticky"));
			topic.announcement = Boolean.TRUE.equals(t.get("announcement"));
			topic.closed = Boolean.TRUE.equals(t.get("closed"));
			topic.unread = Boolean.TRUE.equals(t.get("unread"));
			topic.subscribed = Boolean.TRUE.equals(t.get("subscribed"));
			// replies, views and likes are unboxed, so each must be present as an Integer, or the
			// unboxing throws.
			topic.replyCount = (Integer) t.get("replies");
			topic.viewCount = (Integer) t.get("views");
			topic.likeCount = (Integer) t.get("likes");
			topic.authorName = (String) t.get("author");
			topic.authorUserId = (String) t.get("author_id");
			topic.avatarUrl = (String) t.get("avatar_url");
			topic.createdDate = (Date) t.get("created");
			topic.lastPostDate = (Date) t.get("last_post");
			topic.lastPostAuthor = (String) t.get("last_author");
			topic.lastPostAuthorId = (String) t.get("last_author_id");
			topic.shortContent = (String) t.get("excerpt");
			list.add(topic);
		}
		return list;
	}
}
