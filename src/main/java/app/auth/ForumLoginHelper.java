/*
 * Adds the forum account entries to the main screen's options menu for one Forum module and acts
 * on them. While signed out, only Sign in shows, and it starts the sign-in screen with the module
 * id. Once signed in, the account group shows instead. Each of its entries opens the conversation
 * list, or a topic list in one display mode, in the root fragment's browse frame.
 */
package app.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumModule;
import app.forum.ui.ForumConversationFragment;
import app.forum.ui.ForumTopicFragment;

/**
 * The forum account entries of MainActivity's options menu while a forum module shows: Sign in while signed out;
 * once signed in, the account's topic lists and its conversations, shown in place of the forum list of the root fragment.
 */
public class ForumLoginHelper {

	public MainActivity activity;
	public Fragment rootFragment;
	public ApplicationContext appContext;
	public long moduleId;

	public ForumLoginHelper(MainActivity activity, Fragment rootFragment) {
		this.activity = activity;
		this.rootFragment = rootFragment;
		appContext = (ApplicationContext) activity.getApplicationContext();
		// The root fragment's arguments must hold the module id under "ModuleId"; a missing key
		// reads as 0.
		moduleId = rootFragment.getArguments().getLong("ModuleId");
	}

	public void onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.forum_account_menu, menu);
		// Signed in means the module has a session map, so the Sign in item and the account group
		// never show together.
		boolean loggedIn = appContext.forumService.getForumModule(moduleId).isLoggedIn();
		menu.findItem(R.id.menu_sign_in).setVisible(!loggedIn);
		menu.setGroupVisible(R.id.menu_account, loggedIn);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		DisplayMode mode;
		// Sign in and conversations return at once. Each topic entry only picks a mode and falls
		// out of the switch into one shared ForumTopicFragment. An id not handled here returns
		// false, so the activity can handle it.
		switch (item.getItemId()) {
			case R.id.menu_sign_in:
				Intent intent = new Intent(activity, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				activity.startActivity(intent);
				return true;
			case R.id.menu_conversations:
				show(new ForumConversationFragment(), null);
				return true;
			case R.id.menu_subscribed:
				mode = DisplayMode.Subscribed;
				break;
			case R.id.menu_participated:
				mode = DisplayMode.Participated;
				break;
			case R.id.menu_unread:
				mode = DisplayMode.Unread;
				break;
			case R.id.menu_timeline:
				mode = DisplayMode.Timeline;
				break;
			case R.id.menu_started_by:
				mode = DisplayMode.StartedBy;
				break;
			case R.id.menu_replied_by:
				mode = DisplayMode.RepliedBy;
				break;
			default:
				return false;
		}
		show(new ForumTopicFragment(), mode);
		return true;
	}

	// the list takes the forum list's place, where a forum's sub-forums open too, and the topics over it go; back returns to both
	public void show(Fragment fragment, DisplayMode mode) {
		ForumModule account = appContext.forumService.getForumModule(moduleId);
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putSerializable("ARG_DISPLAY_MODE", mode);
		args.putString("ARG_USER_NAME", appContext.accountService.getUsername(account));
		// The user id comes from the session map, so this needs a signed-in module; the menu
		// offers these entries only then. The user name is null when no sign-in was stored.
		args.putString("ARG_USER_ID", (String) account.session.get("user_id"));
		fragment.setArguments(args);
		// The root fragment's child manager holds both frames; the new fragment is tagged with its
		// simple class name.
		FragmentManager manager = rootFragment.getChildFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction()
				.replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName());
		Fragment topics = manager.findFragmentById(R.id.forum_topic_root_frame);
		if (topics != null) {
			transaction.remove(topics);
		}
		transaction.addToBackStack(null).commit();
	}
}
