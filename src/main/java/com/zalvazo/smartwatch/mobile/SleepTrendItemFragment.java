/*
 * Builds two sleep charts, one for seven daily keys counted back from today and one for every day
 * of the current month. onResume waits for any earlier loader thread, rebuilds the date keys and
 * starts a new loader. For each day, the loader either sums totals already stored in the database
 * or rebuilds that day's sleep from hourly slot queries, saves the new totals, and writes them
 * into the day's TitleTimePackage. It then posts a message, and the UI-thread handler draws the
 * week chart, then the month chart, then hides the progress indicator. The slot and timeline lists
 * are scratch state shared by every day, so days are processed one at a time.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwatch.mobile.SleepReviewContentFragment.SleepTimeSlot;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;
import com.zalvazo.smartwatch.mobile.data.mode.SleepTimeLineInfo;
import com.zalvazo.smartwatch.mobile.view.ChartViewTrend;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SleepTrendItemFragment extends SherlockFragment {

	private static final String TAG = "SleepTrendItemFragment";
	private ChartViewTrend mSleepChartView;
	private ChartViewTrend mSleepMonthChartView;
	private View view;
	/**
	 * Created in onAttach; the loader thread only posts messages to it and never touches views
	 * itself.
	 */
	private MainHandler mHandler;

	private static final int UPDATE_WEEK_CHART = 1;
	private static final int UPDATE_MONTH_CHART = 2;
	/**
	 * Hourly counts above this value count as core sleep hours; counts from 1 to 8 are only taken
	 * as edges of a sleep period.
	 */
	private static final int SLEEP_TIME_BASE = 8;

	/**
	 * Rebuilt for each day in hour order and reused by the next day, so the per-day steps must not
	 * overlap.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>(); // 每天睡眠开始时间 点
	/**
	 * Runs of equal non-zero sleepMode found between the first and last slot of the current day.
	 */
	private List<SleepTimeLineInfo> mSleepTimeLineList = new ArrayList<SleepTimeLineInfo>();
	/**
	 * Flattened start/stop pairs from mSleepTimeLineList: even positions are starts, odd positions
	 * are stops.
	 */
	private List<String> mSleepTimes = new ArrayList<String>();
	
	private Thread mDataLoadThread;

	/**
	 * Keys run from 0 to size-1 and are read with get(i) by key, so every key in that range must
	 * exist before the loader runs.
	 */
	private Map<Integer, TitleTimePackage> mTimeWeeks = new LinkedHashMap<Integer, TitleTimePackage>();
	private Map<Integer, TitleTimePackage> mTimeMonths = new LinkedHashMap<Integer, TitleTimePackage>();

	private static final String TimeFormatDisplay = "MM.dd";
	private static final String TimeFormatBase = "yyyy-MM-dd";
	private static final String TimeCurrentMonth = "yyyy-MM";

	private TextView sleepWeek;
	private TextView sleepMonth;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The no-argument Handler binds to the looper of the thread calling onAttach, so messages
		// posted from the loader are handled on the UI thread.
		mHandler = new MainHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_trend_item_layout, null);
		sleepWeek = (TextView) view.findViewById(R.id.sport_week);
		sleepMonth = (TextView) view.findViewById(R.id.sport_month);

		mSleepChartView = (ChartViewTrend) view
				.findViewById(R.id.linear_sport_week);
		mSleepMonthChartView = (ChartViewTrend) view
				.findViewById(R.id.linear_sport_month);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The old loader reads and writes mTimeWeeks and mTimeMonths, so it must finish before the
		// maps are cleared and refilled below.
		if (mDataLoadThread != null) {
			try {
				mDataLoadThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared, then carries on reloading anyway.
				Thread.currentThread().interrupt();
			}
		}
		// Both key maps must be filled before initDatas, because the loader reads them with get()
		// from its first step.
		initTimeTitles();
		initTimeMonthTitles();
		initDatas();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loader checks for interruption only between days, so the current day may still
		// finish; the interrupted loader never posts its chart message, so the indicator is hidden
		// here.
		if(mDataLoadThread != null && mDataLoadThread.isAlive()) {
			hidePDialog();
			mDataLoadThread.interrupt();
		}
	}

	public void initsleepWeekChart() {
		Log.i(TAG, "  initsleepWeekChart()");
		if (getActivity() != null) {
			float[] totalLightTimes = new float[mTimeWeeks.size()];
			float[] totalDeepTimes = new float[mTimeWeeks.size()];
			String[] weeks = new String[mTimeWeeks.size()];
			for (int i = 0; i < mTimeWeeks.size(); i++) {
				Log.i(TAG, "getTotalLightSleepTime :"
						+ mTimeWeeks.get(i).getTotalLightSleepTime()
						+ "  getTotalDeepSleepTime : "
						+ mTimeWeeks.get(i).getTotalDeepSleepTime()
						+ "  getTimeDisplay :"
						+ mTimeWeeks.get(i).getTimeDisplay());
				// Reverses key order: with 7 entries, key 6 lands at index 0 and key 0 (the
				// title's end day) at index 6, so the chart runs left to right from the title's
				// start day to its end day.
				totalLightTimes[mTimeWeeks.size() - i - 1] = mTimeWeeks.get(i)
						.getTotalLightSleepTime();
				totalDeepTimes[mTimeWeeks.size() - i - 1] = mTimeWeeks.get(i)
						.getTotalDeepSleepTime();
				weeks[mTimeWeeks.size() - i - 1] = mTimeWeeks.get(i)
						.getTimeDisplay();
			}

			mSleepChartView.setData(totalLightTimes, totalDeepTimes, weeks);
			initAnimation(mSleepChartView);
		}
	}

	public void initsleepMonthChart() {
		if (getActivity() != null) {
			float[] lightTimes = new float[mTimeMonths.size()];
			float[] deepTimes = new float[mTimeMonths.size()];
			String[] months = new String[mTimeMonths.size()];

			for (int i = 0; i < mTimeMonths.size(); i++) {
				lightTimes[i] = mTimeMonths.get(i).getTotalLightSleepTime();
				deepTimes[i] = mTimeMonths.get(i).getTotalDeepSleepTime();
				// The display value is the key as a string, so key 0 is labelled "01" and key 9 is
				// labelled "10".
				months[i] = String.format("%02d", Integer.parseInt(mTimeMonths
						.get(i).getTimeDisplay()) + 1);
			}

			mSleepMonthChartView.setData(lightTimes, deepTimes, months);
			initAnimation(mSleepMonthChartView);
		}
	}

	private void initDatas() {
		showPDialog();
		mDataLoadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The loop counter maps to key 6-i: i=6 reads key 0 and i=0 reads key 6. The
				// counter is passed as offset, and the result is written back to key 6-offset.
				for (int i = 6; i >= 0; i--) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					// 周
					String time = mTimeWeeks.get(6 - i).getTime();
					String nextTime = null;
					// For key k, nextTime comes from key k-1 and preTime from key k+1; key 0 gets
					// no nextTime and key 6 gets no preTime.
					if (i != mTimeWeeks.size() - 1) {
						nextTime = mTimeWeeks.get(6 - i - 1).getTime();
					}
					String preTime = null;
					if ((6 - i) != 6) {
						preTime = mTimeWeeks.get(6 - i + 1).getTime();
					}
					
					// Days with stored totals skip the hourly recomputation; today's may still grow.
					if (!time.equals(TimeUtils.getLastDays(0, TimeFormatBase))
							&& SqliteHelper.peekInstance().isSleepTimeExist(null, time)) {
						getSleepTimesFromTable(1, i, time);
					} else {
						getSleepTimeSlot(1, i, time, nextTime, preTime);
					}
				}

				// Month keys are neighbours the other way round: nextTime is key i+1 and preTime
				// is key i-1, with none at the last and first key.
				for (int i = 0; i < mTimeMonths.size(); i++) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					// 月
					String time = mTimeMonths.get(i).getTime();
					String nextTime = null;
					if (i != mTimeMonths.size() - 1) {
						nextTime = mTimeMonths.get(i + 1).getTime();
					}
					String preTime = null;
					if ((i) != 0) {
						preTime = mTimeMonths.get(i - 1).getTime();
					}
					if (!time.equals(TimeUtils.getLastDays(0, TimeFormatBase)) && SqliteHelper.peekInstance()
							.isSleepTimeExist(null, time)) {
						getSleepTimesFromTable(2, i, time);
					} else {
						getSleepTimeSlot(2, i, time, nextTime, preTime);
					}
				}
				// Only the week message is sent here; the handler queues the month update after
				// drawing the week.
				updatesleepWeekChart();
			}
		});
		mDataLoadThread.start();
	}

	private void initAnimation(View view) {
		// Scales only the height, from 0.1 to full, pivoting at the bottom centre, so the bars
		// grow upward over 800 ms.
		ScaleAnimation animation_scale = new ScaleAnimation(1.0f, 1.0f, 0.1f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		animation_scale.setRepeatCount(0);
		animation_scale.setDuration(800);
		view.startAnimation(animation_scale);
	}

	private void showPDialog() {
		if(getSherlockActivity() != null) {	
			// 10000 is the end of the window progress scale.
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	private void updatesleepWeekChart() {
		Message message = Message.obtain();
		message.what = UPDATE_WEEK_CHART;
		// A zero delay still goes through the handler's queue, which moves the chart update off
		// the loader thread.
		mHandler.sendMessageDelayed(message, 0);
	}

	private void updatesleepMonthChart() {
		Message message = Message.obtain();
		message.what = UPDATE_MONTH_CHART;
		mHandler.sendMessageDelayed(message, 0);
	}

	public int getDayNum() {
		Calendar cd = Calendar.getInstance();
		// Returns the length of the current month, for example 30 for a 30-day month or 28 or 29
		// for February.
		return cd.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void initTimeTitles() {
		mTimeWeeks.clear();
		// Key i holds getLastDays(i); the title below spans getLastDays(6) to getLastDays(0).
		for (int i = 0; i < 7; i++) {
			mTimeWeeks.put(i, new TitleTimePackage(TimeUtils.getLastDays(i,
					TimeFormatBase), TimeUtils
					.getLastDays(i, TimeFormatDisplay)));
		}
		if (mTimeWeeks.size() > 0) {
			// 周 (MM.dd-MM.dd)
			sleepWeek.setText(getString(R.string.week_trend)
					+ "("
					+ TimeUtils.getLastDays(mTimeWeeks.size() - 1,
							TimeFormatDisplay)
					+ "-"
					+ TimeUtils.getLastDays(0, TimeFormatDisplay) + ")");
		}
	}

	private void initTimeMonthTitles() {
		mTimeMonths.clear();
		int monthDays = getDayNum();
		for (int i = 0; i < monthDays; i++) {
			mTimeMonths.put(i, new TitleTimePackage(TimeUtils.getDaysByDayOfMonth(i, TimeFormatBase),
					String.valueOf(i)));
		}

		// Cutting three characters off a yyyy-MM-dd key removes the "-dd" part and leaves the year
		// and month for the title.
		if (mTimeMonths.size() > 0) {
			// 月 YYYY-MM
			String time = mTimeMonths.get(0).getTime();
			sleepMonth.setText(getString(R.string.month_trend)
					+ "("
					+ time.substring(0,
							mTimeMonths.get(0).getTime().length() - 3) + ")");
		}
	}

	/**
	 * Chains the two updates so the month chart is always drawn after the week chart, and the
	 * indicator is hidden only after both.
	 */
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_WEEK_CHART:
				initsleepWeekChart();
				updatesleepMonthChart();
				break;
			case UPDATE_MONTH_CHART:
				initsleepMonthChart();
				hidePDialog();
				break;
			}
		}
	}

	private void getSleepTimeSlot(int type, int offset, String currentDayTime,
			String currentNextTime, String currentPreTime) {
		SqliteHelper helper = SqliteHelper.peekInstance();
		// When no data exists for the day, the else branch below leaves this list empty, so zero
		// totals are recorded for the day.
		mSleepTimeSlot.clear();

		if (helper.isTodaySleepTimeExist(null, currentDayTime)) {
			StringBuilder queryTime = new StringBuilder();
			SleepTimeSlot timeSlot = null;
			// Each query key is the day followed by a two-digit hour, "00" through "23".
			for (int i = 0; i < 24; i++) {
				queryTime.append(currentDayTime).append(" ")
				.append(String.format("%02d", i));
				timeSlot = helper.querySleepTableSleepSlot("", queryTime.toString());
				if(timeSlot != null) {
					if (timeSlot.getCounts() > SLEEP_TIME_BASE) {
						timeSlot.setIndex(i);
						mSleepTimeSlot.add(timeSlot);
					} else {
						// A size of at least i means every hour from 0 to i-1 was added. So the
						// scan stops only after a run of strong hours that starts at hour 0,
						// keeping one trailing weak hour if its count is positive. Otherwise weak
						// hours are skipped and scanning goes on.
						if(i > 0) {
							if(mSleepTimeSlot.size() > (i - 1)) {
								SleepTimeSlot preSlot = mSleepTimeSlot.get(i - 1);
								if(preSlot.getIndex() == (i - 1) && preSlot.getCounts() > SLEEP_TIME_BASE) {
									if(timeSlot.getCounts() > 0) {
										timeSlot.setIndex(i);
										mSleepTimeSlot.add(timeSlot);
									}
								}
								break;
							}
						}
					}
				}
				queryTime.delete(0, queryTime.length());
			}
			
			if (mSleepTimeSlot.size() > 0) {
				if(currentNextTime != null) {
					// 检测后一个天的零点
					if (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() == 23 
							&& mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getCounts() > SLEEP_TIME_BASE) {
						queryTime.append(currentNextTime).append(" ")
						.append(String.format("%02d", 0));
						timeSlot = helper.querySleepTableSleepSlot("", queryTime.toString());
						if(timeSlot != null) {
							if(timeSlot.getCounts() > SLEEP_TIME_BASE) {
								// Walks back from the end, removing each strong slot and then the
								// first slot at or below the threshold, and stops there; earlier
								// slots are kept.
								for(int j = mSleepTimeSlot.size() - 1; j >= 0; j--) {
									if(mSleepTimeSlot.get(j).getCounts() <= SLEEP_TIME_BASE) {
										mSleepTimeSlot.remove(j);
										break;
									} else {
										mSleepTimeSlot.remove(j);
									}
								}
							}
						}
						queryTime.delete(0, queryTime.length());
					}
				}
				
				if(mSleepTimeSlot.size() > 0) {
					// Adds the hour just before the first slot as a leading edge if its count is
					// positive, and records its sleep time from the first row querySleepsTable
					// returns.
					if(mSleepTimeSlot.get(0).getIndex() > 0) {
						queryTime.append(currentDayTime).append(" ")
						.append(String.format("%02d", mSleepTimeSlot.get(0).getIndex() - 1));
						timeSlot = helper.querySleepTableSleepSlot("", queryTime.toString());
						
						if(timeSlot != null) {
							if(timeSlot.getCounts() > 0) {
								timeSlot.setIndex(mSleepTimeSlot.get(0).getIndex() - 1);
								Cursor lastTime = helper.querySleepsTable("", 65535, timeSlot.getTime());
								if(lastTime.moveToNext()) {
									timeSlot.setSleeepTime(lastTime.getString(lastTime.getColumnIndex("time")));
								}
								lastTime.close();; 
								
								mSleepTimeSlot.add(0, timeSlot);
							}
						}
						queryTime.delete(0, queryTime.length());
					} else {
						// Sleep starts at hour 0, so the period may have begun on the previous
						// day. That day is scanned from hour 23 down to hour 1: strong hours are
						// prepended, the first weak non-zero hour is prepended with its sleep time
						// and ends the scan, and a missing or zero hour ends it too.
						if(currentPreTime != null) {
							queryTime.delete(0, queryTime.length());
							for(int p = 23; p > 0; p--) {
								queryTime.append(currentPreTime).append(" ")
								.append(String.format("%02d", p));
								timeSlot = helper.querySleepTableSleepSlot("", queryTime.toString());
								if(timeSlot != null && timeSlot.getCounts() != 0) {
									if(timeSlot.getCounts() > SLEEP_TIME_BASE) {
										timeSlot.setIndex(p);
										mSleepTimeSlot.add(0, timeSlot);
									} else {
										if(timeSlot.getCounts() > 0) {
											timeSlot.setIndex(p);
											mSleepTimeSlot.add(0, timeSlot);
											Cursor lastTime = helper.querySleepsTable("", 65535, timeSlot.getTime());
											if(lastTime.moveToNext()) {
												timeSlot.setSleeepTime(lastTime.getString(lastTime.getColumnIndex("time")));
											}
											lastTime.close();
											break;
										}
									}
								} else {
									break;
								}
								queryTime.delete(0, queryTime.length());
							}
						}
					}
				}
			}

			// Order matters: short periods are filled in first, then the timeline is built from
			// the first and last slot, then the totals are computed from that timeline.
			searchShortSleepTime(currentDayTime, currentNextTime, currentPreTime);
			calculateSleepTimeLineData();
			calculateSleepDataByTime(type, offset, currentDayTime);
		} else {
			calculateSleepDataByTime(type, offset, currentDayTime);
			return;
		}
	}
	
	private void searchShortSleepTime(String currentDayTime, String currentNextTime, String currentPreTime) {
		StringBuilder queryTime = new StringBuilder();
		SqliteHelper helper = SqliteHelper.peekInstance();
		// A full list of 24 slots means every hour is already covered, so no gaps are filled.
		if (mSleepTimeSlot.size() < 24) {
			if (mSleepTimeSlot.size() > 0) {
				// Unless the last slot's sleep time falls on nextTime, every later hour of this
				// day with a positive count is appended.
				if(currentNextTime == null
						|| !mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getSleepTime().contains(currentNextTime)) {
					for(int m = (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() + 1); m < 24; m++) {
						queryTime.append(currentDayTime).append(" ")
						.append(String.format("%02d", m));
						SleepTimeSlot slot = helper.querySleepTableSleepSlot("", queryTime.toString());
						if(slot != null && slot.getCounts() > 0) {
							slot.setIndex(m);
							mSleepTimeSlot.add(slot);
						}
						queryTime.delete(0, queryTime.length());
					}
				}
				
				// Likewise, unless the first slot's sleep time falls on preTime, earlier hours of
				// this day with positive counts are prepended, each one becoming the new first
				// slot.
				if(currentPreTime == null
						|| !mSleepTimeSlot.get(0).getSleepTime().contains(currentPreTime)) {
					for(int n = mSleepTimeSlot.get(0).getIndex() - 1; n >= 0; n--) {
						queryTime.append(currentDayTime).append(" ")
						.append(String.format("%02d", n));
						SleepTimeSlot slot = helper.querySleepTableSleepSlot("", queryTime.toString());
						if(slot != null && slot.getCounts() > 0) {
							slot.setIndex(n);
							mSleepTimeSlot.add(0, slot);
						}
						queryTime.delete(0, queryTime.length());
					}
				}
			} else {
				queryTime.delete(0, queryTime.length());
				for(int m = 0; m < 24; m++) {
					queryTime.append(currentDayTime).append(" ")
					.append(String.format("%02d", m));
					SleepTimeSlot slot = helper.querySleepTableSleepSlot("", queryTime.toString());
					if(slot != null && slot.getCounts() > 0) {
						// Only the first hour found gets a sleep time, which later serves as the
						// start of the timeline query.
						if(mSleepTimeSlot.size() == 0) {
							// 添加睡眠开始时间
							Cursor lastTime = helper.querySleepsTable("", 65535, slot.getTime());
							if(lastTime.moveToNext()) {
								slot.setSleeepTime(lastTime.getString(lastTime.getColumnIndex("time")));
							}
							lastTime.close();
						}
						slot.setIndex(m);
						mSleepTimeSlot.add(slot);
					}
					queryTime.delete(0, queryTime.length());
				}
			}
			
			// 只有一个计数为1的时间段时丢弃
			if(mSleepTimeSlot.size() == 1) {
				if(mSleepTimeSlot.get(0).getCounts() == 1) {
					mSleepTimeSlot.remove(0);
				}
			}
		} 
	}
	
	/**
	 * Groups consecutive rows between the two times into runs of equal sleepMode. Each non-zero
	 * run becomes one entry timed from its first row to its last; runs of mode 0 are skipped.
	 */
	private List<SleepTimeLineInfo> calculateSleepTimeLineData(String startTime, String stopTime) {
		List<SleepTimeLineInfo> timeLineInfos = new ArrayList<SleepTimeLineInfo>();
		SqliteHelper SqliteHelper = null;
		// peekInstance is static, so calling it through this null local of the same type still
		// works.
		SqliteHelper = SqliteHelper.peekInstance();
		Cursor allSleepTimeLineInfos = null;
		int count = 0;
		boolean flag = true;
		
		allSleepTimeLineInfos = SqliteHelper.queryTotalCountFromSleepTableCursor("", 65535, startTime, stopTime);
		if (allSleepTimeLineInfos.moveToFirst()) {
			// 第一条睡眠时间
			int sleepStatus = allSleepTimeLineInfos.getInt(allSleepTimeLineInfos
					.getColumnIndex("sleepMode"));
			while (flag) {
				do {
					count++;
					// Advances past every row with the current mode; count ends as the run length,
					// and the cursor rests on the first row of the next run, or past the end when
					// flag turns false.
					if (!allSleepTimeLineInfos.moveToNext()) {
						flag = false;
						break;
					}
				} while (sleepStatus == allSleepTimeLineInfos.getInt(allSleepTimeLineInfos
						.getColumnIndex("sleepMode")));

				if(sleepStatus == 0) {
					if(flag) {
						sleepStatus = allSleepTimeLineInfos.getInt
								(allSleepTimeLineInfos.getColumnIndex("sleepMode"));
						count = 0;
						continue;
					} else {
						break;
					} 
				} else {
					SleepTimeLineInfo info = new SleepTimeLineInfo();
					// Example for modes 1,1,1,2: count is 3 and the cursor is on row 3; moving
					// back 3 reaches row 0. The loop below then reads rows 1 and 2 as the end, and
					// its final moveToNext leaves the cursor on row 3, ready for the next run.
					allSleepTimeLineInfos.move(-count);
					
					String sleepStartTime = allSleepTimeLineInfos.getString
							(allSleepTimeLineInfos.getColumnIndex("time"));
					String sleepEndTime = allSleepTimeLineInfos.getString
							(allSleepTimeLineInfos.getColumnIndex("time"));
					
					count--;
					while(allSleepTimeLineInfos.moveToNext() && count > 0) {
						sleepEndTime = allSleepTimeLineInfos.getString
								(allSleepTimeLineInfos.getColumnIndex("time"));
						count--;
					}
					
					info.setSleepMode(sleepStatus);
					// The run's first time passes through TimeUtils.getLastTimeSec with 300 before
					// the minute offset to the last row's time is taken.
					sleepStartTime = TimeUtils.getLastTimeSec(sleepStartTime, 300);
					info.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(sleepStartTime, sleepEndTime));
					info.setStartTime(sleepStartTime);
					info.setStopTime(sleepEndTime);
					timeLineInfos.add(info);
					
					if(flag) {
						sleepStatus = allSleepTimeLineInfos.getInt
								(allSleepTimeLineInfos.getColumnIndex("sleepMode"));
					}
					count = 0;
				}
			}
		}
		allSleepTimeLineInfos.close();
		return timeLineInfos;
	}
	
	/**
	 * Same run grouping as the two-argument version, but the results go into mSleepTimeLineList
	 * over a range from the first slot to the last slot.
	 */
	private void calculateSleepTimeLineData() {
		SqliteHelper SqliteHelper = null;
		SqliteHelper = SqliteHelper.peekInstance();
		Cursor allSleepTimeLineInfos = null;
		int count = 0;
		boolean flag = true;
		
		if(mSleepTimeSlot.size() != 0) {
			mSleepTimeLineList.clear();
			
			String firstTime = mSleepTimeSlot.get(0).getSleepTime();
			String lastTime = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getSleepTime();
			// Appending ":00:00" to the first slot's hour key starts the query at the top of that
			// hour rather than at its recorded sleep time.
			String newFirstTime = mSleepTimeSlot.get(0).getTime() + ":00:00";
			
			allSleepTimeLineInfos = SqliteHelper.queryTotalCountFromSleepTableCursor("", 65535, newFirstTime, lastTime);
			if (allSleepTimeLineInfos.moveToFirst()) {
				// 第一条睡眠时间
				int sleepStatus = allSleepTimeLineInfos.getInt(allSleepTimeLineInfos
						.getColumnIndex("sleepMode"));
				while (flag) {
					do {
						count++;
						if (!allSleepTimeLineInfos.moveToNext()) {
							flag = false;
							break;
						}
					} while (sleepStatus == allSleepTimeLineInfos.getInt(allSleepTimeLineInfos
							.getColumnIndex("sleepMode")));

					if(sleepStatus == 0) {
						if(flag) {
							sleepStatus = allSleepTimeLineInfos.getInt
									(allSleepTimeLineInfos.getColumnIndex("sleepMode"));
							count = 0;
							continue;
						} else {
							break;
						} 
					} else {
						SleepTimeLineInfo info = new SleepTimeLineInfo();
						allSleepTimeLineInfos.move(-count);
						
						String sleepStartTime = allSleepTimeLineInfos.getString
								(allSleepTimeLineInfos.getColumnIndex("time"));
						String sleepEndTime = allSleepTimeLineInfos.getString
								(allSleepTimeLineInfos.getColumnIndex("time"));
						
						count--;
						while(allSleepTimeLineInfos.moveToNext() && count > 0) {
							sleepEndTime = allSleepTimeLineInfos.getString
									(allSleepTimeLineInfos.getColumnIndex("time"));
							count--;
						}
						
						info.setSleepMode(sleepStatus);
						sleepStartTime = TimeUtils.getLastTimeSec(sleepStartTime, 300);
						info.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(sleepStartTime, sleepEndTime));
						info.setStartTime(sleepStartTime);
						info.setStopTime(sleepEndTime);
						mSleepTimeLineList.add(info);
						
						if(flag) {
							sleepStatus = allSleepTimeLineInfos.getInt
									(allSleepTimeLineInfos.getColumnIndex("sleepMode"));
						}
						count = 0;
					}
				}
			}
			allSleepTimeLineInfos.close();
		} 
	}
	
	private void calculateSleepDataByTime(int type, int offset, String currentDayTime) {
		long lightSleepTimes = 0;
		long deepSleepTimes = 0;

		if (mSleepTimeSlot.size() > 0) {
			mSleepTimes.clear();
			
			// Only used when slots exist; calculateSleepTimeLineData refreshes the timeline list
			// in that same case.
			for(SleepTimeLineInfo eachSleepInfo : mSleepTimeLineList) {
				mSleepTimes.add(eachSleepInfo.getStartTime());
				mSleepTimes.add(eachSleepInfo.getStopTime());
			}
			
			for(int i = 0; i < (mSleepTimes.size() / 2); i++) {
				// Each stored run is queried again on its own range, and the durations of the runs
				// found inside it are added up.
				List<SleepTimeLineInfo> eachCycleSleepInfo = calculateSleepTimeLineData(mSleepTimes.get(i * 2), mSleepTimes.get(i * 2 + 1));
				if(eachCycleSleepInfo != null) {
					for(SleepTimeLineInfo lineInfo : eachCycleSleepInfo) {
						// Mode 1 adds to light sleep and mode 2 to deep sleep; any other mode adds
						// to neither.
						if(lineInfo.getSleepMode() == 1) {
							lightSleepTimes += lineInfo.getSleepDurationTime();
						} else if(lineInfo.getSleepMode() == 2) {
							deepSleepTimes += lineInfo.getSleepDurationTime();
						}
					}
				}
			}
			
			// Stored only when slots exist, so a later load of a day other than today can read
			// these totals through getSleepTimesFromTable.
			SqliteHelper.peekInstance().insertSleepTimeValue(null, currentDayTime, lightSleepTimes, deepSleepTimes);
		} 
		// type 1 writes to the week map at key 6-offset, which matches the loop mapping in
		// initDatas; any other type writes to the month key offset.
		if (type == 1) {
			mTimeWeeks.get(6 - offset).setTotalDeepSleepTime(deepSleepTimes);
			mTimeWeeks.get(6 - offset).setTotalLightSleepTime(lightSleepTimes);
		} else {
			mTimeMonths.get(offset).setTotalDeepSleepTime(deepSleepTimes);
			mTimeMonths.get(offset).setTotalLightSleepTime(lightSleepTimes);
		}
	}
	
	private void getSleepTimesFromTable(int type, int offset, String currentDayTime) {
		SqliteHelper helper = SqliteHelper.peekInstance();
		long lightSleepTimes = 0;
		long deepSleepTimes = 0;
		
		// Sums every stored row for the day, so repeated entries for one date add up; a null
		// cursor leaves both totals at zero.
		Cursor sleepDatas = helper.queryTimesFromSleepTimeTable(null, currentDayTime);
		if(sleepDatas != null) {
			while(sleepDatas.moveToNext()) {
				lightSleepTimes += sleepDatas.getLong(sleepDatas.getColumnIndex("lightTime"));
				deepSleepTimes += sleepDatas.getLong(sleepDatas.getColumnIndex("deepTime"));
			}
			sleepDatas.close();
		}
		
		if (type == 1) {
			mTimeWeeks.get(6 - offset).setTotalDeepSleepTime(deepSleepTimes);
			mTimeWeeks.get(6 - offset).setTotalLightSleepTime(lightSleepTimes);
		} else {
			mTimeMonths.get(offset).setTotalDeepSleepTime(deepSleepTimes);
			mTimeMonths.get(offset).setTotalLightSleepTime(lightSleepTimes);
		}
	}
}
