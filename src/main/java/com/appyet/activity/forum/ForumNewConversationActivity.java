/*
 * Builds a three-field form on the shared post layout and, on send, passes recipient, subject and
 * body to the forum service for the module the intent named.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.latest.malayalam.news.R;

import app.core.service.ForumService.ActionResult;

/**
 * Starts a new conversation: recipient, subject and body.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of these ids fixes the indices send reads: 0 is the recipient, 1 the subject,
		// 2 the body.
		setForm(R.layout.forum_post, R.id.recipient, R.id.subject, R.id.body);
		findViewById(R.id.recipient).setVisibility(View.VISIBLE);
	}

	@Override
	public ActionResult send(String[] fields) {
		return appContext.forumService.newConversation(moduleId, fields[0], fields[1], fields[2]);
	}
}
