package app.core.data.forum;

/**
 * A row of a topic list: a forum or a topic.
 */
public class ForumItem extends TopicInfo {
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
	public String forumIconUrl;
	public boolean forumSubscribed;
}
