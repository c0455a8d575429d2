package app.core.data.forum;

import app.model.forum.ConversationItem;

/**
 * What the forum screens last selected, for the screen they open.
 */
public class ForumSession {
	public ConversationItem selectedConversation;
	public ForumItem item;
}
