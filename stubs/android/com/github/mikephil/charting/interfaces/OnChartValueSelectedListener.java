// Stand-in for MPAndroidChart 1.x's OnChartValueSelectedListener (1.x is not served by any registry):
// told when a tap selects a value or clears the selection.
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, int dataSetIndex);

	void onNothingSelected();
}
