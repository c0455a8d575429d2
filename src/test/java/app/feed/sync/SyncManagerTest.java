/*
 * Drives SyncManager against a local NewsSite serving the stub feeds, after every Feed row's Link
 * is moved from port 8090 to the site's port. It checks that a sync stores new items from all
 * three formats newest first, keeps the feed's Last-Modified and broadcasts, and that later syncs
 * add no duplicates.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.newssite.NewsSite;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

	/**
	 * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each round so
	 * work posted there can run; fails if a sync is still active.
	 */
	private static void waitForSync(ApplicationContext app) throws InterruptedException {
		for (int i = 0; i < 200 && app.getActiveSyncCount() > 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, app.getActiveSyncCount());
	}

	@Test
	public void syncStoresNewItemsOnceAndBroadcasts() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		NewsSite site = new NewsSite(new File("stubs/feeds"), 0);
		app.dataSource.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, ?, ?)",
				new Object[]{"localhost:8090", "localhost:" + site.getPort()});
		try {
			app.syncManager.syncAll(true);
			// syncAll returns before its work is done, so one sync is counted as active right
			// after the call.
			assertEquals(1, app.getActiveSyncCount());
			waitForSync(app);
			List<FeedItem> items = app.dataSource.getFeedItems(100, 0);
			// Nine items: three from each of the three feed formats.
			assertEquals(9, items.size());
			// newest first across the three formats; thumbnails from the first image
			assertEquals("Market prices steady", items.get(0).getTitle());
			assertEquals("Episode 2: Harbour news", items.get(7).getTitle());
			assertEquals("http://localhost:8090/harbour.png", items.get(7).getThumbnail());
			assertEquals(app.downloadAction, shadowOf(app).getBroadcastIntents().get(0).getAction());
			// kept for the next conditional request
			assertNotNull(app.dataSource.getFeeds().get(0).getLastModified());

			app.syncManager.syncAll(true);
			waitForSync(app);
			app.syncManager.refreshModule(1L, false);
			waitForSync(app);
			assertEquals(9, app.dataSource.getFeedItems(100, 0).size());
			// Three broadcasts in all after three runs, while the stored item count stays at nine.
			assertEquals(3, shadowOf(app).getBroadcastIntents().size());
		} finally {
			site.stop();
		}
	}
}
