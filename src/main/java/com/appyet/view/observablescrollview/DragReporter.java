package com.appyet.view.observablescrollview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports the start of each drag on a view and, when it ends, its direction to the view's callbacks.
 */
public class DragReporter {

	public ObservableScrollViewCallbacks callbacks;
	public float downY;

	public void onTouch(View view, MotionEvent ev) {
		if (callbacks != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
				callbacks.onDownMotionEvent();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				float moved = downY - ev.getY();
				int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
				callbacks.onUpOrCancelMotionEvent(moved > slop ? ScrollState.UP : moved < -slop ? ScrollState.DOWN : ScrollState.STOP);
			}
		}
	}
}
