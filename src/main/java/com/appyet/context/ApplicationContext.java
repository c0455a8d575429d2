package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.analytics.Analytics;
import app.core.data.forum.ForumSession;
import app.core.service.AccountService;
import app.core.service.ForumService;

/**
 * The application: creates and holds every service the screens reach.
 */
public class ApplicationContext extends Application {

	public Analytics analytics;

	// forum
	public ForumService forumService;
	public AccountService accountService;
	public ForumSession forumSession;

	@Override
	public void onCreate() {
		super.onCreate();
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
				.experiment().setNativeCodeDisabled(true).build();
		Fresco.initialize(this, config, null, false);
		analytics = new Analytics();

		// forum
		accountService = new AccountService(this);
		forumService = new ForumService(this);
		forumSession = new ForumSession();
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
