package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * A Forum module's account on its forum: the forum's address and settings, the signed-in session and the forums.
 */
public class ForumModule {
	public long moduleId;
	public String url;
	public String token;
	public Map<String, Object> settings;
	public Map<String, Object> session;
	public List<ForumInfo> forums;
	public List<ForumInfo> subscribedForums;

	public boolean isLoggedIn() {
		return session != null;
	}

	// read topics are drawn in the footer colour only where the forum keeps read marks
	public boolean isFooterEnabled() {
		return settings != null && Boolean.TRUE.equals(settings.get("read_marks"));
	}

	public boolean canSearch() {
		return settings != null && Boolean.TRUE.equals(settings.get("guest_search"));
	}
}
