package com.appyet.activity.forum;

import android.os.Bundle;

import com.latest.malayalam.news.R;

import app.core.service.ForumService.ActionResult;

/**
 * Signs the module's account in with a user name and password; the service keeps them for the module.
 */
public class ForumSignInActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm(R.layout.forum_sign_in, R.id.user_name, R.id.password);
	}

	@Override
	public ActionResult send(String[] fields) throws Exception {
		// the service signs in the forum it loaded last: this module's
		appContext.forumService.loadForumModule(moduleId);
		return appContext.forumService.signIn(fields[0], fields[1]);
	}
}
