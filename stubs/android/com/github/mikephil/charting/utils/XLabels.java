// Stand-in for MPAndroidChart 1.x's XLabels (1.x is not served by any registry): how a chart draws
// its x labels (text size in dp).
package com.github.mikephil.charting.utils;

import android.graphics.Typeface;

public class XLabels {

	public static enum XLabelPosition {
		BOTTOM
	}

	private XLabelPosition mPosition = XLabelPosition.BOTTOM;
	private boolean mCenterXLabelText;
	private float mTextSize = 10f;
	private int mTextColor = 0xFF000000;
	private Typeface mTypeface;

	public void setPosition(XLabelPosition position) {
		mPosition = position;
	}

	public void setCenterXLabelText(boolean center) {
		mCenterXLabelText = center;
	}

	public boolean isCenterXLabelTextEnabled() {
		return mCenterXLabelText;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}

	public float getTextSize() {
		return mTextSize;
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
