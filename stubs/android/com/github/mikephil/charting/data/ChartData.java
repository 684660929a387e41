// Stand-in for MPAndroidChart 1.x's ChartData (1.x is not served by any registry): the x labels and
// the series of one chart, with the range of their values.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<D extends DataSet<? extends Entry>> {

	private final List<String> mXVals;
	private final List<D> mDataSets;

	public ChartData(List<String> xVals, List<D> dataSets) {
		mXVals = xVals != null ? xVals : new ArrayList<String>();
		mDataSets = dataSets != null ? dataSets : new ArrayList<D>();
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<D> getDataSets() {
		return mDataSets;
	}

	public int getEntryCount() {
		int count = 0;
		for (D set : mDataSets) {
			count += set.getYVals().size();
		}
		return count;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (D set : mDataSets) {
			for (Entry e : set.getYVals()) {
				min = Math.min(min, e.getVal());
			}
		}
		return min == Float.MAX_VALUE ? 0f : min;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (D set : mDataSets) {
			for (Entry e : set.getYVals()) {
				max = Math.max(max, e.getVal());
			}
		}
		return max == -Float.MAX_VALUE ? 0f : max;
	}
}
