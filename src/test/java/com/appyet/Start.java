package com.appyet;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.forumserver.ForumServer;
import app.newssite.NewsSite;

/**
 * Starts the app as its users do: serves the sample feeds on localhost:8090, runs the forum stand-in on
 * localhost:8091, launches MainActivity under Robolectric, lets it sync and load, and prints what the screen shows.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		NewsSite site = new NewsSite(new File("stubs/feeds"), 8090);
		ForumServer forum = new ForumServer(ForumServer.SEED);
		forum.start(8091);
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		site.stop();
		forum.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppTestBase.waitIdle();
			StringBuilder screen = new StringBuilder();
			AppTestBase.print(activity.getWindow().getDecorView(), screen);
			System.out.println(screen);
		}
	}
}
