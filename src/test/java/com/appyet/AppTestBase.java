package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.latest.malayalam.news.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import app.feed.list.FeedArticleListFragment;
import app.newssite.NewsSite;

/**
 * Starts the app as its users do, with a copy of the sample feeds served on a free port, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	public NewsSite site;
	public File feeds;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	/**
	 * Serves the feeds, points the app at them and starts MainActivity: from the launcher, or with a VIEW of the
	 * served path given. The first sync and load are done when it returns.
	 */
	public void start(String viewPath) throws Exception {
		feeds = Files.createTempDirectory("feeds").toFile();
		site = new NewsSite(feeds, 0);
		String address = "http://localhost:" + site.getPort();
		for (File file : new File("stubs/feeds").listFiles()) {
			Files.write(new File(feeds, file.getName()).toPath(), Files.readAllBytes(file.toPath()));
			edit(file.getName(), "http://localhost:8090", address);
		}
		app.dataSource.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, ?, ?)", new Object[]{"http://localhost:8090", address});
		Intent intent = viewPath == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(address + viewPath));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		waitIdle();
	}

	public void edit(String name, String text, String replacement) throws Exception {
		Path path = new File(feeds, name).toPath();
		Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).replace(text, replacement)
				.getBytes(StandardCharsets.ISO_8859_1));
	}

	@After
	public void stopSite() {
		site.stop();
		for (File file : feeds.listFiles()) {
			file.delete();
		}
		feeds.delete();
	}

	/**
	 * Runs the background tasks and what they post to the screen until all is quiet.
	 */
	public static void waitIdle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// a task handed to a pool thread that has not started it yet shows only as the serial executor's active one
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	public FeedArticleListFragment list() {
		return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
	}

	public RecyclerView recycler() {
		return activity.findViewById(R.id.feeditem_recycler);
	}

	public List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; recycler().isShown() && i < recycler().getChildCount(); i++) {
			TextView title = recycler().getChildAt(i).findViewById(R.id.feeditem_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/**
	 * The titles of the list, on screen or not.
	 */
	public List<String> items() {
		List<String> titles = new ArrayList<>();
		for (FeedItem item : list().adapter.getItems()) {
			if (item != null) {
				titles.add(item.getTitle());
			}
		}
		return titles;
	}

	/**
	 * A view of the row on screen with the title.
	 */
	public TextView view(String title, int id) {
		return row(title).findViewById(id);
	}

	/**
	 * The row on screen with the title.
	 */
	public View row(String title) {
		for (int i = 0; i < recycler().getChildCount(); i++) {
			if (find(recycler().getChildAt(i), title) != null) {
				return recycler().getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	public boolean emptyShown() {
		return activity.findViewById(R.id.empty).isShown();
	}

	public List<String> drawerEntries() {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < drawer.getCount(); i++) {
			entries.add(drawer.getItemAtPosition(i).toString());
		}
		return entries;
	}

	/**
	 * Opens the drawer and picks the entry that starts with the text.
	 */
	public void drawer(String entry) throws InterruptedException {
		activity.openDrawer();
		for (int i = 0; i < drawerEntries().size(); i++) {
			if (drawerEntries().get(i).startsWith(entry)) {
				((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, i, i);
				waitIdle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + entry);
	}

	/**
	 * Picks an item of the options menu, as a tap on it does.
	 */
	public void menu(int id) throws InterruptedException {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(id, 0);
		waitIdle();
	}

	/**
	 * Long-presses a row and taps the entry of its menu sheet.
	 */
	public void sheet(String title, String entry) throws InterruptedException {
		row(title).performLongClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
	}

	/**
	 * Taps the entry of the list dialog shown.
	 */
	public void choose(String entry) throws InterruptedException {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals(entry)) {
				list.performItemClick(null, i, i);
				waitIdle();
				return;
			}
		}
		throw new AssertionError("no dialog entry " + entry);
	}

	/**
	 * Taps the button of the dialog shown.
	 */
	public void dialogButton(String text) throws InterruptedException {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/**
	 * Taps the view that shows the text, in the tree given.
	 */
	public void click(View root, String text) throws InterruptedException {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text);
		}
		view.performClick();
		waitIdle();
	}

	public static View find(View view, String text) {
		return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	public static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The texts on screen: the title bar and each row of a list on a line.
	 */
	public static void print(View view, StringBuilder out) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).length() > 0) {
				out.append(((TextView) view).getText()).append("  ");
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
			if ((view instanceof Toolbar || view.getParent() instanceof RecyclerView) && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
				out.append('\n');
			}
		}
	}
}
