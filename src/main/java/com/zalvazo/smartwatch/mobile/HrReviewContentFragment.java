/*
 * Shows one day's heart-rate readings as a line chart over the 1440 minutes of the day, with a
 * list below it, inside a pull-to-refresh scroll view. onResume binds the views and the adapter,
 * then a delayed UPDATE_CHART message makes initData hand mLoadDbRunnable to the main-thread
 * handler. There initDb reloads list from the database for currentTime, rebuilds the chart and
 * resizes the list. The list height comes from measured rows and is applied through
 * UPDATE_LISTVIEWS_HEIGHT, and each pull-to-refresh grows the measured rows by ten. mHandler is
 * created in onAttach and must exist before initView runs.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.adapter.HrReviewContentAdapter;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.HeartRateInfo;
import com.zalvazo.smartwatch.mobile.view.MyMarkerView;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HrReviewContentFragment extends OriginalFragment implements
		OnClickListener {
	/**
	 * Minutes in a day; getData makes one x label per minute, and strs is sized to match.
	 */
	private static final int COUNT = 1440;

	private View view;

	private HrReviewContentAdapter mAdapter;

	private LineChart chart;

	private ListView hr_review_list;
	private PullToRefreshScrollView hr_review_scroll_view;
	private TextView hr_data_is_null;
	/**
	 * Rows added to the measured list height on each call of setListViewHeightBasedOnChildren.
	 */
	private static final int ITEM_COUNT_REFRESH = 10;
	/**
	 * How many list rows the current height covers; the height handler also uses it to count
	 * dividers, so it must match the rows measured.
	 */
	private int currentListViewShowItem;
	public static final int UPDATE_PROGRESS = 0x0000;
	public static final int UPDATE_CHART = 0x0001;
	public static final int UPDATE_DATA = 0x0002;
	public static final int UPDATE_VIEWS = 0x0003;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 0x0004;

	/**
	 * Static, so every instance of this fragment shares it; getData writes each reading's
	 * formatted time at its minute-of-day index, and slots it does not write keep values from
	 * earlier loads.
	 */
	public static String[] strs = new String[COUNT];

	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.CHINA);
	/**
	 * Set by getData and read by setupChart, so getData must run first on each load; 0 marks the
	 * placeholder chart with no readings.
	 */
	private int circleSize;
	/**
	 * sdf_hour and sdf_minute use the default locale and time zone, so the minute index in getData
	 * follows device local time.
	 */
	SimpleDateFormat sdf_hour = new SimpleDateFormat("HH");
	SimpleDateFormat sdf_minute = new SimpleDateFormat("mm");
	private Typeface mTf;
	private MainHandler mHandler;
	private String currentTime;
	/**
	 * Given to the adapter once in initAdapter and refilled in place by initDb, so it must be
	 * cleared and refilled rather than replaced.
	 */
	private List<HeartRateInfo> list = new ArrayList<HeartRateInfo>();

	private Runnable mLoadDbRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on the main thread, because it is posted to mHandler, which was created there
			// in onAttach.
			initDb();
			if (list.isEmpty()) {
				// With no readings the height handler sees zero rows, so it adds no divider
				// height.
				currentListViewShowItem = 0;
			}
			
			Message msg = new Message();
			msg.what = UPDATE_LISTVIEWS_HEIGHT;
			// Called directly rather than queued, so a height with arg1 of 0 is applied at once;
			// the message that setListViewHeightBasedOnChildren queued inside initDb arrives
			// afterwards and sets the measured height.
			mHandler.handleMessage(msg);
		}
	};
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new MainHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.hr_review_item_layout, null);
		hr_review_scroll_view = (PullToRefreshScrollView) view
				.findViewById(R.id.hr_review_scroll_view);
		initPullToRefreshView();
		chart = (LineChart) view.findViewById(R.id.hr_review_chart);
		
		mTf = Typeface.createFromAsset(hostActivity.getAssets(),
				"OpenSans-Bold.ttf");
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each return to this page schedules a fresh load through
		// UPDATE_CHART.
		initView();
		initAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	private void initAdapter(){
		// Wraps the field list, which initDb later refills and announces with
		// notifyDataSetChanged.
		mAdapter = new HrReviewContentAdapter(hostActivity, list);
		hr_review_list.setAdapter(mAdapter);
		// On the first resume the list is still empty, so this returns without posting a height.
		setListViewHeightBasedOnChildren(hr_review_list);
	}
	private void initView(){
		hr_data_is_null = (TextView) view.findViewById(R.id.hr_data_is_null);
		ImageButton hr_review_left_arrow = (ImageButton) view
				.findViewById(R.id.hr_review_left_arrow);
		ImageButton hr_review_right_arrow = (ImageButton) view
				.findViewById(R.id.hr_review_right_arrow);
		hr_review_list = (ListView) view.findViewById(R.id.hr_review_list);
		hr_review_list.setFocusable(false);
		hr_review_left_arrow.setOnClickListener(this);
		hr_review_right_arrow.setOnClickListener(this);
		
		// Delayed by 500 ms; handleMessage ignores it if the fragment has lost its activity by
		// then.
		mHandler.sendEmptyMessageDelayed(UPDATE_CHART, 500);
	}
	private void initDb(){
		// Cleared first so that a reload replaces the earlier readings instead of appending to
		// them.
		list.clear();
		
		SqliteHelper helper = SqliteHelper.getInstance(hostActivity);
		// The second argument is the day string stored through newInstance.
		Cursor cursor = helper.queryHeartRateTable("",currentTime);
		
		// A null cursor leaves list empty, which shows the empty-data text and the placeholder
		// chart.
		if(cursor != null){
			while(cursor.moveToNext()){
				HeartRateInfo info = new HeartRateInfo();
				info.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
				info.setUserID(cursor.getString(cursor.getColumnIndex("uid")));
				info.setBPM(cursor.getInt(cursor.getColumnIndex("bpm")));
				// TimeUtils.getTimeStamp turns the stored time string into milliseconds, which
				// getData formats into hour and minute.
				info.setRateTime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex("time"))));
				list.add(info);
			}
			cursor.close();
		}
		if(list.size()>0){
			hr_data_is_null.setVisibility(View.GONE);
		}else{
			hr_data_is_null.setVisibility(View.VISIBLE);
		}
		
		// getData sets circleSize, which setupChart reads next, so this order must stay.
		LineData data = getData(list);
		setupChart(chart, data, getResources().getColor(R.color.hr_chart_bg));
		mAdapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(hr_review_list);
	}
	private void initData() {
		
		// The thread only enqueues; mLoadDbRunnable itself runs on the main looper, where initDb
		// can touch views.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// postAtTime takes uptime milliseconds, and 500 is already past, so mLoadDbRunnable runs as soon
				// as the handler's queue reaches it.
				mHandler.postAtTime(mLoadDbRunnable, 500);
			}
		}).start();
		
	}

	/**
	 * Builds a page fragment and stores currentTime, the day key that initDb passes to
	 * queryHeartRateTable.
	 */
	public static HrReviewContentFragment newInstance(
			final ViewPager pager, final int position, final String currentTime, final String preTime, final String nextTime) {
		final HrReviewContentFragment f = new HrReviewContentFragment();

		f.setCurrentTime(currentTime);
		return f;
	}

	private void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
		
	}
	
	/**
	 * Sets the chart's look and interaction, attaches a marker view, then sets the data, styles
	 * the legend and axes and starts a two-second x animation.
	 */
	private void setupChart(LineChart chart, LineData data, int color) {

		
		chart.setStartAtZero(false);
		chart.setDrawYValues(false);
		chart.setDrawBorder(false);
		chart.setDrawHorizontalGrid(true);
		chart.setDescription("");
		chart.setNoDataTextDescription("");
		chart.setDrawVerticalGrid(false);
		chart.setDrawGridBackground(false);
		chart.setGridColor(0x70FFFFFF);
		chart.setGridWidth(1.25f);
		chart.setTouchEnabled(true);
		chart.setDragScaleEnabled(true);
		chart.setMinimumHeight(100);
		chart.setPinchZoom(true);

		chart.setUnit("");
		chart.setBackgroundColor(color);
		chart.setValueTypeface(mTf);




		MyMarkerView mv = new MyMarkerView(hostActivity,
		R.layout.custom_marker_view);
		// These offsets centre the marker horizontally and place it just above the touched point,
		// using its measured size.
		mv.setOffsets(-mv.getMeasuredWidth() / 2, -mv.getMeasuredHeight());
		chart.setMarkerView(mv);
		// No real data points: disable touch so the placeholder value can't be highlighted
		if (circleSize == 0) {
			chart.setTouchEnabled(false);
		}
		chart.setData(data);

		Legend l = chart.getLegend();
		l.setForm(Legend.LegendForm.CIRCLE);
		l.setFormSize(0f);

		l.setTextColor(Color.WHITE);
		l.setTypeface(mTf);
		YLabels y = chart.getYLabels();
		y.setTextColor(Color.WHITE);
		y.setTypeface(mTf);
		y.setLabelCount(4);

		XLabels x = chart.getXLabels();
		x.setTextColor(Color.WHITE);
		x.setPosition(XLabels.XLabelPosition.BOTTOM);
		x.setTypeface(mTf);


	chart.setMinimumHeight(200);
		chart.animateX(2000);
	}

	/**
	 * Called from GetMoreListItemTask after a pull-to-refresh; each call extends the measured rows
	 * by ITEM_COUNT_REFRESH.
	 */
	private void updateSleepTimeLineList() {
		setListViewHeightBasedOnChildren(hr_review_list);
	}

	// Grows the list by ITEM_COUNT_REFRESH items and posts the resulting height to the handler
	private void setListViewHeightBasedOnChildren(ListView listview) {
		ListAdapter listAdapter = listview.getAdapter();
		// With no adapter or no rows, nothing is posted and currentListViewShowItem keeps its
		// value.
		if (listAdapter == null || listAdapter.getCount() == 0) {

			return;
		}

		int totalHeight = 0;
		int count = currentListViewShowItem;
		count += ITEM_COUNT_REFRESH;
		// Caps the count at the row count; with 25 rows the counts go 10, 20, then 25 and stay
		// there.
		if (count >= listAdapter.getCount()) {
			count = listAdapter.getCount();
		}
		int len = count;
		for (int i = 0; i < len; i++) {
			// Each row view is built fresh with no convertView and measured unconstrained, so the
			// sum is the natural height of the first count rows, without dividers.
			View listItem = listAdapter.getView(i, null, listview);
			if (listItem != null) {
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}


		currentListViewShowItem = count;
		Message msg = mHandler.obtainMessage();
		// arg1 carries only the row heights; MainHandler adds divider space using
		// currentListViewShowItem, which was set just above.
		msg.arg1 = totalHeight;
		msg.what = UPDATE_LISTVIEWS_HEIGHT;
		mHandler.sendMessage(msg);
	}

	/**
	 * Builds the chart data from list: an x label for every minute, one entry per reading at its
	 * minute index, and a single placeholder point when there are none.
	 */
	private LineData getData(List<HeartRateInfo> list) {
		ArrayList<String> xVals = new ArrayList<String>();


		// One "HH:mm" label per minute of the day
		for (int i = 0; i < COUNT; i++) {
			xVals.add(String.format("%02d", i / 60) + ":"
					+ String.format("%02d", i % 60));
		}

		ArrayList<Entry> yVals = new ArrayList<Entry>();

		
		for(int i=0;i<list.size();i++){
			Long time = list.get(i).getRateTime();
			int bpm = list.get(i).getBPM();
			int num = 0;
			SimpleDateFormat sdf = new SimpleDateFormat(
					getString(R.string.hr_marker_date_format));
			try{
				// Minute of day from the local hour and minute; a reading at 14:37 gives 14*60+37
				// = 877.
				num = Integer.parseInt(sdf_hour.format(new Date(time)))*60+Integer.parseInt(sdf_minute.format(new Date(
						time)));
			// If parsing fails, num stays 0 and the reading lands at 00:00.
			strs[num] = sdf.format(time);}catch (java.lang.NumberFormatException e) {
			    e.printStackTrace();
			}
			// A single reading is added twice at the same index, giving the set two identical
			// entries.
			if(list.size() == 1){
				yVals.add(new Entry(bpm, num));
			
			}
			yVals.add(new Entry(bpm, num));
			
		}
		circleSize = 0;
		// With no readings, one entry of 50 at index 0 keeps the chart non-empty; it is drawn
		// without circles and, in setupChart, without touch.
		if(yVals.size()==0){
			float val=50;
			yVals.add(new Entry(val, 0));
			circleSize = 0;
		}else{
			// With readings, circles of size 3 mark each point and setupChart leaves touch on.
			circleSize = 3;
		}

		LineDataSet set1 = new LineDataSet(yVals, null);
		set1.setLineWidth(1.75f);
			set1.setCircleSize(circleSize);
		set1.setColor(Color.WHITE);
		set1.setCircleColor(Color.WHITE);
		set1.setHighLightColor(Color.WHITE);

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set1);

		return new LineData(xVals, dataSets);
	}

	/**
	 * Moves the parent's pager by one page; the cast requires the parent fragment to be an
	 * HrReviewFragment.
	 */
	private void setViewPageIndex(boolean right) {
		int currentItem = ((HrReviewFragment) getParentFragment())
				.getViewPager().getCurrentItem();
		if (right) {
			currentItem++;
		} else {
			currentItem--;
		}
		((HrReviewFragment) getParentFragment()).getViewPager().setCurrentItem(
				currentItem, true);
	}

	@Override
	public void onClick(View v) {
		// Left goes to the lower page index, which HrReviewFragment assigns to an earlier day;
		// right goes one day later.
		switch (v.getId()) {
		case R.id.hr_review_left_arrow:

			setViewPageIndex(false);
			break;
		case R.id.hr_review_right_arrow:
			
				setViewPageIndex(true);
			break;

		}
	}


	private void initPullToRefreshView() {
		// Called from onCreateView, so each new view starts measuring from zero rows.
		currentListViewShowItem = 0;

		hr_review_scroll_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						String label = DateUtils.formatDateTime(
								getSherlockActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// The list grows in the task's onPostExecute, which also ends the refresh.
						new GetMoreListItemTask().execute();
					}
				});
	}

	@Override
	public void OnDatasTransfered() {
		// A data-transfer notice triggers the same delayed reload that initView schedules.
		mHandler.sendEmptyMessageDelayed(UPDATE_CHART, 500);
	}

	/**
	 * Runs on the main thread, where onAttach created it; UPDATE_CHART starts a reload and both
	 * height codes resize the list.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CHART:
				// Skips the reload once the fragment has no activity, since initDb uses
				// hostActivity and resources.
				if (getSherlockActivity() == null) {
					return;
				}
				initData();
				break;
			case UPDATE_VIEWS:
			case UPDATE_LISTVIEWS_HEIGHT:
				android.view.ViewGroup.LayoutParams params = hr_review_list
						.getLayoutParams();
				// Height is the rows plus the dividers between them; 3 rows of 60 px with 2 px
				// dividers give 180 + 2*2 = 184.
				params.height = msg.arg1
						+ hr_review_list.getDividerHeight()
						* Math.max(currentListViewShowItem - 1, 0);
				hr_review_list.setLayoutParams(params);
				break;
			}
		}
	}

	/**
	 * Its background step does nothing; it only moves the list growth and the end of the refresh
	 * into onPostExecute.
	 */
	private class GetMoreListItemTask extends
			AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			
			// Result is always null. The list grows in onPostExecute, on the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the main thread, grows the list and ends the pull-to-refresh spinner.
			updateSleepTimeLineList();
			hr_review_scroll_view.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
