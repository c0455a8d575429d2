package app.model.forum;

import java.util.Date;
import java.util.Map;

public class ConversationItem {
	public String id;
	public String title;
	public String author;
	public Date date;
	// author id -> HashMap {"icon_url": String, "username": byte[]}
	public Map<String, Object> users;
}
