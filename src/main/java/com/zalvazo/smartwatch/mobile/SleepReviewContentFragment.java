/*
 * Shows one day's sleep review as a ViewPager page. On resume a handler message starts a load: a
 * worker thread reads hourly sleep slots through SqliteHelper, stretches them into a sleep window
 * that may reach into the previous or next day, and turns the records in that window into
 * same-mode segments and chart points. The handler then draws the chart, fills the total, light
 * and deep texts and animates the ring on the main thread. The slot, segment and chart lists are
 * written on the worker thread and read on the main thread only after UPDATE_VIEWS arrives, and
 * mLoading keeps a second load from starting while one is running. Pulling the scroll view from
 * its end measures ten more timeline rows into the list height.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
 * Registered with MainActivity for system notifications only between onResume and onPause, so a
 * data transfer reloads only a visible page; the two arrow buttons share this as their click
 * listener.
 */
public class SleepReviewContentFragment extends SherlockFragment implements OnSystemNotifyListenner, View.OnClickListener{
	public static final boolean DEBUG =  false;
	/**
	 * Message codes for MainHandler; UPDATE_PROGRESS is accepted but does nothing.
	 */
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_CHART = 1;
	public static final int UPDATE_DATA = 2;	
	public static final int UPDATE_VIEWS = 3;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 4;

	/**
	 * Number of extra timeline rows each pull adds to the measured list height.
	 */
	private static final int ITEM_COUNT_REFRESH = 10;
	/**
	 * An hour is treated as solid sleep only when its slot count exceeds this value; hours at or
	 * below it can only widen the edges of a window.
	 */
	private static final int SLEEP_TIME_BASE = 8;

    /**
     * Rows already included in the ListView height; reset to 0 when the view is created and raised
     * by up to ITEM_COUNT_REFRESH on each measure.
     */
    private int currentListViewShowItem;
    
	Typeface gothamTypeFace;
    private PullToRefreshScrollView mScrollView;
	private MainHandler mHandler;

	private View rootView;
	private TasksCompletedView mTasksCompletedView;
	private TextView mTotalSleepTimeView;
	private TextView mTotalLightTimeView;
	private TextView mTotalDeepTimeView;
    private ListView mSleepTimeLineViews;

	private ImageButton mRightImageButton;
	private ImageButton mLeftImageButton;
	private ViewPager mViewPager;
	/**
	 * Page index given at creation; 0 disables the left arrow and 9 disables the right one in
	 * initViews.
	 */
	private int mCurrentPosition;	
	/**
	 * Day strings are joined with a space and a two-digit hour to form slot keys; preDayTime or
	 * nextDayTime may be null, and then the window is not extended across that midnight.
	 */
	private String currentTime;
	private String preDayTime;
	private String nextDayTime;
	private LinearLayout sleep_table_linear;
	private ChartView mChartView;
	/**
	 * Flat start/stop list backing the timeline adapter: entry 2k is a segment's start and 2k+1
	 * its stop, and calculateSleepDataByTime reads it in those pairs.
	 */
	private List<String> mSleepTimes = new ArrayList<String>();
	/**
	 * Hour slots making up the sleep window in time order; previous-day slots are placed in front
	 * of current-day ones.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>();
	private List<SleepChartUnit> mSleepChartUnits = new ArrayList<SleepChartUnit>();
	private List<SleepTimeLineInfo> mSleepTimeLineList = new ArrayList<SleepTimeLineInfo>();
	/**
	 * Set once a device transfer has been reported; after that showTable re-adds the chart view
	 * only when sleep_table_linear does not already hold it.
	 */
	private boolean mIsUpdate = false;
	/**
	 * True from the start of a load until UPDATE_CHART finishes; UPDATE_DATA arriving meanwhile is
	 * re-posted 500 ms later instead of starting a second worker thread.
	 */
	private boolean mLoading = false;

	/**
	 * Totals in minutes: updateTextViews divides them by 60 for hours and uses the remainder as
	 * minutes.
	 */
	private long totalSleepTime;
	private long totalLightSleepTime;
	private long totalDeepSleepTime;

	/**
	 * The pager and position are stored directly on the new fragment, and the neighbour day
	 * strings let the window cross midnight in either direction.
	 */
	public static SleepReviewContentFragment newInstance(ViewPager viewPager, int position, String content,
			String preTime, String nextTime) {
		SleepReviewContentFragment fragment = new SleepReviewContentFragment();
		fragment.setCurrentTime(content);
		fragment.setPreDayTime(preTime);
		fragment.setNextDayTime(nextTime);
		fragment.mViewPager = viewPager;
		fragment.mCurrentPosition = position;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here because onCreate runs before onCreateView, so initViews can apply this face
		// to the three total texts.
		gothamTypeFace = Typeface.createFromAsset( getActivity().getAssets(), "font/gotham-book.ttf");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A Handler made with no looper binds to the thread running onAttach, the main thread, so
		// messages posted from the worker thread are handled on the UI thread.
		mHandler = new MainHandler();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sleep_review_content_layout, null);
		initViews();
		initPullToRefreshView();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();		
		((MainActivity) getSherlockActivity()).addOnSystemNotifyListener(this);
		
