/*
 * Shows a sleep review screen: a chart of sleep modes over time, a ring whose fill is the
 * light-sleep share, text totals and a list of sleep segments. A refresh is a chain of MainHandler
 * messages. UPDATE_DATA shows a spinner and a worker thread posts UPDATE_VIEWS, which posts
 * UPDATE_CHART, which draws the chart, then the texts, then the ring. Drawing the chart turns
 * mSleepTimeLineList into start/stop pairs in mSleepTimes, sums light and deep minutes per pair
 * from database rows grouped into runs, stores the totals and sizes the list. Refreshes are
 * scheduled from onResume and from OnDatasTransfered while the fragment is registered with
 * MainActivity.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.adapter.SleepTimeLineAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SleepTimeLineInfo;
import com.zalvazo.smartwatch.mobile.view.ChartView;
import com.zalvazo.smartwatch.mobile.view.TasksCompletedView;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the listener callbacks, only OnDatasTransfered does work; the others have empty bodies.
 */
public class HealthSleepContentFragment extends SherlockFragment implements OnSystemNotifyListenner
{
	public static final boolean DEBUG = false;

	private TasksCompletedView mTasksCompletedView;

	private TextView mTotalSleepTimeView;
	private TextView mTotalLightTimeView;
	private TextView mTotalDeepTimeView;

	private ListView mSleepTimeLineViews;

	private ChartView mChartView;
	private LinearLayout sleep_table_linear;

	/**
	 * Totals in minutes, since updateTextViews splits them with /60 and %60. They are reset and
	 * recomputed by calculateSleepDataByTime.
	 */
	private long totalSleepTime, totalLightSleepTime, totalDeepSleepTime;

	private String currentTime;

	private View rootView;

	/**
	 * Flat start/stop pairs: entry 2i starts a segment and entry 2i+1 stops it. This instance is
	 * handed to the timeline adapter and is later cleared and refilled in place before
	 * notifyDataSetChanged.
	 */
	private List<String> mSleepTimes = new ArrayList<String>();
	/**
	 * The first and last slots bound the database range for the chart and timeline queries; when
	 * this list is empty, both queries are skipped.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>();
	/**
	 * One entry per database row of the chart range, in cursor order; showTable places each in a
	 * five-minute bucket.
	 */
	private List<SleepChartUnit> mSleepChartUnits = new ArrayList<SleepChartUnit>();
	/**
	 * Runs of one non-zero sleep mode; extractSleepTime turns them into the pairs in mSleepTimes.
	 */
	private List<SleepTimeLineInfo> mSleepTimeLineList = new ArrayList<SleepTimeLineInfo>();
	private boolean mIsUpdate = false;

	private PullToRefreshScrollView mScrollView;

	private static final int ITEM_COUNT_REFRESH = 10;

	/**
	 * Count of list rows the set height covers; it grows by ITEM_COUNT_REFRESH per measuring pass
	 * and is capped at the adapter count.
	 */
	private int currentListViewShowItem;

	/**
	 * Message codes for mHandler. A refresh runs UPDATE_DATA, UPDATE_VIEWS, then UPDATE_CHART;
	 * UPDATE_LISTVIEWS_HEIGHT carries a height in arg1, and UPDATE_PROGRESS does nothing.
	 */
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_CHART = 1;
	public static final int UPDATE_DATA = 2;
	public static final int UPDATE_VIEWS = 3;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 4;

	public static HealthSleepContentFragment newInstance(String content)
	{
		HealthSleepContentFragment fragment = new HealthSleepContentFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The handler is created here, before onResume posts to it; built on the main thread, it
		// handles every message there, which the view updates in handleMessage rely on.
		mHandler = new MainHandler();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.sleep_review_content_layout, null);

		// initViews must run first, because initPullToRefreshView uses mScrollView, which
		// initViews looks up.
		initViews();

		initPullToRefreshView();
		
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		((MainActivity) this.getSherlockActivity()).addOnSystemNotifyListener(this);

