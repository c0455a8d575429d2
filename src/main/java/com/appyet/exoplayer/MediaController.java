package com.appyet.exoplayer;

import android.view.View;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * The app's media controls: an item's download (its request id is the feed item id) and the player bar.
 */
public class MediaController {

	public static final int STOP_REASON_PAUSED = 1;
	/**
	 * The player bar of the main screen, set by the screen that shows it.
	 */
	public View playerBar;

	public void removeDownload(FeedItem item) {
		manager().removeDownload(item.getFeedItemId().toString());
	}

	public void pauseDownload(FeedItem item) {
		manager().setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
	}

	public void resumeDownload(FeedItem item) {
		manager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
	}

	public void hidePlayer() {
		if (playerBar != null) {
			playerBar.setVisibility(View.GONE);
		}
	}

	public void showPlayer() {
		if (playerBar != null) {
			playerBar.setVisibility(View.VISIBLE);
		}
	}

	private DownloadManager manager() {
		return ExoDownLoadManger.getSingle().downloadManager;
	}
}
