/*
 * One topic as a list shows it: ForumService.topics fills it from a server map, and ForumItem
 * extends it to rows that may be forums. Flags left unfilled stay false, and counts stay 0.
 */
package app.core.data.forum;

import java.util.Date;

public class TopicInfo {
	public String forumId;
	public String forumTitle;
	public String topicId;
	public String title;
	public boolean sticky;
	public boolean announcement;
	public boolean closed;
	public boolean deleted;
	public boolean unread;
	public boolean subscribed;
	public boolean hasAttachment;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public String authorName;
	public String authorDisplayName;
	public String authorLogin;
	public String authorUserId;
	public String avatarUrl;
	public Date createdDate;
	public Date lastPostDate;
	public String shortContent;
	public String lastPostAuthor;
	public String lastPostAuthorId;
	public Date lastPostTime;
	public String lastPostUserId;
	public String lastPostAvatar;
}