		// Each resume schedules a full refresh one second later through the UPDATE_DATA chain.
		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 1000);
	}

	@Override
	public void onPause()
	{
		// Unregistering pairs with onResume, so OnDatasTransfered only schedules refreshes while
		// the fragment is resumed.
		super.onPause();

		((MainActivity) this.getSherlockActivity()).removeOnSystemNotifyListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initViews()
	{
		mTasksCompletedView = (TasksCompletedView) rootView.findViewById(R.id.tasksCompletedView);

		mTotalSleepTimeView = (TextView) rootView.findViewById(R.id.TotalSleepTime);

		mTotalLightTimeView = (TextView) rootView.findViewById(R.id.LightSleepTime);
		mTotalDeepTimeView = (TextView) rootView.findViewById(R.id.DeepSleepTime);

		sleep_table_linear = (LinearLayout) rootView.findViewById(R.id.sleep_table_linear);

		// The chart is not attached here; showTable adds it to sleep_table_linear on its first
		// draw.
		mChartView = new ChartView(getSherlockActivity().getApplicationContext(), null);

		// fixed chart container height of 250dp
		ViewGroup.LayoutParams lp = sleep_table_linear.getLayoutParams();
		// Density converts dp to pixels: at density 2.0 the container is 500 px tall. The params
		// object is changed in place.
		lp.height = (int) (250 * getActivity().getResources().getDisplayMetrics().density);

		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Bold.ttf");

		mTotalSleepTimeView.setTypeface(typeFace);

		mSleepTimeLineViews = (ListView) rootView.findViewById(R.id.sleep_timeline_list);
		mSleepTimeLineViews.setDivider(null);

		SleepTimeLineAdapter adapter = new SleepTimeLineAdapter(getSherlockActivity(), mSleepTimes);
		mSleepTimeLineViews.setAdapter(adapter);

		mScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.sleepReviewScrollView);
	}

	private void initPullToRefreshView()
	{
		// Starts at zero for each new view, so the first measuring pass covers ITEM_COUNT_REFRESH
		// rows.
		currentListViewShowItem = 0;
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// The task does no background work; its onPostExecute grows the measured list and
				// ends the pull animation.
				new GetMoreListItemTask().execute();
			}
		});
	}

	private void showPDialog()
	{
		// Guarded because delayed messages can arrive after the fragment has left its activity,
		// when getSherlockActivity returns null.
		if (getSherlockActivity() != null)
		{
			getSherlockActivity().setSupportProgress(10000);
			// 显示或者隐藏滚动条
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}

	}

	private void hidePDialog()
	{
		if (getSherlockActivity() != null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	private void calculateData()
	{
		// The worker only posts UPDATE_VIEWS, so the chain continues on the main thread; nothing
		// is computed on this thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(UPDATE_VIEWS);
			}
		}).start();
	}

	/**
	 * Splits the rows between startTime and stopTime into runs of equal sleepMode and returns one
	 * entry per run with a non-zero mode. For example, modes 1,1,2,0,1 give three entries: rows
	 * 1–2, row 3 and row 5. The list is empty when no row matches.
	 */
	private List<SleepTimeLineInfo> calculateSleepTimeLineData(String startTime, String stopTime)
	{
		List<SleepTimeLineInfo> sleepTimeLineList = new ArrayList<SleepTimeLineInfo>();

		boolean isTrue = true;

		SqliteHelper helper = SqliteHelper.peekInstance();

		int count = 0;

		Cursor sleepCursor = helper.queryTotalCountFromSleepTableCursor("", 65535, startTime, stopTime);

		if (sleepCursor.moveToFirst())
		{
			int sleepmode = sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode"));

			// isTrue turns false when moveToNext runs off the end, which ends this loop after the
			// last run is handled.
			while (isTrue)
			{
				/* count consecutive rows with the same sleep mode */
				do
				{
					count++;
					// On leaving this loop, count is the run length and the cursor sits on the
					// next run's first row or past the end; a run of 3 starting at row p leaves it
					// at p+3.
					if (!(isTrue = sleepCursor.moveToNext()))
					{
						break;
					}
				} while (sleepmode == sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode")));

				if (sleepmode != 0)
				{
					SleepTimeLineInfo sleepInfo = new SleepTimeLineInfo();

					// Rewinding by the run length returns to the run's first row; this also works
					// from past the end, which is one step after the last row.
					sleepCursor.move(-count);

					String start_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));
					String stop_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));

					count--;

					// moveToNext is tested before count, so after the run's last row is read the
					// cursor steps once more, onto the next run's first row, where the counting
					// loop left it. A one-row run keeps start equal to stop.
					while (sleepCursor.moveToNext() && count > 0)
					{
						stop_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));
						count--;
					}

					sleepInfo.setSleepMode(sleepmode);

					// start time moved five minutes earlier
					start_Time = TimeUtils.getLastTimeSec(start_Time, 300);

					// Because of the 300-second shift, a one-row run spans five minutes instead of
					// zero; rows 23:05–23:15 become 23:00–23:15.
					sleepInfo.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(start_Time, stop_Time));
					sleepInfo.setStartTime(start_Time);
					sleepInfo.setStopTime(stop_Time);
					sleepTimeLineList.add(sleepInfo);
				}

				// Reads the next run's mode from the row the cursor now sits on; this is skipped
				// at the end, where there is no row.
				if (isTrue)
				{
					sleepmode = sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode"));
				}
				
				count = 0;
			}
		}

		sleepCursor.close();

		return sleepTimeLineList;
	}

	/**
	 * Uses the same run grouping as the overload above, over the range from the top of the first
	 * slot's hour to the last slot's sleepTime. It clears and fills mSleepTimeLineList; with no
	 * slots, the list is left as it was.
	 */
	private void calculateSleepTimeLineData()
	{
		boolean isTrue = true;

		SqliteHelper helper = SqliteHelper.peekInstance();

		int count = 0;

		if (mSleepTimeSlot.size() != 0)
		{
			mSleepTimeLineList.clear();

			String startTime = mSleepTimeSlot.get(0).getSleepTime();
			String stopTime = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getSleepTime();

			// Appending :00:00 to the hour field gives the top of that hour, so the range also
			// holds rows before the first slot's exact sleep time.
			String initTime = mSleepTimeSlot.get(0).getTime() + ":00:00";
			Cursor sleepCursor = helper.queryTotalCountFromSleepTableCursor("", 65535, initTime, stopTime);

			if (sleepCursor.moveToFirst())
			{
				int sleepmode = sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode"));

				while (isTrue)
				{
					/* count consecutive rows with the same sleep mode */
					do
					{
						count++;
						if (!(isTrue = sleepCursor.moveToNext()))
						{
							break;
						}
					} while (sleepmode == sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode")));

					if (sleepmode != 0)
					{
						SleepTimeLineInfo sleepInfo = new SleepTimeLineInfo();

						sleepCursor.move(-count);

						String start_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));
						String stop_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));

						count--;

						while (sleepCursor.moveToNext() && count > 0)
						{
							stop_Time = sleepCursor.getString(sleepCursor.getColumnIndex("time"));
							count--;
						}

						sleepInfo.setSleepMode(sleepmode);

						// start time moved five minutes earlier
						start_Time = TimeUtils.getLastTimeSec(start_Time, 300);

						sleepInfo.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(start_Time, stop_Time));
						sleepInfo.setStartTime(start_Time);
						sleepInfo.setStopTime(stop_Time);

						mSleepTimeLineList.add(sleepInfo);
					}

					if (isTrue)
					{
						sleepmode = sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode"));
					}
					
					count = 0;
				}
			}

			sleepCursor.close();
		}
	}

	/**
	 * Adds up light (mode 1) and deep (mode 2) minutes over each pair in mSleepTimes; other modes
	 * add nothing, and an odd trailing entry is dropped by size()/2. For example, light runs of 30
	 * and 45 and a deep run of 60 give light 75, deep 60 and total 135.
	 */
	private void calculateSleepDataByTime()
	{
		totalSleepTime = 0;
		totalLightSleepTime = 0;
		totalDeepSleepTime = 0;

		for (int i = 0; i < mSleepTimes.size() / 2; i++)
		{
			List<SleepTimeLineInfo> list = calculateSleepTimeLineData(mSleepTimes.get(2 * i), mSleepTimes.get(2 * i + 1));

			if (list != null)
			{
				for (SleepTimeLineInfo slo : list)
				{
					if (slo.getSleepMode() == 1)
					{
						totalLightSleepTime += slo.getSleepDurationTime();
					}
					else if (slo.getSleepMode() == 2)
					{
						totalDeepSleepTime += slo.getSleepDurationTime();
					}
				}
			}
		}

		// totalSleepTime was zeroed above, so this is just light plus deep.
		totalSleepTime += (totalDeepSleepTime + totalLightSleepTime);
		// The totals are stored with currentTime on every pass.
		SqliteHelper.peekInstance().insertSleepTimeValue(null, currentTime, totalLightSleepTime, totalDeepSleepTime);
	}

	/**
	 * Builds one SleepChartUnit per row in the same range as the timeline query; with no slots,
	 * the unit list is only cleared.
	 */
	private void calculateSleepChartData()
	{
		SqliteHelper helper = SqliteHelper.peekInstance();

		mSleepChartUnits.clear();

		String startTime = null;

		if (mSleepTimeSlot.size() > 0)
		{
			startTime = mSleepTimeSlot.get(0).getSleepTime();

			String stopTime = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getSleepTime();

			String initTime = mSleepTimeSlot.get(0).getTime() + ":00:00";

			Cursor sleepCursor = helper.queryTotalCountFromSleepTableCursor("", 65535, initTime, stopTime);

			// Starting before the first row, moveToNext visits every row and does nothing on an
			// empty cursor.
			while (sleepCursor.moveToNext())
			{
				SleepChartUnit unit = new SleepChartUnit();

				String timeHM = sleepCursor.getString(sleepCursor.getColumnIndex("time"));

				int sleepMode = sleepCursor.getInt(sleepCursor.getColumnIndex("sleepMode"));

				unit.setTime(timeHM);
				unit.setSleepMode(sleepMode);

				mSleepChartUnits.add(unit);
			}

			sleepCursor.close();
		}
	}

	private void updateTextViews()
	{
		if (getSherlockActivity() != null)
		{
			// The total uses zero-padded hours and minutes, so 135 shows as 02h15'; the light and
			// deep lines are not padded, so 75 shows as 1h15'.
			combineStringTotalSleep(String.format("%02d", totalSleepTime / 60) + "", String.format("%02d", totalSleepTime % 60)
					+ "", "h", "'", 0xFF7A7A7A, mTotalSleepTimeView);

			combineStringOppositeSleep(getSherlockActivity().getResources().getString(R.string.sleep_review_light_sleep),
					(totalLightSleepTime / 60) + "h" + totalLightSleepTime % 60 + "'", 0xFF95D5FA, mTotalLightTimeView);

			combineStringOppositeSleep(getSherlockActivity().getResources().getString(R.string.sleep_review_deep_sleep),
					(totalDeepSleepTime / 60) + "h" + totalDeepSleepTime % 60 + "'", 0xFF28A1E6, mTotalDeepTimeView);

			// With no sleep recorded, pulling is turned off; otherwise only pull-from-end is
			// allowed, which shows more timeline rows.
			if (totalSleepTime == 0)
			{
				mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			else
			{
				if (mScrollView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END)
				{
					mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
			}
		}
	}

	/**
	 * Posting instead of calling showTable directly makes the drawing a later main-thread message,
	 * run after UPDATE_VIEWS returns.
	 */
	private void updateChart()
	{
		Message msg = Message.obtain();
		msg.what = UPDATE_CHART;

		mHandler.sendMessage(msg);
	}

	private class UpdateBarProgress extends AsyncTask<Long, Integer, Void>
	{
		@Override
		protected Void doInBackground(Long... params)
		{
			// Light time as a share of total sleep time, in degrees. Example: light 90, deep 180
			// gives 120. Only called when the total is not 0.
			double progress = params[0] * 360.0 / totalSleepTime;

			// Publishes each whole degree from 0 up to progress with a 1 ms pause, so
			// onProgressUpdate fills the ring step by step; 120 degrees give 121 updates.
			for (int i = 0; i <= progress; i++)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
				}
				this.publishProgress(i);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

			mTasksCompletedView.setProgress(progress[0]);
		}
	}

	private void updateProgressBar()
	{
		// This check keeps UpdateBarProgress from dividing by a zero total.
		if (totalSleepTime != 0)
		{
			mTasksCompletedView.setRingColor("#28a1e6");

			new UpdateBarProgress().execute((long) (totalLightSleepTime));
		}
	}

	/**
	 * Builds hour+symbol1+min+symbol2 and colors only the two symbols, leaving the digits in the
	 * view's own color; for 02h15' the spans cover h (2–3) and ' (5–6).
	 */
	private void combineStringTotalSleep(String hour, String min, String symbol1, String symbol2, int color, TextView v)
	{
		SpannableStringBuilder style = new SpannableStringBuilder(hour + symbol1 + min + symbol2);

		style.setSpan(new ForegroundColorSpan(color), hour.length(), hour.length() + symbol1.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置指定位置颜色
		style.setSpan(new ForegroundColorSpan(color), hour.length() + symbol1.length() + min.length(), hour.length()
				+ symbol1.length() + min.length() + symbol2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置指定位置颜色

		v.setText(style);
	}

	/**
	 * Leaves key in the view's style and makes the value after it 1.4 times larger and colored.
	 */
	private void combineStringOppositeSleep(String key, String oppositeValue, int color, TextView v)
	{
		SpannableStringBuilder style = new SpannableStringBuilder(key + oppositeValue);

		style.setSpan(new RelativeSizeSpan(1.4f), key.length(), key.length() + oppositeValue.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		style.setSpan(new ForegroundColorSpan(color), key.length(), key.length() + oppositeValue.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置指定位置颜色

		v.setText(style);
	}

	private void updateSleepTimeLineList()
	{
		setListViewHeightBasedOnChildren(mSleepTimeLineViews);
	}

	/**
	 * Measures the first currentListViewShowItem + ITEM_COUNT_REFRESH rows, capped at the adapter
	 * count, and posts their summed height to mHandler. With 23 rows, successive calls cover 10,
	 * 20, then 23 rows.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();

		// With no adapter or no rows, the row count and the list height keep their previous
		// values.
		if (listAdapter == null || listAdapter.getCount() == 0)
		{
			return;
		}

		int totalHeight = 0;

		int showItemCount = currentListViewShowItem;
		showItemCount += ITEM_COUNT_REFRESH;

		if (showItemCount >= listAdapter.getCount())
		{
			showItemCount = listAdapter.getCount();
		}

		for (int i = 0, len = showItemCount; i < len; i++)
		{
			// Each row is built fresh, with no convertView, only to be measured.
			View listItem = listAdapter.getView(i, null, listView);

			if (listItem != null)
			{
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}

		currentListViewShowItem = showItemCount;

		Message msg = mHandler.obtainMessage();

		msg.arg1 = totalHeight;
		msg.what = UPDATE_LISTVIEWS_HEIGHT;

		mHandler.sendMessage(msg);
	}

	/**
	 * Lays the chart units on a five-minute grid from the first unit's time. The index is minutes
	 * since the first unit divided by 5, so 23:00 to 23:30 gives size 6 and seven slots. The
	 * method then shows the chart and rebuilds the timeline from mSleepTimeLineList.
	 */
	private void showTable()
	{
		int size = 0;

		if (getSherlockActivity() != null)
		{
			if (mSleepChartUnits.size() > 0)
			{
				size = (int) TimeUtils.getOffsetTimes(mSleepChartUnits.get(0).getTime(),
						(mSleepChartUnits.get(mSleepChartUnits.size() - 1).getTime()))
						/ (1000 * 60 * 5);
			}

			float[] sets = new float[size + 1];
			String str_time[] = new String[size + 1];

			for (int i = 0; i < size + 1; i++)
			{
				// Every slot is first set to 4, so slots where no row lands keep that value;
				// str_time gets a label only where a unit lands.
				sets[i] = 4;
			}

			if (size >= 0)
			{
				float oldSetData = 0;

				for (int i = 0; i < mSleepChartUnits.size(); i++)
				{
					int positionIndex = (int) TimeUtils.getOffsetTimes(mSleepChartUnits.get(0).getTime(),
							mSleepChartUnits.get(i).getTime())
							/ (1000 * 60 * 5);

					if (positionIndex > sets.length || positionIndex < 0)
					{
						break;
					}

					sets[positionIndex] = mSleepChartUnits.get(i).getSleepMode();

					// start of a segment is moved five minutes earlier
					if (oldSetData != sets[positionIndex])
					{
						str_time[positionIndex] = TimeUtils.getLastTimeSec(mSleepChartUnits.get(i).getTime(), 300);
					}
					else
					{
						// A unit with the same mode as the one before it is still labelled five
						// minutes early when the slot before it holds the gap value 4; indices 0
						// and 1 skip this check.
						if (positionIndex > 1 && sets[positionIndex - 1] == 4)
						{
							str_time[positionIndex] = TimeUtils.getLastTimeSec(mSleepChartUnits.get(i).getTime(), 300);
						}
						else
						{
							str_time[positionIndex] = mSleepChartUnits.get(i).getTime();
						}
					}

					// oldSetData starts at 0, so a first unit with a non-zero mode gets the early
					// label.
					oldSetData = sets[positionIndex];
				}

				mChartView.setData(sets);
			}

			if (str_time.length != 0)
			{
				mChartView.setTime(str_time);

				// The chart is added to the container on the first load; after a data
				// transfer it is reused in place if it is already in the container.
				if (!mIsUpdate || mChartView.getParent() != sleep_table_linear)
				{
					if (mChartView.getParent() != null)
					{
						((ViewGroup) mChartView.getParent()).removeView(mChartView);
					}
					
					sleep_table_linear.addView(mChartView);
				}

				initAnimation(mChartView);

				// mSleepTimes and the totals are rebuilt here, and UPDATE_CHART runs this before
				// updateTextViews and updateProgressBar, so they see the new values.
				extractSleepTime(sets, str_time);
			}
		}
	}

	private void initAnimation(View view)
	{

		// Grows the view from 10% to full height, anchored at its bottom edge, once over 800 ms.
		ScaleAnimation animation_scale = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 1.0f);

		animation_scale.setRepeatCount(0);
		animation_scale.setDuration(800);

		view.startAnimation(animation_scale);
	}

	private void extractSleepTime(float[] sets, String[] str_time)
	{
		// With an empty timeline list, mSleepTimes, the totals and the list height keep their
		// previous values.
		if (!mSleepTimeLineList.isEmpty())
		{
			mSleepTimes.clear();

			for (SleepTimeLineInfo slo : mSleepTimeLineList)
			{
				mSleepTimes.add(slo.getStartTime());
				mSleepTimes.add(slo.getStopTime());
			}

			((SleepTimeLineAdapter) mSleepTimeLineViews.getAdapter()).notifyDataSetChanged();

			calculateSleepDataByTime();
			updateSleepTimeLineList();
		}
	}

	@Override
	public void OnDatasTransfered()
	{
		// Marks that later draws reuse the attached chart, then schedules a refresh in 600 ms
		// through the UPDATE_DATA chain.
		mIsUpdate = true;

		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 600);
	}

	@Override
	public void OnPushNotification(boolean isBind, String alias)
	{
	}

	@Override
	public void OnUserLogin()
	{
	}

	@Override
	public void OnUserLoginOut()
	{
	}

	@Override
	public void OnDeviceStatusChanged()
	{
	}

	@Override
	public void OnRefresh()
	{
	}

	/**
	 * One database row for the chart: its time string and its sleep mode.
	 */
	private class SleepChartUnit
	{
		private int sleepMode; // 睡眠类型
		private String time; // 起始时间

		public int getSleepMode()
		{
			return sleepMode;
		}

		public void setSleepMode(int sleepMode)
		{
			this.sleepMode = sleepMode;
		}

		public String getTime()
		{
			return time;
		}

		public void setTime(String time)
		{
			this.time = time;
		}

		public String toString()
		{
			return "SleepChartUnit [sleepMode=" + sleepMode + ", time=" + time + "]";
		}
	}

	// loads more list items on pull-to-refresh
	private class GetMoreListItemTask extends AsyncTask<Void, Void, String[]>
	{
		@Override
		protected String[] doInBackground(Void... params)
		{
			// Runs on a background thread, so the rows are measured in onPostExecute on the UI
			// thread. The measured height is handed to mHandler, and the layout change is made in
			// UPDATE_LISTVIEWS_HEIGHT.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			// Measures up to ten more rows into the list height, then ends the pull animation.
			HealthSleepContentFragment.this.updateSleepTimeLineList();
			mScrollView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * Hour slot: getTime() is the hour that gets :00:00 appended for query starts, and the last
	 * slot's getSleepTime() ends the query range.
	 */
	public class SleepTimeSlot
	{
		private String time; // 小时
		private String sleepTime; // 精确到分钟
		private int counts;
		private int index;

		public SleepTimeSlot()
		{
		}

		public SleepTimeSlot(String time, int counts)
		{
			this.time = time;
			this.counts = counts;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}

		public void setTime(String time)
		{
			this.time = time;
		}

		public void setSleeepTime(String sleeptime)
		{
			this.sleepTime = sleeptime;
		}

		public void setCounts(int counts)
		{
			this.counts = counts;
		}

		public String getTime()
		{
			return time;
		}

		public String getSleepTime()
		{
			return sleepTime;
		}

		public int getCounts()
		{
			return counts;
		}

		public int getIndex()
		{
			return index;
		}

		public String toString()
		{
			return "SleepTimeSlot [time=" + time + ", sleepTime=" + sleepTime + ", counts=" + counts + ", index=" + index
					+ "]";
		}
	}

	private MainHandler mHandler;

	/**
	 * Runs on the main thread's looper, so each step of the refresh chain and each layout change
	 * happens there.
	 */
	private class MainHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATE_PROGRESS:
				break;
			case UPDATE_CHART:
				showTable();
				updateTextViews();
				updateProgressBar();
				break;
			case UPDATE_DATA:
				// The spinner is shown before the worker starts and is hidden when UPDATE_VIEWS
				// arrives.
				showPDialog();
				calculateData();
				break;
			case UPDATE_VIEWS:
				updateChart();
				hidePDialog();
				break;
			case UPDATE_LISTVIEWS_HEIGHT:
				// Adds divider space between the shown rows, one fewer than the row count; 10 rows
				// of 60 px with 2 px dividers give 618 px.
				ViewGroup.LayoutParams params = mSleepTimeLineViews.getLayoutParams();
				params.height = msg.arg1
						+ mSleepTimeLineViews.getDividerHeight()
						* (currentListViewShowItem - 1);
				mSleepTimeLineViews.setLayoutParams(params);
				break;
			}
		}
	}
}
