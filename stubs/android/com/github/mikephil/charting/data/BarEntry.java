// Stand-in for MPAndroidChart 1.x's BarEntry (1.x is not served by any registry): one bar's value.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float val, int xIndex) {
		super(val, xIndex);
	}
}
