// Stand-in for MPAndroidChart 1.x's DataSet (1.x is not served by any registry): the entries of one
// series, its label and colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

	private final List<T> mYVals;
	private final String mLabel;
	private int[] mColors = new int[] { 0xFF8CEAFF };

	public DataSet(List<T> yVals, String label) {
		mYVals = yVals != null ? yVals : new ArrayList<T>();
		mLabel = label;
	}

	public void setColor(int color) {
		mColors = new int[] { color };
	}

	public void setColors(int[] colors) {
		mColors = colors;
	}

	/** The colour of the entry at position i; colours repeat when there are fewer than entries. */
	public int getColor(int i) {
		return mColors[i % mColors.length];
	}

	public List<T> getYVals() {
		return mYVals;
	}

	public String getLabel() {
		return mLabel;
	}
}
