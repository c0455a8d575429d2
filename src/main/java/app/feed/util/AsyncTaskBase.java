package app.feed.util;

import android.os.AsyncTask;

/**
 * The base of the app's background tasks: the work runs in doInBackground, the results reach the screen in
 * onPostExecute on the main thread. The overrides are public.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecute(Result result) {
	}

	@Override
	public void onProgressUpdate(Progress... values) {
	}
}
