/*
 * Callback pair for when scrolling of a WheelView starts and when it finishes.
 */
package com.open.wheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
