/*
 * Fills an MPAndroidChart marker with the time and value of the highlighted entry. The time text
 * comes from the static HrReviewContentFragment.strs array at the entry's x index, so that array
 * must cover every x index in the chart data.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;
import com.zalvazo.smartwatch.mobile.HrReviewContentFragment;
import com.zalvazo.smartwatch.mobile.R;

public class MyMarkerView extends MarkerView {

	private TextView marker_time_tv;
	private TextView marker_index_tv;

	private Context mContext;

	public MyMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);

		mContext = context;
		marker_time_tv = (TextView)findViewById(R.id.marker_time_tv);
		marker_index_tv = (TextView)findViewById(R.id.marker_index_tv);
	}

	@Override
	public void refreshContent(Entry e, int dataSetIndex) {

		// Candle entries show their high value; other entries show their value followed by the
		// hr_bps unit string, both formatted with no decimals and thousands separators.
		if(e instanceof CandleEntry)
		{
			CandleEntry ce = (CandleEntry) e;

			String time = HrReviewContentFragment.strs[e.getXIndex()];
			marker_time_tv.setText(time);
			marker_index_tv.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));


		}
		else
		{
			String time = HrReviewContentFragment.strs[e.getXIndex()];
			marker_time_tv.setText(time);
			marker_index_tv.setText(Utils.formatNumber(e.getVal(), 0, true) + mContext.getString(R.string.hr_bps));

		}
	}

}
