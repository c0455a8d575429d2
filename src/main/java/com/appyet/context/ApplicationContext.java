/*
 * Sets up, once at process start, the image pipeline, analytics, the metadata read from the
 * bundled metadata.json, the reader's settings, theme, database, feed cache, sync manager, player
 * and downloads, then the forum services; screens reach all of them through the public fields.
 * Metadata is loaded before the objects that read it later: Preferences, ThemeManager, DataSource
 * and FeedCache all go through app.metadata. A failed parse is only logged and leaves metadata
 * null.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataSource;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaController;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

import app.analytics.Analytics;
import app.core.data.forum.ForumSession;
import app.core.service.AccountService;
import app.core.service.ForumService;
import app.feed.sync.SyncManager;
import app.util.ErrorLogger;

/**
 * The application: creates and holds every service the screens reach.
 */
public class ApplicationContext extends Application {

	public Analytics analytics;

	// forum
	public ForumService forumService;
	public AccountService accountService;
	public ForumSession forumSession;

	// feed data, metadata and sync
	public Metadata metadata;
	public Preferences preferences;
	public ThemeManager themeManager;
	public DataSource dataSource;
	public FeedCache feedCache;
	public SyncManager syncManager;
	public String downloadAction;

	// article list and media: currentPlayState is the player's state of the item playing
	public MediaController mediaController;
	public RecyclerView.RecycledViewPool recycledViewPool;
	public boolean adFree = false;
	public Long currentFeedItemId;
	public int currentPlayState;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco keeps image memory in Java buffers and uses the Java transcoder with native code
		// off, so image decoding runs without Fresco's native code.
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
				.experiment().setNativeCodeDisabled(true).build();
		Fresco.initialize(this, config, null, false);
		analytics = new Analytics();

		// try-with-resources closes the asset reader whether or not the JSON parses.
		try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
			metadata = new Gson().fromJson(reader, Metadata.class);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		preferences = new Preferences(this);
		themeManager = new ThemeManager(this);
		dataSource = new DataSource(this);
		feedCache = new FeedCache(this);
		syncManager = new SyncManager(this);
		// The action of the broadcast DownloadTracker sends when a download changes or is removed;
		// the package-name prefix keeps it apart from other apps' actions.
		downloadAction = getPackageName() + ".SYNC_DONE";
		mediaController = new MediaController();
		recycledViewPool = new RecyclerView.RecycledViewPool();
		ExoDownLoadManger.init(this);

		// forum
		accountService = new AccountService(this);
		forumService = new ForumService(this);
		forumSession = new ForumSession();
	}

	public void clearMemoryCache() {
		Fresco.getImagePipeline().clearMemoryCaches();
	}

	public int getActiveSyncCount() {
		return syncManager.activeSyncCount;
	}

	/**
	 * The screens start activities from this context, which is no activity: the new activity needs a task.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
