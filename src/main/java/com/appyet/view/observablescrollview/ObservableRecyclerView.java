package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports the start of each drag and its direction to its callbacks.
 */
public class ObservableRecyclerView extends RecyclerView {

	public ObservableScrollViewCallbacks callbacks;
	public float downY;

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
				callbacks.onDownMotionEvent();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				float moved = downY - ev.getY();
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				callbacks.onUpOrCancelMotionEvent(moved > slop ? ScrollState.UP : moved < -slop ? ScrollState.DOWN : ScrollState.STOP);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
