/*
 * Shows a paged, themed list of forum conversations for one forum module and hands a tapped row to
 * the host activity. ConversationLoadTask asks forumService for page page + 1 in the background.
 * On success it bumps page, then either builds a ConversationAdapter or appends the rows to it,
 * and it drops the loading footer once a page comes back short. The scroll listener starts the
 * next task only when more pages may exist and the previous task has finished. Refresh, and a
 * matching result from the new-conversation screen, clear the adapter and set page back to -1 so
 * loading starts over from the first page.
 */
package app.forum.ui;

import android.app.Activity;
import android.graphics.Color;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.feed.util.AsyncTaskBase;
import app.core.helper.MenuIconTinter;
import app.core.service.ForumService;
import app.model.forum.ConversationItem;
import app.model.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.latest.malayalam.news.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Needs a host activity that implements OnConversationSelectedListener and a long argument
 * ARG_MODULE_ID; its state lives in public fields that several inner classes read and write.
 */
public class ForumConversationFragment extends Fragment
{

    /**
     * Fade-out listener for the progress bar; showProgressBar makes the bar visible again for the
     * next load.
     */
    public class ProgressHideListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Hiding the bar only when the fade ends lets the animation play before the bar is
            // taken out of the layout.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }
    }

    /**
     * Binds ConversationItem rows to card views; the card layout is picked by theme when the
     * adapter is built in ConversationLoadTask.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationItem>
    {

        public LayoutInflater inflater;

        public ApplicationContext appContext;
        public int layoutResId;
        public List<ConversationItem> items;

        public ConversationAdapter(Context context, int resource, List<ConversationItem> items, int cardResource)
        {
            // The resource passed to the superclass is never inflated, because getView below
            // inflates layoutResId instead.
            super(context, resource, items);
            appContext = (ApplicationContext) context.getApplicationContext();
            // The same list is handed to ArrayAdapter as its storage, so rows added later through
            // addAll also show up through items.get(position).
            this.items = items;
            this.layoutResId = cardResource;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                if (convertView == null)
                {
                    // The view is inflated with no parent, so the card's root layout parameters
                    // from XML are not applied against the list.
                    convertView = inflater.inflate(layoutResId, null, false);
                    ViewHolder holder = new ViewHolder();
                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.userIconView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                }

                // Recycled views reuse the holder stored at creation, which saves a findViewById
                // pass per row.
                ViewHolder holder = (ViewHolder) convertView.getTag();

                ConversationItem i = this.items.get(position);
                String userName = null;

                String userIconUrl = null;
                if (i.users != null)
                {
                    // users maps an author key to a per-user HashMap; a missing entry leaves both
                    // the icon URL and the display name null.
                    if (i.users.containsKey(i.author))
                    {
                        final String userIconkey = "icon_url";

                        HashMap userInfo = (HashMap) i.users.get(i.author);
                        if (userInfo.containsKey(userIconkey))
                        {
                            userIconUrl = (String) userInfo.get(userIconkey);
                        }

                        final String userNameKey = "username";
                        if (userInfo.containsKey(userNameKey))
                        {
                            // The user name arrives as raw bytes and is decoded with the platform
                            // default charset.
                            byte[] nameBuffer = (byte[]) userInfo.get(userNameKey);
                            userName = new String(nameBuffer);
                        }
                    }
                }

                if (userIconUrl != null && userIconUrl.length() > 0)
                {
                    Uri uri = Uri.parse(userIconUrl);
                    // Passing the old controller lets Fresco reuse it when a recycled row gets a
                    // new avatar URL.
                    com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.userIconView.getController())
                            .build();
                    holder.userIconView.setController(controller);
                } else
                {
                    // With no usable icon URL, a default avatar that matches the theme is shown.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        holder.userIconView.setImageResource(R.drawable.default_avatar_dark);
                    } else
                    {
                        holder.userIconView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Falls back to the raw author key when the users map supplied no name.
                holder.authorView.setText(userName != null ? userName : i.author);

                if (i.date != null)
                {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // A post from today shows only its time, and an older one shows only its date,
                    // both in the device's default time zone.
                    if (DateUtils.isSameDay(i.date, new Date()))
                    {
                        holder.timeView.setText(DateUtils.formatTime(appContext, i.date, TimeZone.getDefault()));
                    } else
                    {
                        holder.timeView.setText(DateUtils.formatDate(appContext, i.date, TimeZone.getDefault()));
                    }
                } else
                {
                    // A row with no date still shows its time view, but with empty text, so a
                    // recycled row does not keep another post's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colors are set again on each bind because a recycled view may have been bound
                // under the other theme.
                if (appContext.themeManager.isDarkTheme())
                {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else
                {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view; a later bind with a title makes it
                // visible again.
                if (i.title != null && i.title.length() > 0)
                {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(i.title);
                } else
                {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex)
            {
                // Any binding error is logged and the partly filled view is still returned.
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    /**
     * Loads one page per run; page, hasMore, adapter and footerView are shared with the scroll
     * listener and the refresh handlers.
     */
    public class ConversationLoadTask extends AsyncTaskBase<Void, Void, ForumService.TaskResult<ConversationPage>>
    {

        @Override
        public void onPreExecute()
        {
            // Hidden while loading so the empty message does not flash over the progress bar.
            emptyView.setVisibility(View.GONE);
            // A reload from the first page pages on again, under a new loading footer.
            if (page == -1 && listView.getFooterViewsCount() == 0)
            {
                hasMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            showProgressBar();
        }

        @Override
        public ForumService.TaskResult<ConversationPage> doInBackground(Void... params)
        {
            try
            {
                // page holds the last page that loaded, so starting from -1 the first request is
                // for page 0.
                int targetPage = page + 1;
                return appContext.forumService.getConversations(moduleId, targetPage, pageSize);
            } catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
            // A null result takes the failure branch in onPostExecute.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress)
        {

        }

        @Override
        public void onPostExecute(ForumService.TaskResult<ConversationPage> result)
        {
            // Check if the fragment is attached
            if (!isAdded())
            {
                return;
            }

            // On failure page stays the same, so the next scroll or refresh asks for the same page
            // again.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0)
            {
                // a later page that fails keeps the rows that show
                if (adapter == null || adapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // A message from the service is preferred, and the app's standard error text is
                // shown otherwise.
                String errorMessage;
                if (result != null && result.message != null && result.message.length() > 0)
                {
                    errorMessage = result.message;
                } else
                {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } else
            {
                // Only a successful load moves page forward.
                page++;

                // The first successful page decides the card layout by theme and becomes the
                // adapter's backing list.
                if (adapter == null)
                {
                    if (appContext.themeManager.isDarkTheme())
                    {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else
                    {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else
                {
                    // Later pages are appended; after a refresh cleared the adapter, this refills
                    // it from page 0.
                    adapter.addAll(result.data.conversations);

                    // Re-attaches the adapter if the list view has none set.
                    if (listView.getAdapter() == null)
                    {
                        listView.setAdapter(adapter);
                    }
                }

                // A short page ends paging; with pageSize 20, a page of 13 rows sets hasMore to
                // false and the footer goes.
                if (result.data.conversations.size() < pageSize)
                {
                    hasMore = false;
                }
                if (!hasMore)
                {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else
                {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // After loading page 0, the list is scrolled to its first row below the header.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;
                fadeOutProgress();
            }
            fadeOutProgress();
        }
    }

    /**
     * Caches the row's child views so they are looked up only once per inflated card.
     */
    public class ViewHolder
    {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView userIconView;
        public TextView contentView;
        public TextView timeView;
    }

    /**
     * Implemented by the host activity, which is checked in onAttach, and called from
     * openConversation.
     */
    public interface OnConversationSelectedListener
    {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Kept so that the scroll listener, refresh and onActivityCreated can tell whether a load is
     * still running.
     */
    public ConversationLoadTask loadTask;

    public ConversationAdapter adapter;
    public ApplicationContext appContext;
    public TextView emptyView;

    /**
     * Index of the last page that loaded; -1 means nothing has loaded yet, and it is reset to -1
     * before a full reload.
     */
    public int page = -1;
    /**
     * Used both as the request size and as the threshold for a short last page.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a new task.
     */
    public boolean loading = false;
    public ListView listView;
    public ForumModule module;
    public long moduleId;
    public OnConversationSelectedListener listener;
    /**
     * The loading row below the list; it is removed when paging ends and added again by
     * onPreExecute on a reload.
     */
    public View footerView;

    public ForumConversationFragment()
    {
    }

    /**
     * Resolves the theme's actionBarSize to pixels, returning -1 if it cannot be resolved.
     */
    public int getActionBarHeight()
    {
        final TypedValue value = new TypedValue();
        final int[] attributes = new int[]
                {
                        com.just.agentweb.R.attr.actionBarSize
                };
        final TypedArray array = getActivity().obtainStyledAttributes(value.data, attributes);
        final int height = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return height;
    }

    /**
     * Does nothing if the fragment has no view, and logs any error instead of throwing.
     */
    public final void fadeOutProgress()
    {
        try
        {
            if (getView() != null)
            {
                ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressHideListener(bar));
                bar.startAnimation(animation);
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hands the row at a list position to the session and then to the host listener.
     */
    public final void openConversation(int pos)
    {
        // Position is offset by the list header; the loading footer comes after the last item
        if (pos > adapter.getCount())
        {
            return;
        }
        // With 20 rows, the rows sit at positions 1 to 20, so tapping position 5 opens item 4, and
        // the footer at position 21 is turned away above.
        ConversationItem i = adapter.getItem(pos - 1);
        // The item is stored in the session before the listener runs, so the screen it opens can
        // read it.
        appContext.forumSession.selectedConversation = i;
        listener.onConversationSelected(moduleId, i.id);
    }

    /**
     * Throws, and then logs, if called while the fragment has no view.
     */
    public final void showProgressBar()
    {
        try
        {
            ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
            bar.setVisibility(View.VISIBLE);
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the list's header, footer and listeners, then either shows an earlier result again or
     * starts the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        try
        {
            // The host is cast to AppCompatActivity. A failed cast jumps to the catch below and skips all
            // remaining setup.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle arguments = getArguments();
            // Used to look up the forum module and passed on to every load, sign-in and
            // new-conversation screen.
            moduleId = arguments.getLong("ARG_MODULE_ID");

            module = appContext.forumService.getForumModule(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            View listViewHeader = new View(getActivity());
            // The blank header is the action bar's height plus 2 dp, so the first row starts below
            // that height.
            listViewHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2)));
            listViewHeader.setMinimumHeight(getActionBarHeight());
            listViewHeader.setClickable(true);
            // The header takes list position 0, which shifts every row by one for
            // openConversation.
            listView.addHeaderView(listViewHeader);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int pos, long id)
                {
                    // Open conversation
                    openConversation(pos);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount)
                {
                    // Fires when the last visible position reaches the total count, which includes
                    // the header and footer; for example, with a total of 22, the first visible at
                    // 15 and 7 visible, 15 + 7 = 22 starts the next page.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading && loadTask != null && loadTask.getStatus() == AsyncTaskBase.Status.FINISHED)
                    {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }
            });

            // The footer is added only while more pages may come, so once paging has ended a
            // rebuilt view shows no loading row.
            if (hasMore)
            {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A task left from before the view was rebuilt is reused: if it finished, its adapter
            // is shown again, and if it is still running, its onPostExecute fills the list.
            if (loadTask != null)
            {
                if (loadTask.getStatus() == AsyncTaskBase.Status.FINISHED)
                {
                    if (this.adapter != null)
                    {
                        if (this.adapter.getCount() > 0)
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else
            {
                // With no earlier task, the first page is loaded here.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the new-conversation screen started in onOptionsItemSelected;
        // RESULT_FIRST_USER from it triggers a full reload.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER)
        {
            if (adapter != null)
            {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                // Both views stay hidden until the reload's onPostExecute decides which one shows.
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Stores the host as the click listener, or fails at once if the host does not
            // implement the interface.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onActivityCreated and the adapter both depend on appContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try
        {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem postItem = menu.findItem(R.id.menu_new_conversation);

            // Picks the icon tint by the contrast color of the action bar background: white icons
            // on a dark bar, grey otherwise.
            int titleColor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (titleColor == Color.WHITE)
            {
                // Dark action bar background
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                postItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, postItem, com.just.agentweb.R.color.white);
            } else
            {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                postItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, postItem, R.color.grey600);
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the fragment container supplies the layout parameters.
        View view = inflater.inflate(R.layout.forum_conversation_box, null);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_new_conversation:
                // New conversation
                if (!module.isLoggedIn())
                {
                    // Show sign in
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    // The sign-in screen is started from the application context rather than for a
                    // result, so signing in does not reload this list.
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else
                {
                    // Show post new conversation
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // This is started through the fragment with request code 8, so the result
                    // reaches this fragment's onActivityResult.
                    startActivityForResult(intent, 8);
                }
                break;

            case R.id.menu_refresh:
                // Refresh
                if (loadTask != null && loadTask.getStatus() != AsyncTaskBase.Status.FINISHED)
                {
                    // A tap while a load is still running is ignored, so two tasks never change
                    // page at the same time.
                    break;
                } else
                {
                    if (adapter != null)
                    {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }
        // Both menu items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled each time the menu is prepared, even while a load runs; the handler
        // above guards that case.
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the options menu visible again each time the fragment resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
