package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

	public static final int VISIBLE_THRESHOLD = 5;
	public final GridLayoutManager layoutManager;
	public int currentPage = 0;
	public int previousTotal = 0;
	public boolean loading = true;

	public EndlessScrollListener(GridLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int page);

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int total = layoutManager.getItemCount();
		// The page asked for has arrived once the list has grown.
		if (loading && total > previousTotal) {
			loading = false;
			previousTotal = total;
		}
		if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
			currentPage++;
			onLoadMore(currentPage);
			loading = true;
		}
	}

	public void reset() {
		currentPage = 0;
		previousTotal = 0;
		loading = true;
	}
}
