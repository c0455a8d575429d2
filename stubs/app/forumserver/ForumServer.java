/*
 * Answers XML-RPC calls on the loopback address from seed data read once with Gson and held in
 * memory, so topics, conversations and subscriptions added through calls are lost when the process
 * ends. Each request's parameters go to call one request at a time, under the instance's lock.
 * call looks up its first parameter in sessions, so the token that user.signIn returned marks the
 * caller, and the methods that need a caller throw a 401 fault through signedIn. Topic lists go
 * through topics, which filters them, sorts by latest post time, takes one page and turns each
 * topic into a map.
 */
package app.forumserver;

import com.google.gson.GsonBuilder;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the forum's server, which can't be had: a small XML-RPC forum on localhost (Apache XML-RPC's WebServer)
 * answering the calls of app.core.service.ForumService, computed from the seed data in forum-seed.json (kept in
 * memory; new topics, conversations and subscriptions last until it stops). A signed-in call carries the token that
 * user.signIn returned as its first argument.
 */
public class ForumServer {
	public static final String SEED = "stubs/app/forumserver/forum-seed.json";

	public static class Post {
		public String author, body;
		public Date time;
	}

	public static class User {
		public String id, name, password, avatar = "";
		public List<String> subscribedTopics = new ArrayList<>(), subscribedForums = new ArrayList<>(), readTopics = new ArrayList<>();
	}

	public static class Forum {
		public String id, parent, title;
	}

	public static class Topic {
		public String id, forum, title;
		public boolean sticky, announcement, closed;
		public int views, likes;
		public List<Post> posts = new ArrayList<>();
	}

	public static class Conversation {
		public String id, title;
		public List<String> users = new ArrayList<>();
		public List<Post> messages = new ArrayList<>();
	}

	public static class Seed {
		public Map<String, Object> settings;
		public List<User> users;
		public List<Forum> forums;
		public List<Topic> topics;
		public List<Conversation> conversations;
	}

	public Seed data;
	public final Map<String, User> sessions = new HashMap<>();
	public WebServer webServer;

	public ForumServer(String seedFile) throws IOException {
		try (Reader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
			data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(reader, Seed.class);
		}
	}

	/**
	 * Listens on localhost at the port (0: any free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		webServer.getXmlRpcServer().setHandlerMapping(method -> request -> {
			Object[] params = new Object[request.getParameterCount()];
			for (int i = 0; i < params.length; i++) {
				params[i] = request.getParameter(i);
			}
			synchronized (this) {
				return call(method, params);
			}
		});
		webServer.start();
		return webServer.getPort();
	}

	public void stop() {
		webServer.shutdown();
	}

	public Object call(String method, Object[] p) throws XmlRpcException {
		User me = sessions.get(p.length > 0 ? p[0] : null);
		switch (method) {
			case "forum.config":
				return data.settings;
			case "forums.list":
				return forums(me, f -> true);
			case "forums.subscribed":
				return forums(signedIn(me), f -> me.subscribedForums.contains(f.id));
			case "user.signIn":
				for (User user : data.users) {
					if (user.name.equals(p[0]) && user.password.equals(p[1])) {
						String token = UUID.randomUUID().toString();
						sessions.put(token, user);
						Map<String, Object> session = session(user);
						session.put("token", token);
						return session;
					}
				}
				throw new XmlRpcException(2, "Wrong user name or password");
			case "user.session":
				return session(signedIn(me));
			case "topics.list":
				return topics(me, t -> t.forum.equals(p[1]) && p[2].equals(t.announcement ? "ANN" : t.sticky ? "TOP" : ""), p[3], p[4]);
			case "topics.subscribed":
				return topics(signedIn(me), t -> me.subscribedTopics.contains(t.id), p[1], p[2]);
			case "topics.participated": {
				User user = user(p[1], p[2], signedIn(me));
				return topics(me, t -> t.posts.stream().anyMatch(post -> post.author.equals(user.id)), p[3], p[4]);
			}
			case "topics.unread":
				return topics(signedIn(me), t -> !me.readTopics.contains(t.id), p[1], p[2]);
			case "topics.timeline":
				return topics(signedIn(me), t -> !t.announcement, p[1], p[2]);
			case "topics.startedBy": {
				User user = user(p[1], p[2], me);
				return topics(me, t -> t.posts.get(0).author.equals(user.id), 0, 50);
			}
			case "topics.repliedBy": {
				User user = user(p[1], p[2], me);
				return topics(me, t -> t.posts.stream().skip(1).anyMatch(post -> post.author.equals(user.id)), 0, 50);
			}
			case "topics.search": {
				if (!Boolean.TRUE.equals(data.settings.get("guest_search"))) {
					signedIn(me);
				}
				String query = ((String) p[1]).toLowerCase();
				return topics(me, t -> (t.title + " " + t.posts.get(0).body).toLowerCase().contains(query), p[2], p[3]);
			}
			case "topics.subscribe":
				topic(p[1]);
				if (!signedIn(me).subscribedTopics.contains(p[1])) {
					me.subscribedTopics.add((String) p[1]);
				}
				return true;
			case "topics.unsubscribe":
				topic(p[1]);
				return signedIn(me).subscribedTopics.remove(p[1]);
			case "topics.create": {
				signedIn(me);
				if (data.forums.stream().noneMatch(f -> f.id.equals(p[1]))) {
					throw new XmlRpcException(4, "No such forum");
				}
				Topic topic = new Topic();
				topic.id = String.valueOf(data.topics.size() + 1000);
				topic.forum = (String) p[1];
				topic.title = (String) p[2];
				topic.posts.add(post(me, (String) p[3]));
				data.topics.add(topic);
				me.readTopics.add(topic.id);
				return topic.id;
			}
			case "conversations.list": {
				signedIn(me);
				List<Conversation> list = new ArrayList<>();
				for (Conversation c : data.conversations) {
					if (c.users.contains(me.id)) {
						list.add(c);
					}
				}
				list.sort(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).time).reversed());
				List<Object> page = new ArrayList<>();
				for (Conversation c : page(list, p[1], p[2])) {
					Map<String, Object> users = new HashMap<>();
					for (String id : c.users) {
						User user = user("", id, null);
						Map<String, Object> u = new HashMap<>();
						u.put("icon_url", user.avatar);
						u.put("username", user.name.getBytes(StandardCharsets.UTF_8));
						users.put(id, u);
					}
					Post first = c.messages.get(0);
					page.add(Map.of("id", c.id, "title", c.title, "author", first.author, "date", c.messages.get(c.messages.size() - 1).time, "users", users));
				}
				return page;
			}
			case "conversations.create": {
				signedIn(me);
				User to = data.users.stream().filter(u -> u.name.equals(p[1])).findFirst().orElseThrow(() -> new XmlRpcException(3, "No such user"));
				Conversation c = new Conversation();
				c.id = String.valueOf(data.conversations.size() + 1);
				c.title = (String) p[2];
				c.users.add(me.id);
				c.users.add(to.id);
				c.messages.add(post(me, (String) p[3]));
				data.conversations.add(c);
				return c.id;
			}
			default:
				throw new XmlRpcException(1, "No such method: " + method);
		}
	}

	public User signedIn(User user) throws XmlRpcException {
		if (user == null) {
			throw new XmlRpcException(401, "Sign in required");
		}
		return user;
	}

	// the user named, or with the id, or else the fallback
	public User user(Object name, Object id, User fallback) throws XmlRpcException {
		for (User user : data.users) {
			if (user.name.equals(name) || user.id.equals(id)) {
				return user;
			}
		}
		if (fallback == null) {
			throw new XmlRpcException(3, "No such user");
		}
		return fallback;
	}

	public Topic topic(Object id) throws XmlRpcException {
		return data.topics.stream().filter(t -> t.id.equals(id)).findFirst().orElseThrow(() -> new XmlRpcException(5, "No such topic"));
	}

	public Post post(User user, String body) {
		Post post = new Post();
		post.author = user.id;
		post.body = body;
		post.time = new Date();
		return post;
	}

	public Map<String, Object> session(User user) {
		Map<String, Object> session = new HashMap<>();
		session.put("user_id", user.id);
		session.put("username", user.name);
		return session;
	}

	public static <T> List<T> page(List<T> list, Object page, Object size) {
		int from = Math.min((Integer) page * (Integer) size, list.size());
		return list.subList(from, Math.min(from + (Integer) size, list.size()));
	}

	public List<Object> forums(User me, Predicate<Forum> filter) {
		List<Object> list = new ArrayList<>();
		for (Forum f : data.forums) {
			if (filter.test(f)) {
				Map<String, Object> m = new HashMap<>();
				m.put("id", f.id);
				m.put("parent_id", f.parent);
				m.put("title", f.title);
				m.put("has_sub_forums", data.forums.stream().anyMatch(child -> child.parent.equals(f.id)));
				m.put("unread", me != null && data.topics.stream().anyMatch(t -> t.forum.equals(f.id) && !me.readTopics.contains(t.id)));
				m.put("subscribed", me != null && me.subscribedForums.contains(f.id));
				list.add(m);
			}
		}
		return list;
	}

	// the topics that pass, latest post first
	public List<Object> topics(User me, Predicate<Topic> filter, Object page, Object size) throws XmlRpcException {
		List<Topic> found = new ArrayList<>();
		for (Topic t : data.topics) {
			if (filter.test(t)) {
				found.add(t);
			}
		}
		found.sort(Comparator.comparing((Topic t) -> t.posts.get(t.posts.size() - 1).time).reversed());
		List<Object> list = new ArrayList<>();
		for (Topic t : page(found, page, size)) {
			Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
			User author = user("", first.author, null), lastAuthor = user("", last.author, null);
			Map<String, Object> m = new HashMap<>();
			m.put("id", t.id);
			m.put("forum_id", t.forum);
			m.put("forum_title", data.forums.stream().filter(f -> f.id.equals(t.forum)).findFirst().get().title);
			m.put("title", t.title);
			m.put("sticky", t.sticky);
			m.put("announcement", t.announcement);
			m.put("closed", t.closed);
			m.put("unread", me != null && !me.readTopics.contains(t.id));
			m.put("subscribed", me != null && me.subscribedTopics.contains(t.id));
			m.put("replies", t.posts.size() - 1);
			m.put("views", t.views);
			m.put("likes", t.likes);
			m.put("author", author.name);
			m.put("author_id", author.id);
			m.put("avatar_url", author.avatar);
			m.put("created", first.time);
			m.put("last_post", last.time);
			m.put("last_author", lastAuthor.name);
			m.put("last_author_id", lastAuthor.id);
			m.put("excerpt", first.body.length() > 100 ? first.body.substring(0, 100) : first.body);
			list.add(m);
		}
		return list;
	}
}
