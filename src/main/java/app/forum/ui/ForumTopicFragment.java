/*
 * Shows a paged list of forum topics for one forum module, in a mode taken from the fragment
 * arguments: browsing one forum, subscribed, participated, unread, timeline, search, or topics
 * started or replied to by a user. onActivityCreated reads the arguments, adds a header spacer and
 * a loading footer to the list, and starts a LoadTopicsTask. Its background step signs in when
 * needed and fetches one page, and its post step turns TopicInfo and ForumInfo records into
 * ForumItem rows for TopicAdapter. The fields page, hasMore and loading are shared by the task,
 * the scroll listener and the refresh paths: a refresh clears the adapter and sets page to -1, and
 * scrolling to the end fetches the next page. Tapping a topic hands it to the host's
 * ForumSelectionListener, and the context menu shares a topic or toggles its subscription through
 * SubscribeTask.
 */
package app.forum.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.latest.malayalam.news.R;

import app.core.common.enums.AnalyticsEvent;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ItemType;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DensityUtils;
import app.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.TaskResult;
import app.feed.util.AsyncTaskBase;
import android.os.AsyncTask.Status;
import app.core.helper.ColorShade;
import app.core.helper.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement ForumSelectionListener, which onAttach enforces; the fragment
 * also handles its own SearchView, its swipe-to-refresh layout and the scroll events of the
 * observable list.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Holds the views of one row so that a recycled row skips the findViewById lookups; forum rows
	 * fill only forumIcon and forumBrowseTitle, and topic rows fill the other fields.
	 */
	public class ViewHolder
	{
		public TextView topicTitle;
		public TextView topicAuthor;
		public TextView replyCount;
		public TextView viewCount;
		public TextView likeCount;
		public TextView topicTime;
		public TextView shortContent;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView closeIcon;
		public ImageView announcementIcon;
		public ImageView replyIcon;
		public ImageView viewIcon;
		public ImageView likeIcon;
		public ImageView breakerOne;
		public ImageView breakerTwo;
		public ImageView breakerThree;
		public ImageView subscribeIcon;
		
		public RelativeLayout forumTitleLayout;
		public ImageView forumIcon;
		public TextView forumTitle;
		public TextView forumBrowseTitle;
	}

	/**
	 * Hides the progress bar once its fade-out ends, because a view animation alone leaves the
	 * view's visibility unchanged and the bar would otherwise come back after the fade.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar _progress;

		public ProgressFadeListener(ProgressBar progress) {
			_progress = progress;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds rows of two kinds from ForumItem, forum entries and topics; the topic row layout is
	 * passed in so that the dark and light themes can use different cards.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumItem> {
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int layoutResId;

		public TopicAdapter(Context context, int resource, List<ForumItem> objects, int itemLayoutResId) {
			super(context, resource, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			layoutResId = itemLayoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getItemViewType(int position) {
			// Reads the item through the fragment's topicAdapter field, which refers to this
			// adapter once onPostExecute has assigned it; the ItemType ordinal decides the row
			// kind, so ListView only recycles forum rows into forum rows.
			return topicAdapter.getItem(position).type.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			// ListView needs every value from getItemViewType to lie between 0 and this count
			// minus one, so ItemType ordinals must stay below 2.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A forum row inflates a themed card the first time and tags it with a ViewHolder;
			// later binds reuse the holder stored on the recycled view.
			if (getItemViewType(position) == ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder;

					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						}
						else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}

						holder = new ViewHolder();
						holder.forumIcon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
						holder.forumBrowseTitle = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);
						convertView.setTag(holder);
					}
					else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumItem item = topicAdapter.getItem(position);
					holder.forumBrowseTitle.setText(item.forumName);

					// A forum the user has read takes the footer colour when the footer setting is
					// on and the user is logged in. In every other case the row takes the title
					// colour, and the same colour is applied to the text and to the icon tint.
					if (appContext.themeManager.isDarkTheme()) {
						if (userAccount.isFooterEnabled() && userAccount.isLoggedIn() && !item.unread) {
							holder.forumBrowseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else {
							holder.forumBrowseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					}
					else if (userAccount.isFooterEnabled() && userAccount.isLoggedIn() && !item.unread) {
						holder.forumBrowseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
					}
					else {
						holder.forumBrowseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
				catch (Exception ex) {
					// A failure while binding is only logged, and the method still returns
					// convertView, so one bad item does not abort drawing the list.
					ErrorLogger.log(ex);
				}
			}
			else {
				try {
					ViewHolder holder;

					if (convertView == null) {
						// Topic rows inflate the card layout given to the constructor, and every
						// view below is looked up once and kept in the holder.
						convertView = inflater.inflate(layoutResId, null, false);

						holder = new ViewHolder();
						holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
						holder.breakerOne = (ImageView) convertView.findViewById(R.id.breaker);
						holder.likeCount = (TextView) convertView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
						holder.breakerThree = (ImageView) convertView.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) convertView.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
						holder.breakerTwo = (ImageView) convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);

						holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);

						holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);
						convertView.setTag(holder);
					}
					else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumItem item = topicAdapter.getItem(position);

					// The same read and unread colour rule used for forum rows, applied here only
					// to the topic title.
					if (appContext.themeManager.isDarkTheme()) {
						if (userAccount.isFooterEnabled() && userAccount.isLoggedIn() && !item.unread) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					}
					else if (userAccount.isFooterEnabled() && userAccount.isLoggedIn() && !item.unread) {
						holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}
					else {
						holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}

					// set title
					if (item.deleted) {
						// The strike-through flag is set or cleared on every bind because a
						// recycled row can still carry it from a deleted topic.
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

					holder.topicTitle.setText(item.title);

					// The metadata texts always take the theme's footer colour, whatever the read
					// state of the topic.
					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					}
					else {	
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					
					// The name shown is the first non-null value of authorName, authorDisplayName
					// and authorLogin, and an empty string counts as present. When all three are
					// null the text is cleared, so a recycled row shows no stale name.
					String authorName = item.authorName;
					
					if(authorName == null)
					{
						authorName = item.authorDisplayName;
					}
					
					if(authorName == null)
					{
						authorName = item.authorLogin;
					}
					
					if(authorName == null)
					{
						holder.topicAuthor.setText("");
					}
					else {
						holder.topicAuthor.setText(authorName);	
					}

					//view count
		
					int viewCount = item.viewCount;
					
					// A count of zero or less hides both the number and its icon, so the separator
					// logic further down treats that count as absent.
					if(viewCount > 0)
					{
						holder.viewCount.setText(String.valueOf(viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}
					
					int replyCount = item.replyCount;
					
					if(replyCount > 0)
					{
						holder.replyCount.setText(String.valueOf(replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);	
					}
					else{
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}
					
					///like count
					int likeCount = item.likeCount;
					
					// The like group also controls breakerThree, which shows and hides with it and
					// is not part of the three-way separator count below.
					if(likeCount > 0)
					{
						holder.likeCount.setText(String.valueOf(likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breakerThree.setVisibility(View.VISIBLE);
					}else
					{
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breakerThree.setVisibility(View.GONE);
					}

					
					// created date
					Date date = item.createdDate;
					
					// Falls back to the last post date when the topic has no creation date.
					if(date == null)
					{
						date = item.lastPostDate;
					}
					
					if(date != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						// A date that falls on today shows only the clock time, and any other day
						// shows the date; both use the device's default time zone.
						if (DateUtils.isSameDay(date, new Date())) {
							holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
						}
						else {
							holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
						}
					}
					else {
						// With no date the time view is GONE, so the separator count below leaves
						// it out.
						holder.topicTime.setVisibility(View.GONE);
						holder.topicTime.setText("");
					}

					// A null or empty preview hides the preview line completely, so it takes no
					// space.
					if(item.shortContent != null && item.shortContent.length() > 0)
					{
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.shortContent.setVisibility(View.GONE);
					}
					
					// Without an avatar URL the row shows the bundled default avatar for the
					// theme, which also replaces any image left on a recycled row.
					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						Uri imageUri = Uri.parse(item.avatarUrl);
	                    holder.userIcon.setImageURI(imageUri);
					}
					else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						}
						else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}
					
			
					// Each flag (closed, sticky, announcement) shows or hides its own icon on
					// every bind, so no icon is left over from a recycled row.
					if (item.closed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.closeIcon.setVisibility(View.GONE);
					}
					
					if (item.sticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.announcement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					}
					else {						
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Both separators start hidden, and then the number of visible items among
					// reply count, view count and time decides which to show. With all three
					// visible, both separators show. With only reply and view visible, only
					// breakerOne shows; with any other pair, such as view and time, only
					// breakerTwo shows. With one or none visible, both stay hidden.
					holder.breakerOne.setVisibility(View.GONE);
					holder.breakerTwo.setVisibility(View.GONE);
					
					int count = 0;
					if(holder.replyCount.getVisibility() == View.VISIBLE)
					{
						count++;
					}
					
					if(holder.viewCount.getVisibility() == View.VISIBLE)
					{
						count++;
					}
					
					if(holder.topicTime.getVisibility() == View.VISIBLE)
					{
						count++;
					}
					
					if(count == 3){
						holder.breakerOne.setVisibility(View.VISIBLE);
						holder.breakerTwo.setVisibility(View.VISIBLE);
					}
					else if(count == 2){
						if(holder.replyCount.getVisibility() == View.VISIBLE &&holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE )
						{
							holder.breakerOne.setVisibility(View.VISIBLE);
							holder.breakerTwo.setVisibility(View.GONE);
						}else{
							holder.breakerOne.setVisibility(View.GONE);
							holder.breakerTwo.setVisibility(View.VISIBLE);
						}
					}
					
					// The subscribe icon follows item.subscribed, which SubscribeTask changes and,
					// when the request fails, changes back.
					if(item.subscribed){holder.subscribeIcon.setVisibility(View.VISIBLE);}
					else{holder.subscribeIcon.setVisibility(View.GONE);}
					
				}
				catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}

			return convertView;
		}
	}

	/**
	 * Loads one page for the current display mode on a background thread and merges it into the
	 * adapter; it reads the fragment's page field and advances it after a successful load.
	 */
	public class LoadTopicsTask extends AsyncTaskBase<Void, Void, Boolean> {
		public List<TopicInfo> topics;
		public List<TopicInfo> announcements;
		public List<TopicInfo> topAnnouncements;
		public List<ForumInfo> forumItems;
		public String errorMessage;
		/**
		 * Stays true unless a StartedBy or RepliedBy result says otherwise; in that case
		 * onPostExecute only shows the state of the rows already loaded and adds none.
		 */
		public boolean hasMoreTopics = true;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			// While loading is true, the scroll listener starts no further page.
			loading = true;

			// A reload from the first page pages on again, under a new loading footer.
			if (page == -1 && listView.getFooterViewsCount() == 0) {
				hasMore = true;
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// The spinner appears only over an empty list, because later pages are shown by the
			// loading footer.
			if(topicAdapter == null || topicAdapter.getCount() == 0)
			{
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// page holds the last loaded page, and -1 means none yet, so this asks for the
				// next page; the first load asks for page 0.
				int pageNumber = page + 1;

				// Makes sure the module settings are loaded. Without a session, it signs in with
				// the stored account credentials if the service is not logged in, then refreshes
				// the session before any topic request.
				if(userAccount.settings == null)
				{
					appContext.forumService.loadForumModule(moduleId);
				}
				
				if(userAccount.session == null)
				{
					if(!appContext.forumService.isLoggedIn())
					{
						// signin
						String userName = appContext.accountService.getUsername(userAccount);
						String password = appContext.accountService.getPassword(userAccount);						
						appContext.forumService.signIn(userName, password);
					}
					
					appContext.forumService.refreshSession(moduleId);
				}

				// In Browse mode page 0 also fetches two announcement lists, using the kind
				// strings "TOP" and "ANN"; the normal topic list passes an empty kind.
				if (displayMode == DisplayMode.Browse) {
					if (pageNumber == 0) {
						topAnnouncements = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "TOP");	
						announcements = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "ANN");	
					}
					
					topics = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "");			
				}
				else if(displayMode == DisplayMode.Subscribed)
				{					
					// Subscribed mode also refreshes and fetches the subscribed forums on page 0,
					// and these become forum rows above the topics.
					topics = appContext.forumService.getSubscribedTopics(moduleId, pageNumber, pageSize);
					
					if(pageNumber == 0)
					{
						appContext.forumService.refreshSubscribedForums(moduleId);
						forumItems = appContext.forumService.getSubscribedForums(moduleId);	
					}
				}
				else if(displayMode == DisplayMode.Participated)
				{
					topics = appContext.forumService.getParticipatedTopics(moduleId, pageNumber, pageSize, userName, userId);					
				}
				else if(displayMode == DisplayMode.Unread)
				{
					topics = appContext.forumService.getUnreadTopics(moduleId, pageNumber, pageSize);
				}
				else if(displayMode == DisplayMode.Timeline)
				{
					topics = appContext.forumService.getTimelineTopics(moduleId, pageNumber, pageSize);	
				}
				else if(displayMode == DisplayMode.StartedBy)
				{
					// StartedBy and RepliedBy each return one result with no paging, so hasMore is
					// cleared and scrolling to the end requests nothing more.
					TaskResult<List<TopicInfo>> result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);	
					
					if(result != null)
					{
						topics = result.data;
						hasMoreTopics = result.hasMore;	
						errorMessage = result.message;
					}	
					
					hasMore = false;
				}
				else if(displayMode == DisplayMode.RepliedBy)
				{
					TaskResult<List<TopicInfo>> result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
					
					if(result != null)
					{
						topics = result.data;
						hasMoreTopics = result.hasMore;	
						errorMessage = result.message;
					}	
					
					hasMore = false;
				}	
				else if(displayMode == DisplayMode.Search)
				{
					// Search mode pages through results for searchQuery, which comes from the
					// ARG_SEARCH_QUERY argument.
					topics = appContext.forumService.searchTopics(moduleId, pageNumber, pageSize, searchQuery);
				}	
			}
			catch (Exception ex) {
				// Any failure is logged and reported as false, and onPostExecute turns that into
				// the standard error toast.
				ErrorLogger.log(ex);
				return false;
			}

			return true;
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public void onPostExecute(Boolean result) {
			try{
				
			
			// The result can arrive after the fragment has left its activity, so nothing here
			// touches the views or resources unless the fragment is still added.
			if (!isAdded())
				return;

				// This path is reached only when a one-shot result reported no more topics. It
				// shows the server message if there is one, then shows the list or the empty view
				// depending on the rows already in the adapter, and leaves page as it is.
				if(!hasMoreTopics)
				{ 					
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					
					if(topicAdapter != null && topicAdapter.getCount() > 0)
					{
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					
					fadeOutProgress();
					return;
				}
				
			if (result != null && result) {
				
				// When both lists are null, nothing came back: the empty view shows and page is
				// not advanced.
				if(topics == null && forumItems == null)
				{	
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
										
					fadeOutProgress();
					return;
				}
				
				// page moves forward only on success, and the first success takes it from -1 to 0.
				page++;
				
				// merge announcement topics
				if(page == 0)
				{
					// top
					if(topAnnouncements != null && topAnnouncements.size() > 0)
					{
						// Each top announcement is inserted at index 0, which reverses their
						// order, and the announcements are then inserted the same way in front of
						// them. For top [A, B], announcements [C, D] and topics [t1], the result
						// is [D, C, B, A, t1]. Deleted entries are skipped, and top entries are
						// marked sticky so their rows show the sticky icon.
						for(TopicInfo topAn : topAnnouncements)
						{
							if(topAn.deleted)
							{
								continue;							}
							topAn.sticky = true;
							topics.add(0, topAn);
						}
					}
					
					// announcements
					if(announcements != null && announcements.size() > 0)
					{
						for(TopicInfo announcement : announcements)
						{
							if(announcement.deleted)
							{
								continue;
							}
							// Marking the entry lets the row show the announcement icon.
							announcement.announcement = true;
							topics.add(0, announcement);
						}
					}
				}
				
				// add forum items
				List<ForumItem> items = new ArrayList<>();
				
				// Forum rows are added first, so on a page they always come before the topic rows.
				if(forumItems != null && forumItems.size() > 0)
				{
					for(ForumInfo forum : forumItems)
					{
						ForumItem item = new ForumItem();
						item.type = ItemType.Forum;
						item.forumId = forum.forumId;
						item.forumName = forum.title;
						item.forumIconUrl = forum.iconUrl;
						item.unread = forum.unread;
						item.forumSubscribed = forum.subscribed;
						items.add(item);
					}
				}
				
				
				// Copies each topic into a ForumItem of type Topic, because the adapter only works
				// with ForumItem values.
				for (TopicInfo topic : topics) {
					ForumItem item = new ForumItem();
					item.type = ItemType.Topic;
					item.forumId = topic.forumId;
					item.topicId = topic.topicId;
					item.title = topic.title;
					item.sticky = topic.sticky;
					item.announcement = topic.announcement;
					item.closed = topic.closed;
					item.deleted = topic.deleted;
					item.replyCount = topic.replyCount;
					item.unread = topic.unread;
					item.viewCount = topic.viewCount;
					item.authorName = topic.authorName;
					item.authorDisplayName = topic.authorDisplayName;
					item.authorLogin = topic.authorLogin;	
					item.likeCount = topic.likeCount;
					item.createdDate = topic.createdDate;
					item.lastPostDate= topic.lastPostDate;
					item.shortContent=	topic.shortContent;	
					item.avatarUrl = topic.avatarUrl;
					item.subscribed= topic.subscribed;
					item.hasAttachment = topic.hasAttachment;
					item.authorUserId = topic.authorUserId;
					item.forumTitle = topic.forumTitle;
					item.lastPostAuthor = topic.lastPostAuthor;
					item.lastPostAuthorId = topic.lastPostAuthorId;
					item.lastPostTime = topic.lastPostTime;
					item.lastPostUserId = topic.lastPostUserId;
					item.lastPostAvatar = topic.lastPostAvatar;
					
					items.add(item);
				}

				// The first successful page creates the adapter with the themed card layout, and
				// later pages are appended to it with addAll.
				if (topicAdapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
					}
					else {
						topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
					}
					listView.setAdapter(topicAdapter);
				}
				else {
					topicAdapter.addAll(items);

					// The list view can be new after the view was rebuilt while the adapter
					// survived, so the adapter is attached again if the list has none.
					if (listView.getAdapter() == null)
						listView.setAdapter(topicAdapter);
				}

				// topics here already includes the merged announcements, so they count toward the
				// page. For example, 15 topics plus 3 announcements make 18, which is below the
				// page size of 20, so paging stops.
				if(topics.size() < pageSize)
				{
					hasMore = false;
				}
				
				// Once the footer is removed it is added back by a reload, or by onActivityCreated
				// while hasMore is true.
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (topicAdapter == null || topicAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				if(page == 0)
				{
					// On page 0 the list scrolls to the first row below the header spacer.
					listView.setSelectionAfterHeaderView();
				}
				
				// Clearing loading lets the scroll listener fetch the next page once the end of
				// the list comes into view.
				loading = false;
				fadeOutProgress();
			}
			else {
				// A failed load shows the generic error toast and leaves page unchanged, so the
				// next attempt asks for the same page again.
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				// a later page that fails keeps the rows that show
				if (topicAdapter == null || topicAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				fadeOutProgress();
			}
			}catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Subscribes to or unsubscribes from the topic at an adapter position; toggleSubscribe has
	 * already flipped the row's icon before this task runs.
	 */
	public class SubscribeTask extends AsyncTaskBase<Void, Void, ActionResult>{
		
		public int position = 0;
		public ForumItem item;
		
		public SubscribeTask(int _position)
		{
			position = _position;	
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			showProgress();
			
			try
			{
				
				// position is an adapter index with the header already subtracted; a missing item
				// or a forum row cancels the task.
				item = topicAdapter.getItem(position);
				
				if(item == null || item.type != ItemType.Topic)
				{
					cancel(false);
				}
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public ActionResult doInBackground(Void... params) {
			try
			{
				// item.subscribed is flipped before the service call, so the item already holds
				// the target state. An exception returns null, which onPostExecute treats as a
				// failure.
				if(item.subscribed)
				{
					item.subscribed = false;
					return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
				}else
				{
					item.subscribed = true;
					return appContext.forumService.subscribeTopic(moduleId, item.topicId);	
				}
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}		
			
			return null;
		}
		
		@Override
		public void onPostExecute(ActionResult result)
		{
			fadeOutProgress();	
			
			// A null or unsuccessful result counts as a failure. The toast shows the result's
			// message when it has one, and the generic error text otherwise.
			if(result == null || !result.success)
			{
				// the row goes back to the state the server kept
				if(item != null)
				{
					item.subscribed = !item.subscribed;
					topicAdapter.notifyDataSetChanged();
				}
				if(result != null && !TextUtils.isEmpty(result.message))
				{
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	
	/**
	 * Implemented by the host activity, which receives the module, forum and topic ids when a
	 * topic row is tapped.
	 */
	public interface ForumSelectionListener {
		void openForum(Long moduleId, String selectedForumId, String selectedTopicId);
	}

	public ForumSelectionListener callback;
	public MultiSwipeRefreshLayout swipeRefresh;
	public MainActivity mainActivity;
	public ApplicationContext appContext;
	/**
	 * A Handler built with no argument uses the looper of the thread that constructs the fragment;
	 * it is used here to delay hiding the swipe spinner.
	 */
	public final Handler mainHandler = new Handler();
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	
	public Module module;
	/**
	 * Forum state for moduleId, used to check login, settings, session and search permission, and
	 * to build share links.
	 */
	public ForumModule userAccount;
	public DisplayMode displayMode;
	public long moduleId;
	public String forumId;
	/**
	 * True while more pages may exist. A short page or a one-shot mode clears it, and a reload
	 * from page -1 sets it again in onPreExecute.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	public TopicAdapter topicAdapter;
	public LoadTopicsTask loadTask;
	public ObservableListView listView;
	public TextView emptyView;
	public View footerView;
	public View headerView;
	/**
	 * Is 1 when a header spacer was added and 0 otherwise; a list position minus this value gives
	 * the adapter index.
	 */
	public int headerCount;

	/**
	 * Index of the last page loaded, where -1 means none; each refresh sets it back to -1.
	 */
	public int page = -1;
	public int pageSize = 20;
	public int pageOffset = 0;
	
	public String userName;
	public String userId;
	public String searchQuery;
	public FloatingActionButton floatingButton;
	
	/**
	 * Set in onCreateOptionsMenu, and true only in Browse mode; onActivityCreated and the scroll
	 * callbacks read it.
	 */
	public boolean fabVisible = false;

	/**
	 * Resolves the theme's actionBarSize to pixels. getDimensionPixelSize returns -1 when the
	 * attribute is not set, and the TypedArray is recycled because it is pooled.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * The list only has child views for visible rows, indexed from the first visible one. For
	 * example, if the first visible position is 5, position 7 is child 2, and a position off
	 * screen gives null.
	 */
	public final View getChildViewAt(int position) {
		try {
			if ((position < listView.getFirstVisiblePosition()) || (position > listView.getLastVisiblePosition())) {
				return null;
			}

			final int childIndex = position - listView.getFirstVisiblePosition();
			return listView.getChildAt(childIndex);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return null;
	}

	/**
	 * Does nothing without a view; otherwise it plays a fast fade on the progress bar, and
	 * ProgressFadeListener sets the bar to GONE when the fade ends.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() == null)
				return;

			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			animationFadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
			progressBar.startAnimation(animationFadeOut);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Looks up the forum, and if it is not marked as having sub-forums, scans the module's forums
	 * for one that names it as parent. Forums with children are replaced into the browse frame,
	 * and others open a new topic list in Browse mode. Both go through the parent fragment's child
	 * manager and are added to the back stack.
	 */
	public void openForum(Long moduleId, String selectedForumId, String selectedTopicId) {
		try {

			ForumModule userAccount = appContext.forumService.getForumModule(moduleId);
			ForumInfo forum = appContext.forumService.getForum(moduleId, selectedForumId);
			
			if(forum == null)
				return;
			
			boolean isParent = false;
			
			if(!forum.hasSubForums)
			{
				for(ForumInfo fi : userAccount.forums)
				{
					if(fi.parentForumId.equals(selectedForumId))
					{
						isParent = true;
						break;
					}
				}	
			}	
			
			// The browse fragment gets its ids under the keys "ForumId" and "ModuleId", while a
			// new topic list gets the ARG_ keys that onActivityCreated reads.
			if ((forum.hasSubForums || isParent) && selectedTopicId != selectedForumId) {
				Fragment newFragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putString("ForumId", selectedForumId);
				args.putLong("ModuleId", moduleId);
				newFragment.setArguments(args);
				FragmentManager fm = getParentFragment().getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
			else {
				Fragment newFragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", selectedForumId);
				args.putLong("ARG_MODULE_ID", moduleId);
	            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
				newFragment.setArguments(args);
				FragmentManager fm = getParentFragment().getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Opens a forum row, passing "-1" as the topic id.
	 */
	public final void openForumItem(int position) {
		try
		{
			ForumItem item = topicAdapter.getItem(position);
			openForum(moduleId, item.forumId, "-1");
		}	
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Only topic rows are opened. The item is stored in the shared forum session, and then its ids
	 * go to the host's callback.
	 */
	public final void openTopicItem(int position) {
		try {	
			ForumItem item = topicAdapter.getItem(position);
			
			if(item != null && item.type == ItemType.Topic)
			{
				appContext.forumSession.item = item;
				callback.openForum(moduleId, item.forumId, item.topicId);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Needs searchView to be set, which onCreateOptionsMenu does first. It takes the searchable
	 * info of the host activity's component and routes query and close events to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);			  
		    
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Shares a topic as plain text through the system chooser. The text is the title, a blank
	 * line, then a link built from the module, topic id, title, forum id and announcement flag;
	 * forum rows are ignored.
	 */
	public final void shareTopic(int position) {
		try {
			ForumItem item = topicAdapter.getItem(position);

			if(item == null)
				return;
			
			if(item.type != ItemType.Topic)
				return;
			
			String url = ForumService.buildTopicLink(userAccount, item.topicId, item.title, item.forumId, item.announcement);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		catch (Error ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Shows the progress bar. If there is no view yet, the lookup fails and the error is only
	 * logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Takes a list position that includes the header. For example, with one header, list position
	 * 3 is adapter item 2. The visible child is found with the raw position because child views
	 * include the header, while the item and the task use the adapter index. The icon is flipped
	 * at once, before the task runs.
	 */
	public final void toggleSubscribe(int position)
	{
		try
		{
			ForumItem item = topicAdapter.getItem(position - headerCount);
			
			if(item.subscribed)
			{
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			}
			else{
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}	
			
		(new SubscribeTask(position - headerCount)).execute();	
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		catch (Error ex) {
			ErrorLogger.log(ex);
		}	
	}

	@Override
	public boolean onClose() {
		// Returning false keeps SearchView's default close behaviour.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Returning false leaves typing to SearchView's default handling.
		return false;
	}

	/**
	 * Sends the query to ForumSearchActivity along with the module id, collapses the search field,
	 * and returns true so SearchView does not also launch its own search.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent detailsIntent = new Intent(appContext, ForumSearchActivity.class);
		detailsIntent.putExtra("ARG_MODULE_ID", moduleId);			 	
		detailsIntent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(detailsIntent);
		
		if(searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();
		
		return true;
	}

	/**
	 * The swipe spinner is hidden after 1000 ms whatever the state of the load. A reload starts
	 * only if no load is running; otherwise the swipe has no other effect.
	 */
	@Override
	public void onRefresh() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		
		if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
			if(displayMode == DisplayMode.Subscribed)
			{
				// In Subscribed mode the subscription cache is cleared first, so the reload
				// fetches the current subscriptions.
				appContext.forumService.clearSubscribedCache(moduleId);
			}
			if (topicAdapter != null) {
				topicAdapter.clear();
				topicAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle extras = getArguments();
			moduleId = extras.getLong("ARG_MODULE_ID");
			userName = extras.getString("ARG_USER_NAME");
			userId=extras.getString("ARG_USER_ID");	
			searchQuery= extras.getString("ARG_SEARCH_QUERY");
			
			module = appContext.dataSource.getModule(moduleId);
			userAccount = appContext.forumService.getForumModule(moduleId);
			displayMode = (DisplayMode)extras.getSerializable("ARG_DISPLAY_MODE");
			
			if (extras.containsKey("ARG_FORUM_ID")) {
				forumId = extras.getString("ARG_FORUM_ID");
			}

			// find control
			View layout = getView();
			emptyView = (TextView) layout.findViewById(R.id.empty);
			listView = (ObservableListView) layout.findViewById(R.id.list);

			headerCount = 0;

			// The header spacer keeps the first row clear of the action bar. Its height is the
			// action bar height plus 4 dp, or plus 54 dp inside MainActivity.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				// add header to listview
				headerCount++;

				int extra = 0;

				if (getActivity() instanceof MainActivity) {
					extra = 50;
				}

				headerView = new View(getActivity());
				headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 4 + extra)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			floatingButton = (FloatingActionButton) layout.findViewById(R.id.float_action_button);

			// set float button style
			try {
				floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
				floatingButton.setColorPressed(ColorShade.adjust(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// fabVisible is false until onCreateOptionsMenu has run, so on first creation the
			// button starts hidden.
			if (fabVisible) {
				floatingButton.setVisibility(View.VISIBLE);
				floatingButton.show(false);				
			}
			else {
				floatingButton.setVisibility(View.GONE);
				floatingButton.hide(false);
			}

			floatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user who is not logged in is sent to sign in. Otherwise the new-topic
					// screen opens with request code 4, which onActivityResult watches for.
					if (!userAccount.isLoggedIn()) {
						// open sign in					
						Intent detailsIntent = new Intent(appContext, ForumSignInActivity.class);
						detailsIntent.putExtra("ARG_MODULE_ID", moduleId);			 	
						appContext.startActivity(detailsIntent);							
					}
					else {
						Intent detailsIntent = new Intent(appContext, ForumNewTopicActivity.class);
						detailsIntent.putExtra("ARG_MODULE_ID", moduleId);
						detailsIntent.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(detailsIntent,4);			
					}
				}
			});

			// Both the list and the empty view stay hidden until a load decides which one to show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// Header and footer rows carry no ForumItem, so getItemAtPosition gives null
					// for them; the position is turned into an adapter index before the row is
					// opened.
					ForumItem item = (ForumItem) parent.getItemAtPosition(position);
					
					// the loading footer holds no item
					if(item == null)
						return;
					
					if(item.type == ItemType.Forum){
						openForumItem(position - headerCount);
					}else{
						openTopicItem(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// load the next page once the end of the list is reached
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
						if (loadTask != null && loadTask.getStatus() == Status.FINISHED) {
							loadTask = new LoadTopicsTask();
							loadTask.execute();
						}
					}
				}
			});

			// The footer is added before any adapter is set on the list.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// If a task exists from an earlier view, a finished one has its adapter attached
			// again, and a running one attaches the adapter itself in onPostExecute. With no task
			// at all, the first load starts.
			if (loadTask != null) {
				if (loadTask.getStatus() == Status.FINISHED) {
					if (topicAdapter != null) {
						if (topicAdapter.getCount() > 0) {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						else {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					else {
						listView.setAdapter(topicAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// Request code 4 comes from the new-topic screen; RESULT_FIRST_USER clears the list and
		// reloads from page 0.
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_FIRST_USER) {
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Throws ClassCastException when the host does not implement ForumSelectionListener.
			callback = (ForumSelectionListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are offered to each fragment in turn, so only the fragment
		// visible to the user handles them. toggleSubscribe receives the raw list position, while
		// shareTopic receives the adapter index.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position);
					return true;
				}
				else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
				else {
					return super.onContextItemSelected(item);
				}
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
				return super.onContextItemSelected(item);
			}
		}

		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu would never run, and fabVisible and the search
		// view would stay unset.
		setHasOptionsMenu(true);
		
		if(getActivity() instanceof MainActivity)
		{
			mainActivity = (MainActivity)getActivity();
		}
		
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			// The menu title is the topic's title at the adapter index. Subscribe is hidden for
			// users who are not logged in, since a subscription needs an account.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String topicTitle = topicAdapter.getItem(info.position - headerCount).title;

			if (topicTitle != null) {
				menu.setHeaderTitle(topicTitle);
			}

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			
			MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			
			if(!userAccount.isLoggedIn())
			{
				subscribeItem.setVisible(false);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.forum_topic_option_menu, menu);
		
		try {

			searchMenuItem = menu.findItem(R.id.menu_search);

			if (appContext.preferences.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search shows only when the user is logged in or the module allows search, and only
			// inside MainActivity, where the search view is also wired up.
			if(!userAccount.isLoggedIn() && !userAccount.canSearch())
			{
				searchMenuItem.setVisible(false);
			}else {
				searchMenuItem.setVisible(true);
				
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				}
				else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newthreadItem = menu.findItem(R.id.menu_new_thread);
			newthreadItem.setVisible(displayMode == DisplayMode.Browse);			
			// Both the new-thread item and the floating button appear only in Browse mode.
			fabVisible = displayMode == DisplayMode.Browse;
			
			if(fabVisible)
			{
				floatingButton.show(false);
			}
			else{
				floatingButton.hide(false);
			}					
						
			// Icons are tinted white when white contrasts with the action bar background, and grey
			// otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

				newthreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newthreadItem, com.just.agentweb.R.color.white);
				
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			}
			else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

				newthreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newthreadItem, R.color.grey600);
				
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}
			
			// Subscribe is hidden from the options menu and offered only in the context menu.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root layout's own parameters decide the size.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Follows the same sign-in or new-topic rule as the floating button.
		if (item.getItemId() == R.id.menu_new_thread) {
			
			if (!userAccount.isLoggedIn()) {
				// open sign in					
				Intent detailsIntent = new Intent(appContext, ForumSignInActivity.class);
				detailsIntent.putExtra("ARG_MODULE_ID", moduleId);			 	
				appContext.startActivity(detailsIntent);							
			}
			else {
				Intent detailsIntent = new Intent(appContext, ForumNewTopicActivity.class);
				detailsIntent.putExtra("ARG_MODULE_ID", moduleId);
				detailsIntent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(detailsIntent,4);			
			}
		}
		else if (item.getItemId() == R.id.menu_refresh) {
			// Refreshes the same way as onRefresh, but with no swipe spinner, and only when no
			// load is running.
			if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
				if(displayMode == DisplayMode.Subscribed)
				{
					appContext.forumService.clearSubscribedCache(moduleId);
				}
				
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refresh stays enabled on every menu preparation.
		refreshItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		appContext.analytics.trackScreen(AnalyticsEvent.FeedArticleView);
		
		// The search field in the app bar, when present, expands the search menu item when tapped;
		// it is visible only in search mode 2.
		TextView appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
		
		if (appBarSearchView != null) {
			appBarSearchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});

			if (appContext.preferences.getSearchMode() == 2) {
				appBarSearchView.setVisibility(View.VISIBLE);
			}
			else {
				appBarSearchView.setVisibility(View.GONE);
			}
		}
		
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the floating button, and scrolling down shows it again; both apply
		// only when fabVisible is set.
		if (scrollState == ScrollState.UP) {
			if (fabVisible && !floatingButton.isHidden()) {
				floatingButton.hide(true);
			}
		}
		else if (scrollState == ScrollState.DOWN) {
			if (fabVisible && floatingButton.isHidden()) {
				floatingButton.show(true);
			}
		}

		// Inside MainActivity, scrolling also hides or shows the navigation and the media player,
		// acting only when their current state differs.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isNavigationVisible()) {
					mainActivity.hideNavigation(null);
					appContext.mediaController.hidePlayer();
				}
			}
			else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isNavigationVisible()) {
					mainActivity.showNavigation(null);
					appContext.mediaController.showPlayer();
				}
			}
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init refresh layout
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

		int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The refresh spinner is offset below the action bar plus 50 dp, with the start and end
		// margins added on top. A pull on either the list or the empty view starts a refresh.
		int swipeRefreshOffset = getActionBarHeight() + (DensityUtils.dpToPx(getContext(), 50.0F));
		swipeRefresh.setProgressViewOffset(false, swipeRefreshOffset + swipeRefreshStart, swipeRefreshOffset + swipeRefreshEnd);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		// set refresh layout background
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		}
		else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}
}
