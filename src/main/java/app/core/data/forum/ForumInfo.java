/*
 * One forum of a forum list, as ForumService.forums reads it from the server.
 */
package app.core.data.forum;

public class ForumInfo {
	public String forumId;
	public String parentForumId;
	public String title;
	public String iconUrl;
	public boolean unread;
	public boolean subscribed;
	public boolean hasSubForums;
}
