/*
 * Acts as a container for one forum module's browse screen, hosted in child fragments.
 * onCreateView reads ModuleId, and onActivityCreated posts a transaction that places a retained
 * ForumBrowseFragment in the browse frame, unless a fragment with that tag is already there. A
 * back-stack listener switches the topic list's options menu on or off depending on whether the
 * topic frame is in use. onResume installs a login helper on the main activity.
 */
package app.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import app.auth.ForumLoginHelper;
import app.util.ErrorLogger;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.latest.malayalam.news.R;

public class ForumRootFragment extends Fragment {

    public ApplicationContext appContext;
    public long moduleId;

    public ForumRootFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with zero delay runs the transaction on a later message loop pass, and the
            // isAdded check skips it if the fragment has detached by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Check if the fragment is attached
                    if (!isAdded()) {
                        return;
                    }

                    // The tag lookup stops a rebuilt view from stacking a second browse fragment
                    // on top of the first.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
                    {
                        // Create fragment
                        Fragment rootFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        rootFragment.setArguments(args);
                        // Retaining the child keeps it across a configuration change, which the
                        // tag check above then finds.
                        rootFragment.setRetainInstance(true);

                        // Replace the current list fragment
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, rootFragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit(); // Commit the transaction
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // While a list shows in the topic frame, the topic list under it adds no options menu; it gets it back when that
        // list goes. Its onResume sets the menu visible again, so this switches whether it has a menu at all.
        final FragmentManager manager = getChildFragmentManager();
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Fragment under = manager.findFragmentById(R.id.forum_browse_root_frame);
                if (under instanceof ForumTopicFragment) {
                    under.setHasOptionsMenu(manager.findFragmentById(R.id.forum_topic_root_frame) == null);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read in onCreateView, which runs before onActivityCreated, so the posted runnable sees
        // the module id.
        moduleId = getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.forum_browse_root, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // A new helper is installed on each resume, so the helper on the activity always
            // refers to the fragment that resumed last.
            activity.setLoginHelper(new ForumLoginHelper(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
