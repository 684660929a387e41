package com.zalvazo.smartwatch.mobile.adapter;

/**
 * Wheel adapter over the whole numbers from minValue to maxValue, both included: item 0 is
 * minValue. (0, 9) gives the ten digits, so each index equals its digit.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int mMinValue;
	private int mMaxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return Integer.toString(mMinValue + index);
	}

	@Override
	public int getMaximumLength() {
		return Math.max(Integer.toString(mMinValue).length(), Integer.toString(mMaxValue).length());
	}
}
