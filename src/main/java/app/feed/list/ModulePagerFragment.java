package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that pages a module's lists; a list inside it leaves the app-bar search field alone.
 */
public class ModulePagerFragment extends Fragment {
}
