// Stand-in for MPAndroidChart 1.x's Legend (1.x is not served by any registry): the form, its size
// (dp) and the text a chart draws for each labelled series.
package com.github.mikephil.charting.utils;

import android.graphics.Typeface;

public class Legend {

	public static enum LegendForm {
		CIRCLE
	}

	private LegendForm mForm = LegendForm.CIRCLE;
	private float mFormSize = 8f;
	private int mTextColor = 0xFF000000;
	private Typeface mTypeface;

	public void setForm(LegendForm form) {
		mForm = form;
	}

	public void setFormSize(float size) {
		mFormSize = size;
	}

	public float getFormSize() {
		return mFormSize;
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
