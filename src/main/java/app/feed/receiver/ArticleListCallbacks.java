package app.feed.receiver;

import android.content.Intent;

/**
 * What an article list does when the app broadcasts a change of its downloads or feeds.
 */
public interface ArticleListCallbacks {
	void onDownloadReceived(Intent intent);
}
