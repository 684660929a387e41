// Stand-in for MPAndroidChart 1.x's CandleEntry (1.x is not served by any registry): an entry with a
// high and a low; its value is their middle.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

	private final float mHigh;

	public CandleEntry(int xIndex, float high, float low) {
		super((high + low) / 2f, xIndex);
		mHigh = high;
	}

	public float getHigh() {
		return mHigh;
	}
}
