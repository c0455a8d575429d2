package com.appyet.activity.forum;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import app.core.service.ForumService.ActionResult;
import app.feed.util.AsyncTaskBase;
import app.util.ErrorLogger;

/**
 * A forum form: its button sends the fields to the forum in the background. Once the forum takes them the screen
 * closes with RESULT_FIRST_USER; else it shows the forum's message, or the standard one.
 */
public abstract class ForumFormActivity extends AppCompatActivity {

	public class SendTask extends AsyncTaskBase<Void, Void, ActionResult> {
		public String[] fields;

		public SendTask(String[] fields) {
			this.fields = fields;
		}

		@Override
		public ActionResult doInBackground(Void... params) {
			try {
				return send(fields);
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ActionResult result) {
			if (result != null && result.success) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
			else {
				Toast.makeText(ForumFormActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}

	public ApplicationContext appContext;
	public long moduleId;

	/**
	 * Sends the fields' texts, in the order of the ids given to setForm; runs in the background.
	 */
	public abstract ActionResult send(String[] fields) throws Exception;

	public void setForm(int layoutResId, final int... fieldIds) {
		setContentView(layoutResId);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		findViewById(R.id.send).setOnClickListener(v -> {
			String[] fields = new String[fieldIds.length];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = ((EditText) findViewById(fieldIds[i])).getText().toString();
			}
			new SendTask(fields).execute();
		});
	}
}