		// The load starts 500 ms after resume; onPause removes the pending message if the page
		// leaves sooner.
		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 500);		
	}

	@Override
	public void onPause() {
		super.onPause();
		((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
		// Only a load that has not started yet is cancelled; a worker thread already running still
		// posts UPDATE_VIEWS.
		mHandler.removeMessages(UPDATE_DATA);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	
	/**
	 * Moves the pager one page back with animation; on page 0 the left arrow is disabled, so no
	 * call is made from there.
	 */
	private void leftSilde(){
		int totalPage = mViewPager.getCurrentItem();
		totalPage--;
		mViewPager.setCurrentItem(totalPage,true);
	}
	
	private void rightSilde(){
		int totalPage = mViewPager.getCurrentItem();
		totalPage++;
		mViewPager.setCurrentItem(totalPage,true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sleep_view_left_arrow: {
			leftSilde();
			break;
		}
		case R.id.sleep_view_right_arrow: {
			rightSilde();
			break;
		}
		default:
			break;
		}
	}
		
    private void initViews(){
    	mTasksCompletedView = (TasksCompletedView)rootView.findViewById(R.id.tasksCompletedView);
		mTotalSleepTimeView = (TextView)rootView.findViewById(R.id.TotalSleepTime);
		mTotalLightTimeView = (TextView)rootView.findViewById(R.id.LightSleepTime);
		mTotalDeepTimeView = (TextView)rootView.findViewById(R.id.DeepSleepTime);
    	
    	
		mRightImageButton = (ImageButton)rootView.findViewById(R.id.sleep_view_right_arrow);
        mLeftImageButton = (ImageButton)rootView.findViewById(R.id.sleep_view_left_arrow);
        sleep_table_linear = (LinearLayout) rootView.findViewById(R.id.sleep_table_linear);
		
        // The chart view is created detached; showTable adds it to sleep_table_linear once there
        // is data to draw.
        mChartView = new ChartView(getSherlockActivity().getApplicationContext(),null);

		ViewGroup.LayoutParams params = sleep_table_linear.getLayoutParams();
		// Converts 250 dp to pixels, e.g. a density of 2.0 gives a 500 px chart container.
		params.height = (int) (250 * getActivity().getResources().getDisplayMetrics().density);
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Bold.ttf" );

		// mTotalSleepTimeView keeps the Gotham face in the end, because the setTypeface calls at
		// the end of initViews run after this one.
		mTotalSleepTimeView.setTypeface(typeFace);
		
		mSleepTimeLineViews = (ListView) rootView.findViewById(R.id.sleep_timeline_list);
		mSleepTimeLineViews.setDivider(null);
		mSleepTimeLineViews.setFocusable(false);
		// The adapter shares mSleepTimes, so extractSleepTime refills that list in place and then
		// calls notifyDataSetChanged.
		SleepTimeLineAdapter mSleepTimeLineAdapter = new SleepTimeLineAdapter(getSherlockActivity(), mSleepTimes);
		mSleepTimeLineViews.setAdapter(mSleepTimeLineAdapter);
		
		mRightImageButton.setOnClickListener(this);
		mLeftImageButton.setOnClickListener(this);
        // The pager is taken to hold pages 0 to 9, so the outer arrows are switched off at both
        // ends.
        if(mCurrentPosition == 0)
        	mLeftImageButton.setEnabled(false);
        // last page
        else if( mCurrentPosition == 9 )
        	mRightImageButton.setEnabled(false);

        mScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.sleepReviewScrollView);
        
		mTotalSleepTimeView.setTypeface( gothamTypeFace );
        mTotalLightTimeView.setTypeface( gothamTypeFace );
        mTotalDeepTimeView.setTypeface( gothamTypeFace );
    }
    
    /**
     * A pull stamps the current date and time as the last-updated label and runs
     * GetMoreListItemTask, which grows the list height on the main thread.
     */
    private void initPullToRefreshView(){
    	currentListViewShowItem = 0;
    	
    	mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetMoreListItemTask().execute();
			}
		});
    }
    
	private void setCurrentTime(String content){
		currentTime = content;
	}
	
	private  void setPreDayTime(String content){
		preDayTime = content;
	}
	
	private void setNextDayTime(String nextDay){
		nextDayTime = nextDay;
	}
	
	private void showPDialog(){
		if(getSherlockActivity() != null){
			// Sets progress to 10000 and shows the indeterminate spinner; hidePDialog hides it
			// again when UPDATE_VIEWS arrives.
			getSherlockActivity().setSupportProgress(10000);		
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void hidePDialog(){
		if(getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Runs the database work off the main thread; UPDATE_VIEWS hands control back to the handler,
	 * which finishes the load on the UI thread.
	 */
	private void calculateData(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				getSleepTimeSlot();				
				mHandler.sendEmptyMessage(UPDATE_VIEWS);				
			}			
		}).start();
	}
	
	/**
	 * Builds mSleepTimeSlot for currentTime in several passes: a scan of today's hours, a check
	 * for sleep running into the next day, an extension of the window's start backwards, and
	 * searchShortSleepTime for light windows. Only after that are the segment and chart lists
	 * rebuilt from the window bounds.
	 */
	private void getSleepTimeSlot(){
		SqliteHelper mSqliteHelper = SqliteHelper.peekInstance();
		mSleepTimeSlot.clear();

		// When no sleep is stored for currentTime, only mSleepTimeSlot is cleared here; the
		// segment and chart lists keep what an earlier load left.
		if(mSqliteHelper.isTodaySleepTimeExist(null, currentTime)){
			int i;
			StringBuilder startTime = new StringBuilder();
			for(i=0;i<24;i++){
				// Builds a key such as currentTime + " 07" for hour 7; the builder is emptied at
				// the end of each pass.
				startTime.append(currentTime+" "+String.format("%02d", i));
				SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
				
				if(sSlot != null){
					// Hours above the threshold are collected wherever they fall; hours at or
					// below it are ignored unless they directly follow a run that began at hour 0.
					if(sSlot.getCounts() > SLEEP_TIME_BASE){
						sSlot.setIndex(i);
						mSleepTimeSlot.add(sSlot);
					}
					else if(i > 0){
						// One slot is added per hour at most, so size > i-1 holds only when hours
						// 0 to i-1 were all added; e.g. counts 20, 15, 3 for hours 0, 1, 2 add
						// hour 2 as a tail and end the scan.
						if(mSleepTimeSlot.size() > i-1){
							SleepTimeSlot preSlot = mSleepTimeSlot.get(i-1);					
							if(preSlot.getIndex() == i-1 && preSlot.getCounts() > SLEEP_TIME_BASE && sSlot.getCounts() > 0){
								sSlot.setIndex(i);
								mSleepTimeSlot.add(sSlot);
							}
							// The scan stops at the first weak hour after a run from midnight,
							// whether or not that hour was added.
							break;
						}
					}
				}
				startTime.delete(0, startTime.length());
			}
			if(mSleepTimeSlot.size() > 0){
				if(nextDayTime != null){
					int size = mSleepTimeSlot.size();
					// A strong last hour 23 followed by a strong hour 00 on the next day means the
					// night continues past midnight.
					if (mSleepTimeSlot.get(size-1).getIndex() == 23 && mSleepTimeSlot.get(size-1).getCounts() > SLEEP_TIME_BASE) {
						startTime.append(nextDayTime + " "+ String.format("%02d", 0));
						SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
						if (sSlot != null && sSlot.getCounts() > SLEEP_TIME_BASE) {							
							// Walking backwards, strong slots are removed until the first weak
							// one, which is removed too; a weak slot can only be the last one
							// added above, so here this leaves the list empty before
							// searchShortSleepTime runs.
							for(i=size-1;i>=0;i--){
								if(mSleepTimeSlot.get(i).getCounts() <= SLEEP_TIME_BASE){
									mSleepTimeSlot.remove(i);
									break;
								}
								else{
									mSleepTimeSlot.remove(i);
								}
							}
						}
						startTime.delete(0, startTime.length());
					}
				}
				if(mSleepTimeSlot.size() > 0){
					// If the window starts after hour 0, the hour just before it is put in front
					// when it has any records, and its sleepTime is taken from the first sleeps
					// row for its time.
					if ( mSleepTimeSlot.get(0).getIndex() > 0) {
						startTime.append(currentTime + " "+ String.format("%02d", mSleepTimeSlot.get(0).getIndex()-1));
						SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
						if (sSlot != null && sSlot.getCounts() > 0) {
							sSlot.setIndex(mSleepTimeSlot.get(0).getIndex()-1);	
							Cursor cursor = mSqliteHelper.querySleepsTable("",65535, sSlot.getTime());
							if (cursor.moveToNext()) {
								String sleepTime = cursor.getString(cursor.getColumnIndex("time"));
								sSlot.setSleeepTime(sleepTime);
							}
							cursor.close();
							mSleepTimeSlot.add(0, sSlot);
						}
						startTime.delete(0, startTime.length());
					}
					else if (preDayTime != null) {
						startTime.delete(0, startTime.length());
						for (i = 23; i > 0; i--) {
							startTime.append(preDayTime + " "+ String.format("%02d", i));
							SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
							if(sSlot != null && sSlot.getCounts() != 0){
								if(sSlot.getCounts() > SLEEP_TIME_BASE){
									sSlot.setIndex(i);	
									mSleepTimeSlot.add(0, sSlot);																	
								}
								else if(sSlot.getCounts() > 0){
									sSlot.setIndex(i);
									mSleepTimeSlot.add(0, sSlot);
									Cursor cursor = mSqliteHelper.querySleepsTable("",65535, sSlot.getTime());
									if(cursor.moveToNext()){
										String sleepTime = cursor.getString(cursor.getColumnIndex("time"));
										sSlot.setSleeepTime(sleepTime);
									}
									cursor.close();
									break;
								}
							}
							else{
								break;
							}
							startTime.delete(0, startTime.length());
						}
					}
				}
			}
			// Order matters: searchShortSleepTime may still widen the window, and both
			// calculations below read its first and last slot.
			searchShortSleepTime();
			calculateSleepTimeLineData();
			calculateSleepChartData();
		}
	}
	
	/**
	 * Splits the records between startTime and endTime into runs of equal sleepMode and returns
	 * one entry per non-awake run. The inner loop counts the run length in offset and leaves the
	 * cursor on the next run's first row, or past the end. A run is then re-read by stepping back
	 * offset rows. For modes 1, 1, 2, the first run gives offset 2, start and stop times from rows
	 * 0 and 1, and the cursor ends on row 2.
	 */
	private List<SleepTimeLineInfo> calculateSleepTimeLineData(String startTime,String endTime){
		List<SleepTimeLineInfo> list = new ArrayList<SleepTimeLineInfo>();

		int offset = 0;
		boolean over = true;
		
		SqliteHelper mSqliteHelper = SqliteHelper.peekInstance();		

		Cursor cursor = mSqliteHelper.queryTotalCountFromSleepTableCursor( "",65535,startTime,endTime);
		// With no rows the returned list is empty, not null.
		if(cursor.moveToFirst()){
			int sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
			while(over){
				do{
					offset++;
					if(cursor.moveToNext()){
						if(sleepMode != cursor.getInt(cursor.getColumnIndex("sleepMode")))
							break;
					}
					else{
						over = false;
						break;
					}					
				}while(true);

				// awake periods are skipped
				if(sleepMode == 0){
					if(over)
						sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
					else
						break;
					offset = 0;
					continue;
				}
				
				SleepTimeLineInfo info = new SleepTimeLineInfo();
				// Moves the cursor back to the first row of the run just counted; after a failed
				// moveToNext the cursor is past the end, so -offset still lands on that row.
				cursor.move( -offset);
				String pStartTime = cursor.getString(cursor.getColumnIndex("time"));

				String pStopTime = cursor.getString(cursor.getColumnIndex("time"));
				offset--;
				// moveToNext is evaluated before offset > 0, so the check that ends the loop still
				// advances the cursor onto the next run's first row, where the next pass expects
				// it.
				for(; cursor.moveToNext() && offset > 0; offset--){
					pStopTime = cursor.getString(cursor.getColumnIndex("time"));
				}

				info.setSleepMode(sleepMode);
				// The start is passed through TimeUtils.getLastTimeSec with 300 seconds before the
				// duration is taken, so a one-row run has its stop equal to the row time and its
				// start adjusted from it.
				pStartTime = TimeUtils.getLastTimeSec(pStartTime,300);  
				
				info.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(pStartTime, pStopTime ));
				info.setStartTime(pStartTime);
				info.setStopTime(pStopTime);
				
				list.add(info);
				
				if(over)
					sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
				offset = 0;
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Does the same run splitting over the whole window, from the first slot's hour at ":00:00" to
	 * the last slot's sleepTime, and stores the segments in mSleepTimeLineList for
	 * extractSleepTime.
	 */
	private void calculateSleepTimeLineData(){		
		int offset = 0;
		boolean over = true;
		
		SqliteHelper mSqliteHelper = SqliteHelper.peekInstance();		

		if(mSleepTimeSlot.size() != 0 ){
			
			mSleepTimeLineList.clear();
			
			String stopTime = mSleepTimeSlot.get(0).getSleepTime();
			// The stop bound is the last slot's sleepTime, which replaces the first slot's value
			// read just above.
			stopTime = mSleepTimeSlot.get(mSleepTimeSlot.size()-1).getSleepTime();
			String startTime = mSleepTimeSlot.get(0).getTime()+":00:00";

			Cursor cursor = mSqliteHelper.queryTotalCountFromSleepTableCursor( "",65535,startTime,stopTime);
			if(cursor.moveToFirst()){
				int sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
				while(over){
					do{
						offset++;
						if(cursor.moveToNext()){
							if(sleepMode != cursor.getInt(cursor.getColumnIndex("sleepMode")))
								break;
						}
						else{
							over = false;
							break;
						}					
						
					}while(true);

					// awake periods are skipped
					if(sleepMode == 0){
						if(over)
							sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
						else
							break;
						offset = 0;
						continue;
					}
					
					SleepTimeLineInfo info = new SleepTimeLineInfo();
					cursor.move( -offset);
					String pStartTime = cursor.getString(cursor.getColumnIndex("time"));
					String pStopTime = cursor.getString(cursor.getColumnIndex("time"));
					offset--;
					for(; cursor.moveToNext() && offset > 0; offset--){
						pStopTime = cursor.getString(cursor.getColumnIndex("time"));
					}

					info.setSleepMode(sleepMode);
					pStartTime = TimeUtils.getLastTimeSec(pStartTime,300);  
					info.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(pStartTime, pStopTime ));
					info.setStartTime(pStartTime);
					info.setStopTime(pStopTime);
					mSleepTimeLineList.add(info);
					
					if(over)
						sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
					offset = 0;
				}
			}
			cursor.close();
		}
	}
		
	/**
	 * Widens a window of fewer than 24 slots with any hours of currentTime that have records, at
	 * or below the threshold too; with no window yet, every hour with records is taken. A result
	 * of one slot holding a single record is dropped.
	 */
	private void searchShortSleepTime(){
		StringBuilder startTime = new StringBuilder();

		SqliteHelper mSqliteHelper = SqliteHelper.peekInstance();

		if( mSleepTimeSlot.size() < 24){
			if(mSleepTimeSlot.size() > 0){
				int i;
				// Unless the last slot's sleepTime already lies on the next day, every later hour
				// of today with records is appended, even after empty hours.
				if(nextDayTime == null || mSleepTimeSlot.get(mSleepTimeSlot.size()-1).getSleepTime().contains(nextDayTime) == false){
					for(i = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex()+1;i < 24 ;i++){
						startTime.append(currentTime+" "+String.format("%02d", i));
						SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
						if(sSlot != null && sSlot.getCounts() > 0){
							sSlot.setIndex(i);
							mSleepTimeSlot.add(sSlot);
						}
						startTime.delete(0, startTime.length());
					}
				}
				// The same for earlier hours, walking down to hour 0 and prepending, unless the
				// window already starts on the previous day.
				if(preDayTime == null || mSleepTimeSlot.get(0).getSleepTime().contains(preDayTime) == false){
					for(i = mSleepTimeSlot.get(0).getIndex()-1;i >= 0 ; i--){
						startTime.append(currentTime+" "+String.format("%02d", i));
						SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
						if(sSlot != null && sSlot.getCounts() > 0){
							sSlot.setIndex(i);
							mSleepTimeSlot.add(0,sSlot);
						}
						startTime.delete(0, startTime.length());
					}
				}				
			}
			else{
				startTime.delete(0, startTime.length());
				int i;
				for(i=0;i<24;i++){
					startTime.append(currentTime+" "+String.format("%02d", i));
					SleepTimeSlot sSlot = mSqliteHelper.querySleepTableSleepSlot("", startTime.toString());
					if(sSlot != null && sSlot.getCounts() > 0){
						// Only the first hour found gets a sleepTime from the sleeps table.
						if(mSleepTimeSlot.size() == 0){
							Cursor cursor = mSqliteHelper.querySleepsTable("",65535, sSlot.getTime());
							if(cursor.moveToNext()){
								String sTime = cursor.getString(cursor.getColumnIndex("time"));
								sSlot.setSleeepTime(sTime);
							}
							cursor.close();
						}
						sSlot.setIndex(i);
						mSleepTimeSlot.add(sSlot);
					}
					startTime.delete(0, startTime.length());
				}
			}
			if(mSleepTimeSlot.size() == 1 && mSleepTimeSlot.get(0).getCounts() == 1){
				mSleepTimeSlot.remove(0);
			}
		}
	}
	
	/**
	 * Re-queries each start/stop pair in mSleepTimes, adds up segment minutes by mode, and stores
	 * the day's light and deep totals through insertSleepTimeValue. It is reached from showTable,
	 * so these queries run on the main thread.
	 */
	private void calculateSleepDataByTime(){
		totalSleepTime =0;
		totalLightSleepTime = 0;
		totalDeepSleepTime = 0;
				
		for(int i=0;i<mSleepTimes.size()/2;i++){
			List<SleepTimeLineInfo> list = calculateSleepTimeLineData(mSleepTimes.get(i*2),mSleepTimes.get(i*2+1));
			if(list != null){
				for(SleepTimeLineInfo info : list){
					// 1 = light sleep, 2 = deep sleep
					if(info.getSleepMode() ==  1){
						totalLightSleepTime += info.getSleepDurationTime();
					}
					else if(info.getSleepMode() ==  2){
						totalDeepSleepTime += info.getSleepDurationTime();
					}
				}	
			}
		}
		
		// totalSleepTime was reset to 0 above, so it ends as light plus deep; awake and other
		// modes are not counted.
		totalSleepTime += totalDeepSleepTime + totalLightSleepTime;
        SqliteHelper.peekInstance().insertSleepTimeValue(null, currentTime, totalLightSleepTime, totalDeepSleepTime);
	}
	
	/**
	 * Produces one chart point per record in the same window as calculateSleepTimeLineData; with
	 * an empty window the list stays cleared.
	 */
	private void calculateSleepChartData(){
		SqliteHelper mSqliteHelper = SqliteHelper.peekInstance();
		mSleepChartUnits.clear();
		
		if(mSleepTimeSlot.size() > 0 ){
			String stopTime = mSleepTimeSlot.get(0).getSleepTime();
			stopTime = mSleepTimeSlot.get(mSleepTimeSlot.size()-1).getSleepTime();
			String startTime = mSleepTimeSlot.get(0).getTime()+":00:00";			
			
			Cursor cursor = mSqliteHelper.queryTotalCountFromSleepTableCursor( "",65535,startTime,stopTime);
			while(cursor.moveToNext()){
				SleepChartUnit sleepChartUnit = new SleepChartUnit();
				String time = cursor.getString(cursor.getColumnIndex("time"));
				int sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
				sleepChartUnit.setTime(time);
				sleepChartUnit.setSleepMode(sleepMode);
				mSleepChartUnits.add(sleepChartUnit);
			}
			cursor.close();
		}
	}
	
	private void updateTextViews(){
		if(getSherlockActivity() != null){
					
			// Zero-padded hours and minutes with grey unit marks, e.g. 425 minutes shows 07h05'.
			combineStringTotalSleep(String.format("%02d",totalSleepTime / 60)
					,String.format("%02d",totalSleepTime % 60)
					,"h","'",Color.rgb(122,122,122),mTotalSleepTimeView);			
			
			// Light and deep values are not padded, e.g. 425 minutes shows 7h5'.
			combineStringOppositeSleep(getSherlockActivity().getResources().getString(R.string.sleep_review_light_sleep)
					,(totalLightSleepTime / 60) + "h" + (totalLightSleepTime % 60)+"'",Color.rgb(149,213,250),mTotalLightTimeView);
			
			combineStringOppositeSleep(getSherlockActivity().getResources().getString(R.string.sleep_review_deep_sleep)
					,(totalDeepSleepTime / 60) + "h" + (totalDeepSleepTime % 60)+"'",Color.rgb(40,161,230),mTotalDeepTimeView);
            
			// Pulling is disabled for a day without sleep and enabled from the end otherwise; the
			// mode is set only when it differs.
			if( totalSleepTime == 0 )
				mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
			else if( mScrollView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END )
				mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
	}

    /**
     * Posts UPDATE_CHART instead of drawing at once, so the drawing runs as its own message after
     * UPDATE_VIEWS has hidden the spinner.
     */
    private void updateChart(){
        Message msg = Message.obtain();
        msg.what = UPDATE_CHART;
        mHandler.sendMessage(msg);
    }
	
	/**
	 * Colours the ring and animates it to the light share of total sleep; a zero total leaves the
	 * ring untouched, so the task never divides by zero.
	 */
	private void updateProgressBar(){	
		if( totalSleepTime != 0 )
		{
			mTasksCompletedView.setRingColor("#28a1e6");
			new UpdateBarProgress().execute( totalLightSleepTime);
		}
	}
	
    /**
     * Text is str1+str3+str2+str4 with only str3 and str4 coloured, e.g. "07h05'" colours the
     * ranges 2–3 and 5–6.
     */
    private void combineStringTotalSleep(String str1,String str2,String str3,String str4,int color,TextView view){
    	SpannableStringBuilder spanStr = new SpannableStringBuilder(str1+str3+str2+str4);
    	spanStr.setSpan(new ForegroundColorSpan(color), str1.length(), str1.length()+str3.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	spanStr.setSpan(new ForegroundColorSpan(color), str1.length()+str3.length()+str2.length(), str1.length()+str3.length()+str2.length()+str4.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	view.setText(spanStr);
    }
    
    /**
     * The label keeps its style; the value after it is coloured and drawn 1.4 times larger.
     */
    private void combineStringOppositeSleep(String str1,String str2,int color,TextView view){
    	SpannableStringBuilder spanStr = new SpannableStringBuilder(str1+str2);
    	spanStr.setSpan(new RelativeSizeSpan(1.4f), str1.length(), str1.length()+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	spanStr.setSpan(new ForegroundColorSpan(color), str1.length(), str1.length()+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	view.setText(spanStr);
    }

    private void updateSleepTimeLineList(){
		setListViewHeightBasedOnChildren(mSleepTimeLineViews);
	}
	
	/**
	 * Measures the first currentListViewShowItem + 10 rows, capped at the item count, e.g. 25 rows
	 * give 10, then 20, then 25 over three calls. Each row is built by getView with no recycled
	 * view and measured unconstrained, and the summed height is sent to the handler.
	 */
	private void setListViewHeightBasedOnChildren (ListView listView){  
		ListAdapter listAdapter = listView.getAdapter();   
		if (listAdapter == null) {  
			// pre-condition  
			return;  
		}
		if(listAdapter.getCount() == 0){
			return;
		}

		int totalHeight = 0; 
		int showItems = currentListViewShowItem + ITEM_COUNT_REFRESH;		
		if(showItems >= listAdapter.getCount()){
			showItems = listAdapter.getCount();
		}
		
		for (int i = 0; i < showItems; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if(listItem != null){
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		
		currentListViewShowItem = showItems;
		
		Message msg = mHandler.obtainMessage();
		msg.arg1 = totalHeight;
		msg.what = UPDATE_LISTVIEWS_HEIGHT;
		mHandler.sendMessage(msg);
	}
	
    /**
     * onPostExecute measures the next batch of rows on the main thread; the height is applied
     * through the handler, and it then ends the pull animation.
     */
    private class GetMoreListItemTask  extends  AsyncTask<Void, Void, String[]> {

		/**
		 * No background work is done; the task only defers the measuring to onPostExecute on the
		 * main thread, after the pull has begun.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			updateSleepTimeLineList();
			// Call onRefreshComplete when the list has been refreshed.
			mScrollView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
    
	/**
	 * Runs the load cycle in order: UPDATE_DATA starts the worker thread, UPDATE_VIEWS hides the
	 * spinner and queues UPDATE_CHART, and UPDATE_CHART draws and clears mLoading.
	 */
	private class MainHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VIEWS:{
                updateChart();
				hidePDialog();
				break;
			}
			case UPDATE_DATA:{
				if(mLoading){
					mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 500);
					break;
				}
				mLoading = true;
				showPDialog();
				calculateData();
				break;
			}
			case UPDATE_CHART: {
                // showTable runs first because its extractSleepTime computes the totals that
                // updateTextViews and updateProgressBar then show.
                showTable();
				updateTextViews();
				updateProgressBar();
				mLoading = false;
				break;
			}
			case UPDATE_PROGRESS: {
				break;
			}
			case UPDATE_LISTVIEWS_HEIGHT: {
				ViewGroup.LayoutParams params = mSleepTimeLineViews.getLayoutParams();
				// Adds one divider per gap between shown rows, e.g. 10 rows get 9 dividers.
				params.height = msg.arg1 + mSleepTimeLineViews.getDividerHeight()*(currentListViewShowItem-1);
				mSleepTimeLineViews.setLayoutParams(params);
				break;
			}
			default:
				break;
			}
		}
	}
	

	/**
	 * Animates the ring from 0 up to the light-sleep angle in one-degree steps; the steps are
	 * counted off the main thread and applied in onProgressUpdate.
	 */
	private class UpdateBarProgress extends AsyncTask<Long, Integer, Void> {
		
		@Override
		protected Void doInBackground(Long... params) {
			// Light minutes as degrees of total sleep minutes: 120 light and 240 deep give 120.
			// Only called when the total is not 0.
			double prePercent = params[0] * 360.0 / totalSleepTime;
			
			// i runs up to the whole part of prePercent, e.g. 90.5 publishes 0 to 90, 91 updates
			// with 1 ms sleeps between them.
			for(int i=0; i<=prePercent; i++){
				try {
					Thread.sleep(1);
					}
				catch (InterruptedException e) {
					}			
				
				publishProgress(i);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mTasksCompletedView.setProgress(values[0]);
		}
		
	}	
	
	/**
	 * Grows the view vertically from 10% to full height over 800 ms, anchored at its bottom edge;
	 * the width does not change.
	 */
	private void initAnimation(View view){
		ScaleAnimation animation_scale = new ScaleAnimation(
				1.0f, 1.0f, 0.1f, 1.0f
				, Animation.RELATIVE_TO_SELF, 0.5f
				, Animation.RELATIVE_TO_SELF, 1.0f
				);
		animation_scale.setRepeatCount(0);
		animation_scale.setDuration(800);
		view.startAnimation(animation_scale);
	}
	
	/**
	 * Sorts chart points into 5-minute bins counted from the first point, e.g. a span from 22:00
	 * to 06:00 is 480 minutes, so max is 96 and there are 97 bins. Bins without a record keep the
	 * value 4, and each filled bin gets that record's sleepMode and a time label.
	 */
	private void showTable(){
        if (getSherlockActivity() != null) {
            int max = 0;
            if (mSleepChartUnits.size() > 0)
                max = (int) TimeUtils.getOffsetTimes(mSleepChartUnits.get(0).getTime(), mSleepChartUnits.get(mSleepChartUnits.size() - 1).getTime()) / 1000 / 60 / 5;

            float[] screen = new float[max + 1];
            String[] str_time = new String[max + 1];

            for (int i = 0; i < max + 1; i++) {
                screen[i] = 4;
            }

            if (max >= 0) {
                float temp = 0f;
                for (int i = 0; i < mSleepChartUnits.size(); i++) {
                    int offcount = (int) TimeUtils.getOffsetTimes(
                            mSleepChartUnits.get(0).getTime(),
                            mSleepChartUnits.get(i).getTime()) / 1000 / 60 / 5;

                    if (offcount <= screen.length && offcount >= 0) {
                        screen[offcount] = mSleepChartUnits.get(i).getSleepMode();
                        // A bin that changes mode from the previous point, or that follows an
                        // empty bin, is labelled with the time adjusted by 300 seconds; a
                        // continuing bin gets its raw time.
                        if (temp != screen[offcount]) {
                            str_time[offcount] = TimeUtils.getLastTimeSec(
                                    mSleepChartUnits.get(i).getTime(),
                                    300);
                        } else if (offcount > 1 && screen[offcount - 1] == 4) {
                            str_time[offcount] = TimeUtils.getLastTimeSec(
                                    mSleepChartUnits.get(i).getTime(),
                                    300);
                        } else {
                            str_time[offcount] = mSleepChartUnits.get(i).getTime();
                        }
                        temp = screen[offcount];
                    } else
                        break;

                }
                mChartView.setData(screen);
            }

            if (str_time.length != 0) {
                mChartView.setTime(str_time);

                // Before any data transfer, or when this view's container does not hold it yet, the
                // chart view is detached from a previous parent and added to the table container;
                // otherwise it is only redrawn and animated.
                if (mIsUpdate == false || mChartView.getParent() != sleep_table_linear) {
                    if (mChartView.getParent() != null) {
                        ((ViewGroup) mChartView.getParent()).removeView(mChartView);
                    }
                    sleep_table_linear.addView(mChartView);
                }
                initAnimation(mChartView);
                extractSleepTime(screen, str_time);
            }
        }
	}
	
	/**
	 * Rebuilds the adapter's start/stop list from mSleepTimeLineList, then computes the totals and
	 * grows the list height. When no segments exist, mSleepTimes and the totals are left as they
	 * were.
	 */
	private void extractSleepTime(float[] data,String[] time){
		if(mSleepTimeLineList.isEmpty() == false ){
			mSleepTimes.clear();

			for (SleepTimeLineInfo sleepInfo : mSleepTimeLineList) {
				mSleepTimes.add(sleepInfo.getStartTime());
				mSleepTimes.add(sleepInfo.getStopTime());
			}
			((BaseAdapter) mSleepTimeLineViews.getAdapter()).notifyDataSetChanged();

		calculateSleepDataByTime();
		updateSleepTimeLineList();		
		}					
	}
	
	/**
	 * One record's time and sleepMode, read by showTable for binning.
	 */
	private class SleepChartUnit{
		private int sleepMode;
		private String time;
		
		public int getSleepMode() {
			return sleepMode;
		}
		public void setSleepMode(int sleepMode) {
			this.sleepMode = sleepMode;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		@Override
		public String toString() {
			return "SleepChartUnit [sleepMode=" + sleepMode + ", time=" + time
					+ "]";
		}
		
	}
	
	/**
	 * One hour of sleep records: time is the day-and-hour key that gets ":00:00" appended as a
	 * query start, counts is compared with SLEEP_TIME_BASE, index is the hour within its own day,
	 * and sleepTime is a record time used as a window bound.
	 */
	public class SleepTimeSlot{
		private int index;
		private String sleepTime;
		private String time;
		private int counts;
		
		public SleepTimeSlot(){}
		
		public SleepTimeSlot(String time , int counts){
			this.time = time;
			this.counts = counts;
		}
		
		public void setIndex(int index){
			this.index = index;
		}
		
		public void setTime(String time){
			this.time = time;
		}
		
		public void setSleeepTime(String sleepTime){
			this.sleepTime = sleepTime;
		}
		
		public void setCounts(int counts){
			this.counts = counts;
		}
		
		public String getTime(){
			return time;
		}
		
		public String getSleepTime(){
			return sleepTime;
		}
		
		public int getCounts(){
			return counts;
		}
		
		public int getIndex(){
			return index;
		}

		@Override
		public String toString() {
			return "SleepTimeSlot [time=" + time + ", sleepTime=" + sleepTime
					+ ", counts=" + counts + ", index=" + index + "]";
		}
	}

	@Override
	public void OnDatasTransfered() {
		// New device data reloads the page 600 ms later. From then on the chart view is only
		// re-added when its container does not hold it.
		mIsUpdate = true;
		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 600);
	}	
	
	/**
	 * Login, logout, device status, refresh and push notifications do not change this page.
	 */
	@Override
	public void OnUserLogin() {}
	
	@Override
	public void OnUserLoginOut() {
	}

	@Override
	public void OnDeviceStatusChanged() {
	}

	@Override
	public void OnRefresh() {
	}
	
	@Override
	public void OnPushNotification(boolean isSent, String action) {
	}
}
