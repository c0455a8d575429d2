package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports the start of each drag and its direction to its callbacks.
 */
public class ObservableListView extends ListView {

	public final DragReporter dragReporter = new DragReporter();

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		dragReporter.callbacks = callbacks;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		dragReporter.onTouch(this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
