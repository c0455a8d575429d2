package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports the start of each drag and its direction to its callbacks.
 */
public class ObservableRecyclerView extends RecyclerView {

	public final DragReporter dragReporter = new DragReporter();

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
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
