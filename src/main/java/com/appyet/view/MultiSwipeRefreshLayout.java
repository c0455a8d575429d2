package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the given children can scroll up, so the pull works
 * on the list and on the empty view alike.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	public int[] swipeableChildIds;

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildIds = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		if (swipeableChildIds != null) {
			for (int id : swipeableChildIds) {
				View child = findViewById(id);
				if (child != null && child.isShown() && child.canScrollVertically(-1)) {
					return true;
				}
			}
			return false;
		}
		return super.canChildScrollUp();
	}
}
