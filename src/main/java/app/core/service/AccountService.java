/*
 * Stores and reads each Forum module's user name and password in the private "forum_accounts"
 * preferences, keyed by module id.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * The sign-in stored for each Forum module, kept in the app's preferences.
 */
public class AccountService {
	public SharedPreferences preferences;

	public AccountService(Context context) {
		preferences = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
	}

	public String getUsername(ForumModule module) {
		// Keys join the module id and a suffix, so module 7's name sits under "7.username"; the
		// result is null when nothing was stored.
		return preferences.getString(module.moduleId + ".username", null);
	}

	public String getPassword(ForumModule module) {
		return preferences.getString(module.moduleId + ".password", null);
	}

	public void setAccount(ForumModule module, String userName, String password) {
		preferences.edit().putString(module.moduleId + ".username", userName).putString(module.moduleId + ".password", password).apply();
	}
}
