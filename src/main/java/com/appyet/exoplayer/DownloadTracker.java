package com.appyet.exoplayer;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import app.util.ErrorLogger;

/**
 * Keeps the state of every download by its media address, and tells the app when one changes.
 */
public class DownloadTracker implements DownloadManager.Listener {

	public final ApplicationContext app;
	public final DownloadManager downloadManager;
	public final HashMap<Uri, Download> downloads = new HashMap<>();

	public DownloadTracker(ApplicationContext app, DownloadManager downloadManager) {
		this.app = app;
		this.downloadManager = downloadManager;
		downloadManager.addListener(this);
		try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
			while (cursor.moveToNext()) {
				downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public Download getDownload(String url) {
		return downloads.get(Uri.parse(url));
	}

	public Map<Uri, Download> getDownloads() {
		return downloads;
	}

	/**
	 * Downloads a media file under the given id (the feed item's), with its title as the request's data. The
	 * fragment manager and renderers factory would serve a track choice for adaptive streams; feed enclosures
	 * are single files.
	 */
	public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
						 RenderersFactory renderersFactory) {
		downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build());
	}

	@Override
	public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
		downloads.put(download.request.uri, download);
		app.sendBroadcast(new Intent(app.downloadAction).setPackage(app.getPackageName()));
	}

	@Override
	public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
		downloads.remove(download.request.uri);
		app.sendBroadcast(new Intent(app.downloadAction).setPackage(app.getPackageName()));
	}
}
