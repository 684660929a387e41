// Stand-in for MPAndroidChart 1.x's BarData (1.x is not served by any registry): a bar chart's data.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

	public BarData(List<String> xVals, List<BarDataSet> dataSets) {
		super(xVals, dataSets);
	}
}
