package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that pages article lists in tabs; the list keeps the title and bottom sheet to it.
 */
public class TabPagerFragment extends Fragment {
}
