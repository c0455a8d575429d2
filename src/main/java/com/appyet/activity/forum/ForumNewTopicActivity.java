package com.appyet.activity.forum;

import android.os.Bundle;

import com.latest.malayalam.news.R;

import app.core.service.ForumService.ActionResult;

/**
 * Posts a new topic, its subject and body, to the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm(R.layout.forum_post, R.id.subject, R.id.body);
	}

	@Override
	public ActionResult send(String[] fields) {
		return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), fields[0], fields[1]);
	}
}
