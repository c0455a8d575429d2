package app.model.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
	public List<ConversationItem> conversations = new ArrayList<>();
}
