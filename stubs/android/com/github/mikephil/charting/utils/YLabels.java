// Stand-in for MPAndroidChart 1.x's YLabels (1.x is not served by any registry): how many y labels
// and grid lines a chart draws, and their text.
package com.github.mikephil.charting.utils;

import android.graphics.Typeface;

public class YLabels {

	private int mLabelCount = 6;
	private int mTextColor = 0xFF000000;
	private Typeface mTypeface;

	public void setLabelCount(int count) {
		mLabelCount = Math.max(2, count);
	}

	public int getLabelCount() {
		return mLabelCount;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}
}
