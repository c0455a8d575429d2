package app.feed.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import app.feed.util.AsyncTaskBase;
import app.util.ErrorLogger;

/**
 * Downloads the feeds and stores their new items; each sync that ends broadcasts app.downloadAction.
 */
public class SyncManager {

	private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

	private final ApplicationContext app;
	public int activeSyncCount;

	public SyncManager(ApplicationContext app) {
		this.app = app;
	}

	/**
	 * force: download even what the server last said was unchanged.
	 */
	public void syncAll(boolean force) {
		new SyncTask(null, force).execute();
	}

	public void refreshModule(Long moduleId, boolean force) {
		new SyncTask(moduleId, force).execute();
	}

	/**
	 * The list's derived fields: the thumbnail is an image enclosure, else the first image of the text, else the
	 * feed's image.
	 */
	public void prepareFeedItem(Feed feed, FeedItem item) {
		Matcher m = IMAGE.matcher(item.getDescription() != null ? item.getDescription() : "");
		if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
			item.setThumbnail(item.getEnclosureLink());
		} else if (m.find()) {
			item.setThumbnail(m.group(1));
		} else {
			item.setThumbnail(feed.getImageLink());
		}
	}

	/**
	 * Prefetches the thumbnails to Fresco's disk cache, or decoded into its memory cache.
	 */
	public void preloadFeedItems(List<FeedItem> items, boolean toMemory) {
		ImagePipeline pipeline = Fresco.getImagePipeline();
		for (FeedItem item : items) {
			if (item != null && item.getThumbnail() != null) {
				ImageRequest request = ImageRequest.fromUri(item.getThumbnail());
				if (toMemory) {
					pipeline.prefetchToBitmapCache(request, null);
				} else {
					pipeline.prefetchToDiskCache(request, null);
				}
			}
		}
	}

	private void syncFeed(Feed feed, boolean force) {
		if (force) {
			feed.setLastModified(null);
		}
		ParseResult result = new RssParser(app).parse(feed);
		if (result.getStatus() == ParseResult.Status.Failed) {
			result = new AtomParser(app).parse(feed);
		}
		if (result.getStatus() == ParseResult.Status.Failed) {
			result = new RdfParser(app).parse(feed);
		}
		if (result.getStatus() == ParseResult.Status.Success) {
			for (FeedItem item : feed.getFeedItems()) {
				prepareFeedItem(feed, item);
			}
			app.dataSource.insertFeedItems(feed, feed.getFeedItems());
			app.dataSource.updateFeed(feed);
		}
	}

	/**
	 * Syncs one module's feeds, or all feeds when moduleId is null.
	 */
	public class SyncTask extends AsyncTaskBase<Void, Void, Void> {

		private final Long moduleId;
		private final boolean force;

		public SyncTask(Long moduleId, boolean force) {
			this.moduleId = moduleId;
			this.force = force;
		}

		@Override
		public void onPreExecute() {
			activeSyncCount++;
		}

		@Override
		public Void doInBackground(Void... params) {
			for (Feed feed : app.dataSource.getFeeds()) {
				try {
					if (moduleId == null || moduleId.equals(feed.getModuleId())) {
						syncFeed(feed, force);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			activeSyncCount--;
			app.sendBroadcast(new Intent(app.downloadAction).setPackage(app.getPackageName()));
		}
	}
}
