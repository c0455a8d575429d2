/*
 * Tests of the menu sheet that a long-press on an article opens: starring, read and played
 * toggles, delete with Undo, going to the article's channel, and downloading an episode through
 * pause, resume and removal. The download test runs its own HTTP server that trickles the media
 * until a latch opens, so the download stays in progress long enough to pause, and it polls the
 * download tracker until the expected state is reached.
 */
package com.appyet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.latest.malayalam.news.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class ItemMenuTest extends AppTestBase {

	@Test
	public void starReadPlayedAndDeleteWithUndo() throws Exception {
		start(null);
		drawer("Podcast");
		// sheet() long-presses the row and taps the entry by its text in the latest dialog.
		sheet("Episode 2: Harbour news", "Star / unstar");
		assertTrue(view("Episode 2: Harbour news", R.id.feeditem_star).isShown());
		int unread = view("Episode 2: Harbour news", R.id.feeditem_title).getCurrentTextColor();
		sheet("Episode 2: Harbour news", "Read / unread");
		// A read row's title takes the theme_light_footer colour, so the check compares with that
		// resource.
		assertEquals(app.getResources().getColor(R.color.theme_light_footer), view("Episode 2: Harbour news", R.id.feeditem_title).getCurrentTextColor());
		sheet("Episode 2: Harbour news", "Read / unread");
		// Toggling read twice must bring back the colour captured before the first toggle.
		assertEquals(unread, view("Episode 2: Harbour news", R.id.feeditem_title).getCurrentTextColor());
		sheet("Episode 3: Monsoon report", "Played / not played");
		assertEquals("Played", view("Episode 3: Monsoon report", R.id.feeditem_status).getText().toString());
		sheet("Episode 1: Welcome", "Delete");
		assertFalse(items().contains("Episode 1: Welcome"));
		// The deletion leaves an Undo control on the activity's window, found by its text in the
		// decor view.
		click(activity.getWindow().getDecorView(), "Undo");
		assertTrue(items().contains("Episode 1: Welcome"));
		drawer("Starred");
		// Only the episode starred above is in Starred; the deleted and restored episode was never
		// starred.
		assertEquals(Collections.singletonList("Episode 2: Harbour news"), items());
	}

	@Test
	public void goToChannelOpensTheModuleOfTheArticlesFeed() throws Exception {
		start(null);
		drawer("Mixed");
		// From Mixed, the entry opens News, the module of the article's feed, which lists an
		// article Mixed does not.
		sheet("Schools reopen", "Go to channel");
		assertEquals("News", activity.getSupportActionBar().getTitle());
		assertTrue(items().contains("New bridge opens"));
		// what changes in the channel shows in the list that Back returns to
		sheet("Schools reopen", "Star / unstar");
		sheet("Schools reopen", "Read / unread");
		// Back must return to Mixed, and the star and read state set inside the channel must show
		// there.
		activity.onBackPressed();
		waitIdle();
		assertEquals("Mixed", activity.getSupportActionBar().getTitle());
		assertTrue(view("Schools reopen", R.id.feeditem_star).isShown());
		assertEquals(app.getResources().getColor(R.color.theme_light_footer), view("Schools reopen", R.id.feeditem_title).getCurrentTextColor());
	}

	@Test
	public void downloadPauseResumeAndRemove() throws Exception {
		// the media trickles in until the test lets the rest through
		CountDownLatch rest = new CountDownLatch(1);
		// Port 0 takes any free port; the cached pool runs each request on its own thread, so a
		// response blocked on the latch does not hold up another request.
		HttpServer media = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		media.setExecutor(Executors.newCachedThreadPool());
		media.createContext("/", exchange -> {
			// The body is 200000 zero bytes, announced in full by the Content-Length header.
			byte[] body = new byte[200000];
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				int sent = 0;
				// Sends 100 bytes every 20 ms until half the body (100000 bytes, at most 1000
				// chunks) has gone or the latch opens, then blocks until the latch opens before
				// sending the rest.
				for (; rest.getCount() > 0 && sent < body.length / 2; sent += 100, Thread.sleep(20)) {
					out.write(body, sent, 100);
					out.flush();
				}
				rest.await();
				out.write(body, sent, body.length - sent);
			} catch (Exception ex) {
				// Any exception, such as a write to a connection the client has closed or an
				// interrupted wait, ends in closing the exchange.
				exchange.close();
			}
		});
		media.start();
		String url = "http://localhost:" + media.getAddress().getPort() + "/episode3.mp3";
		try {
			start(null);
			// The stored enclosure of the item with Guid episode-3 is pointed at the trickling
			// server after start has made the rows.
			app.dataSource.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ? WHERE Guid = ?", new Object[]{url, "episode-3"});
			// the device is online
			ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
			// The active network is given the VALIDATED capability and each registered callback is
			// told of it, so code that listens for connectivity sees the device online.
			NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
			shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
			shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
			for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
				callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), online);
			}
			String episode = "Episode 3: Monsoon report";
			drawer("Podcast");
			sheet(episode, "Download");
			waitForDownload(url, Download.STATE_DOWNLOADING);
			assertTrue(status().startsWith("Downloading"));
			sheet(episode, "Pause download");
			waitForDownload(url, Download.STATE_STOPPED);
			assertEquals("Download paused", status());
			sheet(episode, "Resume download");
			// The latch opens only after the resume, so the remaining bytes flow and the download
			// can complete.
			rest.countDown();
			waitForDownload(url, Download.STATE_COMPLETED);
			assertEquals("Downloaded", status());
			// the drawer's Downloads list shows the downloaded episode
			drawer("Downloads");
			assertEquals(Collections.singletonList(episode), items());
			sheet(episode, "Remove download");
			// -1 stands for no download at all for the address in the tracker.
			waitForDownload(url, -1);
			assertFalse(view(episode, R.id.feeditem_status).isShown());
		} finally {
			// Opening the latch here also frees any handler thread still waiting in await when an
			// assertion fails, and stop(0) closes the server without a grace period.
			rest.countDown();
			media.stop(0);
		}
	}

	/**
	 * Waits until the download of the address is in the state (-1: none), then lets the list show it.
	 */
	private void waitForDownload(String url, int state) throws InterruptedException {
		// At most 200 rounds, each a full waitIdle of at least three quiet passes, so a state that
		// never comes ends in the AssertionError below.
		for (int i = 0; i < 200; i++) {
			waitIdle();
			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url);
			if ((download == null ? -1 : download.state) == state) {
				// Once the state is reached, 1100 ms of main-looper time runs, so posts delayed up
				// to that long run before the row is read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
				return;
			}
		}
		throw new AssertionError("download never reached " + state);
	}

	private String status() {
		TextView status = view("Episode 3: Monsoon report", R.id.feeditem_status);
		// A hidden status reads as an empty string, so the startsWith and equals checks above
		// simply fail instead of reading stale text.
		return status.isShown() ? status.getText().toString() : "";
	}
}
