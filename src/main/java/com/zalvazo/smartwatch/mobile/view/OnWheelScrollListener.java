package com.zalvazo.smartwatch.mobile.view;

/**
 * Told when a WheelView starts moving under a finger and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	/**
	 * Called once the wheel has settled, so getCurrentItem() already holds the final item.
	 */
	void onScrollingFinished(WheelView wheel);
}
