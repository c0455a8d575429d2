/*
 * Scroll and drag callbacks; DragReporter calls onDownMotionEvent and onUpOrCancelMotionEvent.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onDownMotionEvent();

	void onUpOrCancelMotionEvent(ScrollState scrollState);
}
