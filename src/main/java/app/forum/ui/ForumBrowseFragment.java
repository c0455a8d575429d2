package app.forum.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.feed.util.AsyncTaskBase;
import app.util.ErrorLogger;

/**
 * Lists a forum module's forums below "ForumId" (without it, the top-level forums). A forum with sub-forums opens
 * another browse list, any other forum its topics; both are placed through the parent fragment's child manager, as
 * ForumTopicFragment.openForum does.
 */
public class ForumBrowseFragment extends ListFragment {

	public class ForumAdapter extends ArrayAdapter<ForumInfo> {
		public ForumAdapter(List<ForumInfo> forums) {
			super(appContext, 0, forums);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean dark = appContext.themeManager.isDarkTheme();
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(getItem(position).title);
			title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
			return convertView;
		}
	}

	public class LoadForumsTask extends AsyncTaskBase<Void, Void, List<ForumInfo>> {
		@Override
		public List<ForumInfo> doInBackground(Void... params) {
			try {
				ForumModule module = appContext.forumService.getForumModule(moduleId);
				if (module.settings == null) {
					appContext.forumService.loadForumModule(moduleId);
				}
				List<ForumInfo> forums = new ArrayList<>();
				for (ForumInfo forum : module.forums) {
					// a top-level forum's parent is no forum of the list
					if (forumId == null ? appContext.forumService.getForum(moduleId, forum.parentForumId) == null : forumId.equals(forum.parentForumId)) {
						forums.add(forum);
					}
				}
				return forums;
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(List<ForumInfo> forums) {
			if (!isAdded()) {
				return;
			}
			if (forums == null) {
				setEmptyText(getString(R.string.standard_error_message));
			}
			setListAdapter(new ForumAdapter(forums == null ? new ArrayList<ForumInfo>() : forums));
		}
	}

	public ApplicationContext appContext;
	public long moduleId;
	public String forumId;
	public LoadForumsTask loadTask;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		forumId = getArguments().getString("ForumId");
		getListView().setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
		// a retained fragment keeps its list and task when the view is rebuilt
		if (loadTask == null) {
			loadTask = new LoadForumsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		ForumInfo forum = (ForumInfo) listView.getItemAtPosition(position);
		Fragment newFragment;
		Bundle args = new Bundle();
		String tag;
		int container;
		if (forum.hasSubForums) {
			newFragment = new ForumBrowseFragment();
			args.putString("ForumId", forum.forumId);
			args.putLong("ModuleId", moduleId);
			tag = "ForumBrowseFragment";
			container = R.id.forum_browse_root_frame;
		}
		else {
			newFragment = new ForumTopicFragment();
			args.putString("ARG_FORUM_ID", forum.forumId);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			tag = "ForumTopicFragment";
			container = R.id.forum_topic_root_frame;
		}
		newFragment.setArguments(args);
		FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
		ft.replace(container, newFragment, tag);
		ft.addToBackStack(tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}
}
