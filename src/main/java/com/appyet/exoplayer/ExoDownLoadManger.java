package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

import app.util.ErrorLogger;

/**
 * The app's media downloads: ExoPlayer's download manager, keeping the files in a cache in the app's folder.
 */
public class ExoDownLoadManger {

	public static ExoDownLoadManger single;
	public final StandaloneDatabaseProvider databaseProvider;
	public final SimpleCache cache;
	public final DownloadManager downloadManager;
	public final DownloadTracker downloadTracker;

	public ExoDownLoadManger(ApplicationContext app) {
		databaseProvider = new StandaloneDatabaseProvider(app);
		cache = new SimpleCache(new File(app.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
		// Downloads run on the manager's own threads, so the executor can run each part in place.
		downloadManager = new DownloadManager(app, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
		// A new manager holds its downloads until told to run them (a download service would do so).
		downloadManager.resumeDownloads();
		downloadTracker = new DownloadTracker(app, downloadManager);
	}

	/**
	 * Opens the downloads when the app starts; an earlier instance of the app (a test's) is released first.
	 */
	public static void init(ApplicationContext app) {
		if (single != null) {
			try {
				single.downloadManager.release();
				single.cache.release();
				single.databaseProvider.close();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		single = new ExoDownLoadManger(app);
	}

	public static ExoDownLoadManger getSingle() {
		return single;
	}

	public DownloadTracker getExoDownloadTracker() {
		return downloadTracker;
	}
}
