/*
 * Shows a topic list fragment in search mode, titled with the query. The fragment gets the
 * intent's extras plus the display mode, and calls openForum back when a topic is picked, which
 * starts the page intent the forum service builds.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.core.common.enums.DisplayMode;
import app.forum.ui.ForumTopicFragment;

/**
 * The topics that match ARG_SEARCH_QUERY in the forum of ARG_MODULE_ID; opening one shows its web page.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		// Only on first creation: after a restore the fragment manager brings the fragment back
		// itself, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void openForum(Long moduleId, String selectedForumId, String selectedTopicId) {
		// The application context's startActivity adds FLAG_ACTIVITY_NEW_TASK, so starting from it
		// works here too.
		startActivity(((ApplicationContext) getApplicationContext()).forumService.topicPage(moduleId, selectedForumId, selectedTopicId));
	}
}
