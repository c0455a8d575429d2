/*
 * Gives a RecyclerView's rows click and long-click callbacks with the row's adapter position. One
 * instance is kept per RecyclerView as a tag. Each child view gets fresh listeners when attached;
 * these look up the position at click time and forward to whichever listener the setters last
 * stored.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.latest.malayalam.news.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView, kept on the view as a tag.
 */
public class ItemClickSupport {

	public OnItemClickListener onItemClickListener;
	public OnItemLongClickListener onItemLongClickListener;

	public ItemClickSupport(RecyclerView recyclerView) {
		// The tag lets addTo find this instance, so repeated calls never stack a second set of
		// listeners.
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				view.setOnClickListener(v -> {
					int position = recyclerView.getChildAdapterPosition(v);
					// NO_POSITION comes for a view no longer bound to an adapter item, such as one
					// being removed, and such clicks are dropped.
					if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
						onItemClickListener.onItemClicked(recyclerView, position, v);
					}
				});
				view.setOnLongClickListener(v -> {
					int position = recyclerView.getChildAdapterPosition(v);
					// Without a listener or a position the long click returns false and is not
					// consumed.
					return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
							&& onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});
	}

	public static ItemClickSupport addTo(RecyclerView view) {
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		return support != null ? support : new ItemClickSupport(view);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
	}

	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
	}
}
