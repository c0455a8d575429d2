package app.feed.list.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.latest.malayalam.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.ads.AdHelper;
import app.util.DateUtils;

/**
 * The rows of an article list. The list starts with a null (the header, view type -2); other nulls are ad slots
 * (-1). The first article shows in the second layout across the whole row (0); the others in the row layout,
 * whose resource id is their view type, so lists of other layouts can share the recycled view pool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

	public final ApplicationContext app;
	public List<FeedItem> items;
	public final Hashtable<Long, Feed> feedsById;
	public final int layoutResId;
	public final int secondLayoutResId;
	public final int spacing;
	public final boolean grid;
	public final boolean showSummary;
	public final AdHelper adHelper;

	/**
	 * @param secondLayoutResId the first article's layout, or -1 for none
	 * @param grid              grid cells keep their image space even without an image
	 * @param showSummary       rows show the start of the article's text
	 * @param layoutName        the module's layout, and spanCount the grid's span count plus one: these rows
	 *                          need neither, nor the module
	 */
	public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
						   Hashtable<Long, Module> modulesById, int layoutResId, int secondLayoutResId, int spacing,
						   boolean grid, boolean showSummary, String layoutName, AdHelper adHelper, int spanCount) {
		this.app = app;
		this.feedsById = feedsById;
		this.layoutResId = layoutResId;
		this.secondLayoutResId = secondLayoutResId;
		this.spacing = spacing;
		this.grid = grid;
		this.showSummary = showSummary;
		this.adHelper = adHelper;
		setItems(items);
	}

	/**
	 * A list that could not be loaded shows as an empty one: just the leading null.
	 */
	public void setItems(List<FeedItem> items) {
		this.items = items != null ? items : new ArrayList<>(Collections.singletonList(null));
		notifyDataSetChanged();
	}

	public List<FeedItem> getItems() {
		return items;
	}

	public FeedItem getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public void appendItems(List<FeedItem> newItems) {
		int start = items.size();
		items.addAll(newItems);
		notifyItemRangeInserted(start, newItems.size());
	}

	public void removeItem(FeedItem item) {
		int position = items.indexOf(item);
		if (position >= 0) {
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	public void refreshItem(FeedItem item) {
		int position = items.indexOf(item);
		if (position >= 0) {
			notifyItemChanged(position);
		}
	}

	/**
	 * Images load only while the list is on screen.
	 */
	public void setActive(boolean active) {
		if (active) {
			Fresco.getImagePipeline().resume();
		} else {
			Fresco.getImagePipeline().pause();
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (items.get(position) == null) {
			return position == 0 ? -2 : -1;
		}
		return position == 1 && secondLayoutResId != -1 ? 0 : layoutResId;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == -2) {
			return new ViewHolder(new View(parent.getContext()));
		}
		if (viewType == -1) {
			return new ViewHolder(adHelper.getAdView(parent));
		}
		int layout = viewType == 0 ? secondLayoutResId : viewType;
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FeedItem item = items.get(position);
		if (item == null) {
			return;
		}
		boolean dark = app.themeManager.isDarkTheme();
		holder.itemView.setPadding(spacing, spacing, spacing, spacing);
		holder.title.setText(item.getTitle());
		holder.title.setTextColor(app.getResources().getColor(item.getIsRead() ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
				: (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
		Feed feed = feedsById != null && item.getFeed() != null ? feedsById.get(item.getFeed().getFeedId()) : null;
		String date = item.getPubDate() != null ? DateUtils.formatDate(app, item.getPubDate(), TimeZone.getDefault()) : "";
		holder.info.setText(feed != null && feed.getTitle() != null ? feed.getTitle() + " · " + date : date);
		holder.summary.setVisibility(showSummary && item.getDescription() != null ? View.VISIBLE : View.GONE);
		if (showSummary && item.getDescription() != null) {
			holder.summary.setText(Html.fromHtml(item.getDescription()).toString().trim());
		}
		holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
		holder.thumbnail.setVisibility(grid || item.getThumbnail() != null ? View.VISIBLE : View.GONE);
		holder.thumbnail.setImageURI(item.getThumbnail());

		// The play state is kept on the item so the list sees when it changes.
		item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.currentFeedItemId);
		item.playState = app.currentPlayState;
		String status = null;
		String[] downloadStates = app.getResources().getStringArray(R.array.download_states);
		Integer at = item.getEnclosureCurrentPosition();
		Integer duration = item.getEnclosureDuration();
		if (item.isPlaying) {
			status = app.getString(R.string.playing);
		} else if (item.DownloadState >= 0 && item.DownloadState < downloadStates.length) {
			status = downloadStates[item.DownloadState];
			if (item.DownloadState == Download.STATE_DOWNLOADING) {
				status += " " + (int) item.PercentDownloaded + "%";
			}
		} else if (at != null && at > 0 && (duration == null || duration == 0 || at.equals(duration))) {
			status = app.getString(R.string.played);
		}
		holder.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
		holder.status.setText(status);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final TextView info;
		public final TextView summary;
		public final TextView star;
		public final TextView status;
		public final SimpleDraweeView thumbnail;

		public ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.feeditem_title);
			info = view.findViewById(R.id.feeditem_info);
			summary = view.findViewById(R.id.feeditem_summary);
			star = view.findViewById(R.id.feeditem_star);
			status = view.findViewById(R.id.feeditem_status);
			thumbnail = view.findViewById(R.id.feeditem_thumbnail);
		}
	}
}
