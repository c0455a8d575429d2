package app.ads;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt here: an ad slot in a list gets an empty view, and user
 * actions (which would pace full-screen ads) show nothing.
 */
public class AdHelper {

	public View getAdView(ViewGroup parent) {
		return new View(parent.getContext());
	}

	public void onUserAction() {
	}
}
