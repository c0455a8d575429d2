package app.feed.widget;

/**
 * The main screen's navigation, handed to the fragment it shows: the home button and the back key.
 */
public interface NavigationCallbacks {
	void onHomeSelected();

	/**
	 * @return true when the fragment has handled the back key
	 */
	boolean onBackPressed();
}
