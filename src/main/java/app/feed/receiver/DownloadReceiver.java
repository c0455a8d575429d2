package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's download broadcasts to an article list.
 */
public class DownloadReceiver extends BroadcastReceiver {

	public final ArticleListCallbacks callbacks;

	public DownloadReceiver(ArticleListCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		callbacks.onDownloadReceived(intent);
	}
}
