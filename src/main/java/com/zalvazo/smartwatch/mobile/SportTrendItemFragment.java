/*
 * Draws two calorie trend charts, one for the last seven days and one for each day of the current
 * month. Each onResume rebuilds the day-key maps on the main thread and starts a worker thread.
 * The worker copies the maps under their locks, sums the caloric column of the sports table per
 * day, and posts one week message and then one month message to MainHandler. The handler, created
 * in onAttach on the main thread, fills and animates the charts there. The progress indicator
 * shown before the load is hidden after the month message, or in onPause if the worker is still
 * running.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;
import com.zalvazo.smartwatch.mobile.view.ChartViewTrend;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class SportTrendItemFragment extends SherlockFragment implements
		SlidingMenu.OnClosedListener {

	private static final String TAG = "SportTrendItemFragment";
	private static final String TimeFormatBase = "yyyy-MM-dd";
	private static final String TimeFormatDisplay = "MM.dd";
	/**
	 * Key i is the day i days before today; it is guarded by its own monitor because the loader
	 * thread reads it.
	 */
	private Map<Integer, TitleTimePackage> mTimeWeeks = new LinkedHashMap<Integer, TitleTimePackage>();
	/**
	 * Key i is the i-th day of the current month, as built by initTimeMonthTitles.
	 */
	private Map<Integer, TitleTimePackage> mTimeMonths = new LinkedHashMap<Integer, TitleTimePackage>();
	private static final int UPDATE_WEEK_CHART = 1;
	private static final int UPDATE_MONTH_CHART = 2;
	private MainHandler mHandler;
	private MainActivity hostActivity;
	private ChartViewTrend mWeekChartView;
	private ChartViewTrend mMonthChartView;
	private TextView mChartTip1;
	private TextView mChartTip2;
	private Thread mDataLoadThread;
	private TextView sport_month, sport_week;

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new MainHandler();
		hostActivity = (MainActivity) activity;
		// Removed again in onPause, so the sliding menu only calls back while this fragment is
		// resumed.
		hostActivity.getSlidingMenu().setOnClosedListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.sport_trend_item_layout, null);
		ViewPager mWeekPager = (ViewPager) view
				.findViewById(R.id.treand_item_week_viewPager);
		ViewPager mMonthPager = (ViewPager) view
				.findViewById(R.id.treand_item_month_viewPager);

		sport_month = (TextView) view.findViewById(R.id.sport_month);
		sport_week = (TextView) view.findViewById(R.id.sport_week);
		mChartTip1 = (TextView) view.findViewById(R.id.chart_tip1);
		mChartTip2 = (TextView) view.findViewById(R.id.chart_tip2);
		mWeekChartView = (ChartViewTrend) view
				.findViewById(R.id.linear_sport_week);
		mMonthChartView = (ChartViewTrend) view
				.findViewById(R.id.linear_sport_month);
		mChartTip1.setVisibility(View.GONE);
		mChartTip2.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The titles are rebuilt on every resume, so the charts follow a date change while the app
		// was in the background.
		initTimeTitles();
		initTimeMonthTitles();
		showSportDatasChartView();
	}

	@Override
	public void onPause() {
		super.onPause();
		hostActivity.getSlidingMenu().setOnClosedListener(null);
		if (mDataLoadThread != null && mDataLoadThread.isAlive()) {
			hidePDialog();
			// Hides the indicator here because the month message that would normally hide it may
			// never arrive.
			mDataLoadThread.interrupt();
		}
	}

	@Override
	public void onClosed() {
	}

	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_WEEK_CHART:
				mWeekChartView.setData(((SportDataPackage) msg.obj).getData(),
						((SportDataPackage) msg.obj).getDate());
				initAnimation(mWeekChartView);
				break;
			case UPDATE_MONTH_CHART:
				mMonthChartView.setData(
						((SportDataPackage) msg.obj).getData(),
						((SportDataPackage) msg.obj).getDate());
				initAnimation(mMonthChartView);
				// The month message is always sent after the week message, so hiding the indicator
				// here ends the whole load.
				hidePDialog();
				break;
			}
		}
	}

	private void showSportDatasChartView() {
		showPDialog();
		mDataLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SportDataPackage weekPackage = initSportWeekChart();
				SportDataPackage monthPackage = initSportMonthChart();
				Message msg = mHandler.obtainMessage();
				msg.obj = weekPackage;
				msg.what = UPDATE_WEEK_CHART;
				mHandler.sendMessage(msg);
				msg = mHandler.obtainMessage();
				msg.obj = monthPackage;
				msg.what = UPDATE_MONTH_CHART;
				mHandler.sendMessage(msg);
			}
		});
		mDataLoadThread.start();
	}

	private SportDataPackage initSportMonthChart() {
		Map<Integer, TitleTimePackage> months;
		synchronized (mTimeMonths) {
			// A snapshot lets the loop run without holding the lock while the database is queried.
			months = new LinkedHashMap<Integer, TitleTimePackage>(mTimeMonths);
		}
		String[] date = new String[months.size()];
		float[] data = new float[months.size()];
		for (int i = 0; i < months.size(); i++) {
			TitleTimePackage TitleTimePackage = months.get(i);
			// Labels are one-based, so key 0 is shown as "01" and key 30 as "31".
			date[i] = String.format("%02d", i + 1);
			data[i] = SqliteHelper.peekInstance().queryTotalValuesFromTable("",
					"sports", TitleTimePackage.getTime(),
					"caloric");
		}

		SportDataPackage mSportDataPackage = new SportDataPackage();
		mSportDataPackage.setData(data);
		mSportDataPackage.setDate(date);
		return mSportDataPackage;
	}

	private SportDataPackage initSportWeekChart() {
		Map<Integer, TitleTimePackage> weeks;
		synchronized (mTimeWeeks) {
			weeks = new LinkedHashMap<Integer, TitleTimePackage>(mTimeWeeks);
		}
		Log.i(TAG, "mTimeWeeks.size(): " + weeks.size());
		String[] date = new String[weeks.size()];
		float[] data = new float[weeks.size()];
		for (int i = 0; i < weeks.size(); i++) {
			TitleTimePackage TitleTimePackage = weeks.get(i);

			Log.i("TAG", TAG + TitleTimePackage.getTime());

			// Oldest day first in the chart
			date[weeks.size() - i - 1] = TitleTimePackage
					.getTimeDisplay();
			// The index is mirrored so that today, key 0, lands in the last slot. With 7 days, key
			// 0 goes to index 6 and key 6 to index 0.
			data[weeks.size() - i - 1] = SqliteHelper.peekInstance()
					.queryTotalValuesFromTable("",
							"sports",
							TitleTimePackage.getTime(),
							"caloric");
		}

		SportDataPackage mSportDataPackage = new SportDataPackage();
		mSportDataPackage.setData(data);
		mSportDataPackage.setDate(date);
		return mSportDataPackage;
	}

	private void initAnimation(View view) {
		// Stretches the chart vertically from 10% to full height, pivoting on the horizontal
		// center and the bottom edge, so the bars appear to grow upward.
		ScaleAnimation animation_scale = new ScaleAnimation(1, 1, 0.1f, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);

		animation_scale.setRepeatCount(0);
		animation_scale.setDuration(800);
		view.startAnimation(animation_scale);
	}

	/**
	 * Number of days in the current month, for example 28, 29, 30 or 31.
	 */
	public int getDayNum() {

		Calendar calendar = Calendar.getInstance();
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void initTimeTitles() {
		synchronized (mTimeWeeks) {
			mTimeWeeks.clear();
			for (int i = 0; i < 7; i++) {
				mTimeWeeks.put(i, new TitleTimePackage(TimeUtils.getLastDays(i,
						TimeFormatBase), TimeUtils.getLastDays(i, TimeFormatDisplay)));

				Log.i(TAG, "Base  :" + new TitleTimePackage(TimeUtils.getLastDays(i,
						TimeFormatBase), TimeUtils.getLastDays(i, TimeFormatDisplay)));
				Log.i(TAG, "Display" + TimeUtils.getLastDays(i, TimeFormatDisplay));
			}
		}

		// The heading spans from 6 days back to today, the same range as the map keys.
		if (mTimeWeeks.size() > 0)
			sport_week.setText((new StringBuilder())
					.append(getString(R.string.sport_week_trend))
					.append("(")
					.append(TimeUtils.getLastDays(mTimeWeeks.size() - 1,
							TimeFormatDisplay))
					.append("-")
					.append(TimeUtils.getLastDays(0, TimeFormatDisplay))
					.append(")").toString());
	}

	private void initTimeMonthTitles() {
		synchronized (mTimeMonths) {
			mTimeMonths.clear();
			// The bound is re-read on each pass; it gives one entry per day of the current month.
			for (int i = 0; i < getDayNum(); i++) {
				mTimeMonths.put(i, new TitleTimePackage(TimeUtils.getDaysByDayOfMonth(
						i, TimeFormatBase), i + ""));

			}
		}

		// Title shows the month as "yyyy-MM" by cutting the day part
		if (mTimeMonths.size() > 0)
			sport_month.setText((new StringBuilder())
					.append(getString(R.string.sport_month_trend))
					.append("(")
					.append(mTimeMonths
							.get(0)
							.getTime()
							.substring(
									0,
									mTimeMonths.get(0).getTime().length() - 3))
					.append(")").toString());

	}

	/**
	 * Carries the parallel label and value arrays from the worker thread to the handler; the two
	 * arrays always have equal length.
	 */
	class SportDataPackage {
		public String[] getDate() {
			return date;
		}

		public void setDate(String[] date) {
			this.date = date;
		}

		public float[] getData() {
			return data;
		}

		public void setData(float[] data) {
			this.data = data;
		}

		String[] date;
		float[] data;
	}

	/**
	 * Only acts while attached, since the host activity can be gone when a late load starts or
	 * ends.
	 */
	private void showPDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void hidePDialog() {
		if (getSherlockActivity() != null)
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
	}

}
