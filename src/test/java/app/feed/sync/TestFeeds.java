package app.feed.sync;

import com.appyet.context.ApplicationContext;

import java.io.File;
import java.io.IOException;

import app.newssite.NewsSite;

/**
 * Serves the sample feeds on a free port and points the database's feeds at it.
 */
public class TestFeeds {

	public static NewsSite serve(ApplicationContext app) throws IOException {
		NewsSite site = new NewsSite(new File("stubs/feeds"), 0);
		app.dataSource.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, ?, ?)",
				new Object[]{"localhost:8090", "localhost:" + site.getPort()});
		return site;
	}
}
