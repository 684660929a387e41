/*
 * Serves a wheel's labels from an array, keeping a reference to the array rather than copying it.
 * Null items become null labels, and the maximum length is the length of the longest label.
 */
package com.zalvazo.smartwatch.mobile.adapter;

/**
 * Wheel adapter over an array: item i shows items[i].toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] mItems;

	public ArrayWheelAdapter(T[] items) {
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes and null entries both give null rather than throwing.
		if (mItems == null || index < 0 || index >= mItems.length || mItems[index] == null) {
			return null;
		}
		return mItems[index].toString();
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		if (mItems != null) {
			for (int i = 0; i < mItems.length; i++) {
				if (mItems[i] != null) {
					max = Math.max(max, mItems[i].toString().length());
				}
			}
		}
		return max;
	}
}
