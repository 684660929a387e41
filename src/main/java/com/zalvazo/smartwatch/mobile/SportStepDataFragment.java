/*
 * Loads the sport rows for the date in the "time" argument and shows them on one fragment screen.
 * A delayed UPDATE_VIEWS message starts a worker thread that sums the rows through SqliteHelper,
 * groups them into two timeline lists and fills 48 calorie buckets. Results go back to the UI
 * thread through MainHandler: list contents are posted as runnables that swap the adapters'
 * backing lists, and ListView heights are measured and sent as height messages. Pull-to-refresh on
 * either scroll view adds up to ten more measured items to both lists. The fragment is a
 * MainActivity notify listener only between onResume and onPause.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.adapter.SportLastTimeAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SportTimeLineAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SportTimeLineInfo;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportStepDataFragment extends CustomFragment implements OnSystemNotifyListenner,OnClickListener{
	
	private static final String TAG = "SportStepDataFragment";
	
	/**
	 * Both scroll views start the same GetMoreListItemTask, and both have onRefreshComplete called
	 * when it finishes.
	 */
	private PullToRefreshScrollView mScrollView,mTodayScrollView;
	private View view;
	
	private ListView mSportTodayTimeDataViews;
	private ListView mSportOnceTimeViews;
	
	private LinearLayout linear_sport_consume;
	
	private SportTimeLineAdapter mSportTodayAdapter;
	
	/**
	 * Backing list of mSportTodayAdapter; it is only changed inside runnables posted to mHandler,
	 * by clear plus addAll, so the adapter keeps the same list reference.
	 */
	private List<SportTimeLineInfo> sportTimeLineList=new ArrayList<SportTimeLineInfo>();
	
	/**
	 * Backing list of sportOnceListAdapter, replaced the same way as sportTimeLineList.
	 */
	private List<SportTimeLineInfo> sportTimeLastList=new ArrayList<SportTimeLineInfo>();
	
	private ProgressDialog mDataLoadDialog;
	
	/**
	 * Built in onCreate on the main thread, so every message and posted runnable runs on the UI
	 * thread; worker code reaches views only through it.
	 */
	private MainHandler mHandler;
	
	/**
	 * Query key for querySportsTable and the prefix of every bucket range in
	 * calculateSportCaloricByTime.
	 */
	private String currentTime;
	
	private PopupWindow mFoodPopWindow;
	
	/**
	 * Toggled by showFoodPopWindow and set back to false by the popup's dismiss listener, so the
	 * click after a touch-dismiss opens the popup again.
	 */
	private boolean isOpenPop=false;
	
	private static final int COUNT = 48;
	private static final int INTERVAL = 8;
	
	private SportLastTimeAdapter sportOnceListAdapter;
	
	private TextView tv_sport_once_data_is_null,tv_sport_today_data_is_null;
	
	public static final int UPDATE_PROGRESS =0;
	public static final int UPDATE_CHART=1;
	public static final int UPDATE_HIDE_DIALOG=2;
	public static final int UPDATE_VIEWS=3;
	public static final int UPDATE_LISTVIEWS_HEIGHT=4;
	private static final int UPDATE_TODAY_LISTVIEWS_HEIGHT=5;
	
	/**
	 * How many items of each list are measured into its height: set to 0 in initPullToRefreshView,
	 * then raised by ITEM_COUNT_REFRESH on each height pass and capped at the adapter count.
	 */
	private int currentListViewShowItem;
	private int currentOnceListViewShowItem;
	private static final int ITEM_COUNT_REFRESH=10;

	/**
	 * Daily calorie goal from AppConfig (500 when unset); UpdateBarProgress divides by it.
	 */
	float goalCaloric;

	
	
	/**
	 * Totals recomputed by calculateSportDataByTime on the worker thread, then read by
	 * updateCircleProgress and updateChart in the same synchronized block.
	 */
	float totalCaloric=0;
	float totalDistance=0;
	int totalStep=0;
	
	/**
	 * One calorie sum per bucket, filled by calculateSportCaloricByTime and sent as chart data.
	 */
	float[] calorics = new float[COUNT];
	Context mContext;

    public int mCurrentPosition = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler has to exist before onResume, which posts UPDATE_VIEWS to it.
		mHandler = new MainHandler();
		initGoalCaloric();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arg = getArguments();
		// Expects arguments holding a "time" string; this is the only place currentTime is set
		// apart from setCurrentTime.
		currentTime = arg.getString("time");
		mContext = container.getContext();
		view=inflater.inflate(R.layout.sport_step_data_layout, null);
		
		// initView must run first, because initPullToRefreshView uses the scroll views it finds.
		initView();
		initPullToRefreshView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getSherlockActivity()).addOnSystemNotifyListener(this);
		// The 500 ms delay is cancelled in onPause, so a refresh still queued does not start after
		// the fragment is paused; a worker thread that has already started keeps running.
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(UPDATE_VIEWS);
		((MainActivity)getSherlockActivity()).removeOnSystemNotifyListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	private void initGoalCaloric()
	{
		String str=AppConfig.getInstance(getSherlockActivity()).getConfig("application_goal_caloric");
		// A missing or empty config value falls back to a goal of 500.
		if (StringUtils.isEmpty(str)) {
			goalCaloric=500;
		} else {
			goalCaloric =Float.parseFloat(str);
		}
	}
	
	public void initFoodPopWindow()
	{
		linear_sport_consume.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showFoodPopWindow(view);
			}
		});
	} 
	
	public void showFoodPopWindow(final View view){
		// The flag flips before acting, so clicks alternate between opening and dismissing.
		isOpenPop=!isOpenPop;
		if(isOpenPop){
			showFoodView(view);
		}else{
			if (mFoodPopWindow!=null) {
				mFoodPopWindow.dismiss();
			}
		}
	}
	
private void showFoodView(View view){
		
		//通过Resource或得组件宽高
		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Sizes are in dp converted to pixels; at density 2.0 the popup is 300 by 400 px.
		int width=(int) (150*scale);
		int height=(int) (200*scale);
		
		//1. 通过layout inflater生成布局
		if(mFoodPopWindow==null){
			LayoutInflater layoutInflater=(LayoutInflater)getActivity().getApplicationContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView=layoutInflater.inflate(R.layout.food_popwindow_view, null);
			mFoodPopWindow=new PopupWindow(contentView);
			mFoodPopWindow.setWidth(width);
			mFoodPopWindow.setHeight(height);
			mFoodPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
			mFoodPopWindow.setFocusable(true);
			mFoodPopWindow.setOutsideTouchable(false);
			mFoodPopWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					isOpenPop=false;
				}
			});
			mFoodPopWindow.update();
		}
		
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Places the popup to the left of the anchor with an 8 dp gap, offset upward by half its
        // height; anchor (500,800) at density 2.0 gives x = 500-300-16 = 184 and y = 800-200+32 =
        // 632.
        int x= (int) (location[0]-width-8*scale);
        int y= (int) (location[1]-height/2+16*scale);
        mFoodPopWindow.showAtLocation(getSherlockActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY,x, y);
	}
	
	private void initView()
	{
		tv_sport_once_data_is_null=(TextView)view.findViewById(R.id.tv_sport_once_data_is_null);
		tv_sport_today_data_is_null=(TextView)view.findViewById(R.id.tv_sport_today_data_is_null);
		
		mSportTodayTimeDataViews =(ListView)view.findViewById(R.id.sport_today_data_step_listview);
		mSportOnceTimeViews=(ListView)view.findViewById(R.id.sport_once_step_data_listview);
		
		linear_sport_consume=(LinearLayout)view.findViewById(R.id.linear_sport_consume);
		
		mSportTodayTimeDataViews.setDivider(null);
		mSportTodayTimeDataViews.setFocusable(false);
		// The adapters wrap the field lists directly, so notifyDataSetChanged after clear and
		// addAll is enough to show new rows.
		mSportTodayAdapter=new SportTimeLineAdapter(getSherlockActivity(),sportTimeLineList);
		mSportOnceTimeViews.setDivider(null);
		mSportOnceTimeViews.setFocusable(false);
		sportOnceListAdapter=new SportLastTimeAdapter(getSherlockActivity(),sportTimeLastList);
		mSportOnceTimeViews.setAdapter(sportOnceListAdapter);
		mSportTodayTimeDataViews.setAdapter(mSportTodayAdapter);
		
		mScrollView=(PullToRefreshScrollView)view.findViewById(R.id.sport_step_scorllView);
		mTodayScrollView=(PullToRefreshScrollView)view.findViewById(R.id.sport_today_step_scorllView);
		
	}
	
	private void initPullToRefreshView()
	{
		// Starting at 0 means the first height pass measures at most ten items per list.
		currentListViewShowItem=0;
		currentOnceListViewShowItem=0;
		mScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				String label = DateUtils.formatDateTime(
						getSherlockActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Do work to refresh the list here.
				new GetMoreListItemTask().execute();
			}
		});
		
		mTodayScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				String label = DateUtils.formatDateTime(
						getSherlockActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Do work to refresh the list here.
				new GetMoreListItemTask().execute();
			}
		});
		
	}
	
	/**
	 * doInBackground does no work; onPostExecute runs on the UI thread, where it re-measures both
	 * lists with ten more items and ends both refresh animations.
	 */
	private class GetMoreListItemTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			updateSportTimeLineList();
			// Call onRefreshComplete when the list has been refreshed.
			mScrollView.onRefreshComplete();
			mTodayScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Measures the first N items by inflating each through getView with no convertView and adds up
	 * their heights, then sends the total to MainHandler to apply.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView,boolean isToday) {
		ListAdapter listAdapter = listView.getAdapter();
		// An empty adapter only hides the progress indicator; the shown-item count stays as it
		// was.
		if (listAdapter == null || listAdapter.getCount() == 0) {
			mHandler.sendEmptyMessage(UPDATE_HIDE_DIALOG);
			return;
		}
		int totalHeight = 0;
		// Example: 10 items shown and 14 in the adapter gives 20, capped below to 14.
		int itemCount = ITEM_COUNT_REFRESH + (isToday ? currentListViewShowItem : currentOnceListViewShowItem);
		if (itemCount >= listAdapter.getCount()) {
			itemCount = listAdapter.getCount();
		}
		for (int i = 0, len = itemCount; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem != null) {
				// 计算子项View 的宽高
				listItem.measure(0, 0);
				// 统计所有子项的总高度
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		// The new count is stored before the message is sent, so the handler's divider arithmetic
		// uses the same count as the measured total.
		if (isToday) {
			currentListViewShowItem = itemCount;
		} else {
			currentOnceListViewShowItem = itemCount;
		}

		// isToday true sends UPDATE_LISTVIEWS_HEIGHT, which MainHandler applies to the today list;
		// false sends UPDATE_TODAY_LISTVIEWS_HEIGHT, which it applies to the once list.
		if (isToday) {
			Message msg = mHandler.obtainMessage();
			msg.arg1 = totalHeight;
			msg.what = UPDATE_LISTVIEWS_HEIGHT;
			mHandler.sendMessage(msg);
		}else {
			Message msg = mHandler.obtainMessage();
			msg.arg1 = totalHeight;
			msg.what = UPDATE_TODAY_LISTVIEWS_HEIGHT;
			mHandler.sendMessage(msg);
		}
		
	}
	
    private void updateData()
    {
    	// Runs first because it resets the totals and posts the list swaps; the bucket sums follow
    	// and leave the totals alone.
    	calculateSportDataByTime(currentTime);
    	
    	calculateSportCaloricByTime();
    }
    
    private void updateViews()
    {
		// Database work runs off the UI thread; the lock on the fragment makes overlapping
		// refreshes, such as onResume and OnDatasTransfered close together, run one after another.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (SportStepDataFragment.this) {
					updateData();
					updateCircleProgress();
					// The height pass calls getView, so it is posted to the UI thread; it is
					// queued after the list-swap runnables that updateData posted, so it measures
					// the new data.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateSportTimeLineList();
						}
					});
					updateChart();
				}
			}
		}).start();
    }
    
    private void updateTextViews()
    {
    	// Only a non-zero calorie total changes anything; it then sets pull-from-end mode on both
    	// scroll views if mScrollView does not have it yet.
    	if (totalCaloric!=0) {
    		if (totalCaloric==0) {
    			mScrollView.setMode(Mode.DISABLED);
    			mTodayScrollView.setMode(Mode.DISABLED);
			}else {
				if (mScrollView.getMode()!= Mode.PULL_FROM_END) {
					mScrollView.setMode(Mode.PULL_FROM_END);
					mTodayScrollView.setMode(Mode.PULL_FROM_END);
				}
			}
		}
    }
    
    private void updateCircleProgress()
    {
    	Message msg = Message.obtain();
    	msg.what=UPDATE_PROGRESS;
    	// totalCaloric is boxed as a Float here, and MainHandler casts it back before starting
    	// UpdateBarProgress.
    	msg.obj=totalCaloric;
    	mHandler.sendMessageDelayed(msg, 100);
    }
    
	private void updateChart()
	{
		// With every total at zero the chart gets the single value 0 instead of 48 zero buckets.
		if (totalCaloric==0&&totalDistance==0&&totalStep==0) {
			Message msg = Message.obtain();
			msg.what=UPDATE_CHART;
	    	msg.obj=getSportChartData(new float[]{0});
	    	mHandler.sendMessageDelayed(msg, 1000);
		}else {
			Message msg = Message.obtain();
			msg.what=UPDATE_CHART;
			msg.obj=getSportChartData(calorics);
			mHandler.sendMessageDelayed(msg, 1000);
		}
		
	}
    
    private void updateSportTimeLineList()
    {
    	// Each list keeps its own shown-item count, so the second call does not depend on the
    	// count the first one stored.
    	setListViewHeightBasedOnChildren(mSportTodayTimeDataViews,true);
    	setListViewHeightBasedOnChildren(mSportOnceTimeViews,false);

    }
    
    /**
     * Groups consecutive rows with the same sportMode into one SportTimeLineInfo holding summed
     * step and caloric and a start-to-end time span, skipping runs whose mode is 0.
     */
    private void calculateSportTimeLineData(Cursor cursor)
    {
		if (cursor != null) {
			final List<SportTimeLineInfo> lineList = new ArrayList<SportTimeLineInfo>();
			int offset = 0; // rows in the current sportMode run
			boolean flag = true; // false once the cursor is past the last row
			
			// The caller has already walked this cursor to its end, so moveToFirst rewinds it.
			if (cursor.moveToFirst()) {
				int sportMode = cursor.getInt(cursor.getColumnIndex("sportMode"));
				while (flag) {
					// count consecutive rows with the same sportMode
					do {
						offset++;
						if (!cursor.moveToNext()) {
							flag = false;
							break;
						}
					} while (sportMode == cursor.getInt(cursor.getColumnIndex("sportMode")));
					// runs with sportMode 0 produce no entry
					if (sportMode == 0) {
						if (flag) {
							sportMode = cursor.getInt(cursor.getColumnIndex("sportMode"));
							offset = 0;
							continue;
						}
						break;
					}
					SportTimeLineInfo sportInfo=new SportTimeLineInfo();
					// Example with modes [0,0,2,2,2,1]: the 0 run is skipped, the 2 run ends with
					// offset 3 and the cursor on index 5, and moving back 3 lands on index 2, the
					// run's first row.
					cursor.move(-offset); // 回退到条目起始位置
					String startTime = cursor.getString(cursor.getColumnIndex("time"));
					String stopTime = cursor.getString(cursor.getColumnIndex("time"));
					int step = cursor.getInt(cursor.getColumnIndex("step"));
					float caloric = cursor.getFloat(cursor.getColumnIndex("caloric"));
					offset--;
					for (; cursor.moveToNext() && offset > 0; offset--) {
						step += cursor.getInt(cursor.getColumnIndex("step"));
						caloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
						stopTime = cursor.getString(cursor.getColumnIndex("time"));
					}
					sportInfo.setCaloric(caloric);
					sportInfo.setStep(step);
					sportInfo.setSportMode(sportMode);
					startTime = TimeUtils.getLastTimeSec(startTime, 8);
					// Keeps the part after the first space of each time string, so time values
					// must contain a space.
					sportInfo.setDurationTime(startTime.split(" ")[1]+"-"+stopTime.split(" ")[1]);
					lineList.add(sportInfo);
					if (flag) {
						sportMode = cursor.getInt(cursor.getColumnIndex("sportMode"));
					}
					offset = 0;
				}
			}
			cursor.close();
			// Entries are shown in the reverse of cursor order.
			Collections.reverse(lineList);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread, so the adapter never sees a half-built list.
					sportTimeLineList.clear();
					sportTimeLineList.addAll(lineList);
					mSportTodayAdapter.notifyDataSetChanged();
				}
			});
			// This may run off the main thread, so updating the empty-text view is posted to
			// the handler.
			mHandler.post(today_r);
		}
    }
    
    public void calculateSportData()
    {	
    	calculateSportDataByTime(currentTime);
    }
    
    private void calculateSportDataByTime(String time)
    {	
    	
    	// Totals are reset before summing, so each refresh replaces them and does not add to them.
    	SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
    	totalCaloric=0;
    	totalDistance=0;
    	totalStep=0;
    	
        Cursor cursor = sqliteHelper.querySportsTable("",time);
    	if(cursor != null)
		{
            while (cursor.moveToNext()) {
            	
            	totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
            	totalDistance += cursor.getFloat(cursor.getColumnIndex("distance"));
            	totalStep += cursor.getInt(cursor.getColumnIndex("step"));
			}
            // The timeline pass reuses and closes this cursor, so the next pass needs a fresh
            // query; it starts with moveToNext from before the first row.
            calculateSportTimeLineData(cursor);
            Cursor last_cursor=sqliteHelper.querySportsTable("",time);
            calculateSportTimeLastData(last_cursor);
		}  
    }

    /**
     * Merges each run of consecutive rows whose lastTime column is 255 into one entry with summed
     * caloric, step and distance and a time span from the run's first to its last row.
     */
    private void calculateSportTimeLastData(Cursor cursor)
    {	
    	if(cursor != null)
		{
    		final List<SportTimeLineInfo> lastList = new ArrayList<SportTimeLineInfo>();
    		boolean flag = true;
    		int step =0;
			float caloric = 0,distance = 0;
			String Start_time = null,End_time = null;
			SportTimeLineInfo sportInfo=null;
			
            while (cursor.moveToNext()) {
            	if (cursor.getInt(cursor.getColumnIndex("lastTime")) == 255) {
            		// flag true means no run is open; the first matching row starts a new entry
            		// and resets the sums.
            		if (flag) {
            			sportInfo=new SportTimeLineInfo();
            			caloric = 0;
                        step =0;
                        distance = 0;
                        Start_time =cursor.getString(cursor.getColumnIndex("time"));
                     }
            			caloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
                        step += cursor.getInt(cursor.getColumnIndex("step"));
                        distance += cursor.getFloat(cursor.getColumnIndex("distance"));
                        End_time = cursor.getString(cursor.getColumnIndex("time"));
                        flag = false;
                        // A run reaching the final row has no later row to close it, so it is
                        // added here.
                        if (cursor.isLast()) {
                        	sportInfo.setCaloric(caloric);
                     		sportInfo.setDistance(distance);
                     		sportInfo.setStep(step);
                     		sportInfo.setDurationTime(TimeUtils.DateFormat(TimeUtils.getLastTimeSec(Start_time, 8))+"-"+TimeUtils.DateFormat(End_time));
                     		Log.i(TAG, sportInfo.toString());
                     		lastList.add(sportInfo);

						}
					}else {
						// A non-matching row closes the open run; example lastTime
						// [0,255,255,0,255] gives one entry for rows 1-2 and one for row 4, which
						// is added through the last-row check.
						if (!flag) {
	                 		sportInfo.setCaloric(caloric);
	                 		sportInfo.setDistance(distance);
	                 		sportInfo.setStep(step);
	                 		sportInfo.setDurationTime(TimeUtils.DateFormat(TimeUtils.getLastTimeSec(Start_time, 8))+"-"+TimeUtils.DateFormat(End_time));
	                 		lastList.add(sportInfo);
	                 	}
	                    flag = true;
					}

			}
            cursor.close();
            Collections.reverse(lastList);
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					sportTimeLastList.clear();
					sportTimeLastList.addAll(lastList);
					sportOnceListAdapter.notifyDataSetChanged();
				}
			});
			// Posted after the list swap so it sees the new size.
			mHandler.post(line_r);
		}
    }
    
    /**
     * Shows the empty-state text when the today timeline has no entries.
     */
    Runnable today_r=new Runnable() {
		
		@Override
		public void run() {
			tv_sport_today_data_is_null.setVisibility(sportTimeLineList.size()<1 ? View.VISIBLE : View.GONE);
		}
	};
    
    /**
     * Shows the empty-state text when the once list has no entries.
     */
    Runnable line_r=new Runnable() {
		
		@Override
		public void run() {
			tv_sport_once_data_is_null.setVisibility(sportTimeLastList.size()<1 ? View.VISIBLE : View.GONE);
		}
	};
    
    /**
     * Fills calorics with one sum per index i from 0 to 47; the local totalCaloric hides the
     * field, so the day totals are not changed.
     */
    private void calculateSportCaloricByTime()
    {
    	SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
    	float totalCaloric=0;
    	
    	StringBuilder queryStartTime=new StringBuilder();
		StringBuilder queryStopTime=new StringBuilder();
		
    	for (int i = 0; i < COUNT; i++) {
    		
    		totalCaloric=0;
    		
    		// With currentTime "D" and i = 5 the range is "D 05" to "D 06"; each bound is
    		// currentTime, a space and a two-digit number.
    		queryStartTime.append(currentTime+" "+String.format("%02d", i));
    		queryStopTime.append(currentTime+" "+String.format("%02d", i+1));
    		
    		Cursor cursor = sqliteHelper.querySportsTableRegion("",queryStartTime.toString(),queryStopTime.toString());
    		// A null cursor leaves that bucket at 0.
    		if(cursor != null)
    		{
    			while (cursor.moveToNext()) {
    				totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
    			}
    			cursor.close();
    		}  
    		calorics[i]=totalCaloric;
    		// Both builders are emptied so the next index does not append to the previous bounds.
    		queryStartTime.delete(0, queryStartTime.length());
    		queryStopTime.delete(0, queryStopTime.length());
		}
    }
    
    /**
     * Produces a one-element JSON array, e.g. [1.5, 0] gives
     * [{"name":"sportCalroic","color":"#00bcd4","value":[1.5,0]}]; returns null only if JSON
     * building throws.
     */
    private String getSportChartData(float[] dts)
    {
    	JSONObject jsObj = null;
		try {
			jsObj = new JSONObject();
			jsObj.put("name", "sportCalroic");
			jsObj.put("color", "#00bcd4");
			JSONArray jsCast = new JSONArray();
			for(int i=0;i<dts.length;i++){
				jsCast.put(dts[i]);
			}
			jsObj.put("value", jsCast);
			JSONArray jsArr = new JSONArray();
			jsArr.put(jsObj);
			return jsArr.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    private void setCurrentTime(String time)
    {
    	// Takes effect on the next UPDATE_VIEWS refresh; views already filled are not changed.
    	currentTime=time;
    }
    
    /**
     * Styles the first str1.length() characters at 1.5x size, in bold, with the foreground colour
     * taken from the relativeSize argument; EXCLUSIVE_INCLUSIVE means text inserted at the span's
     * end takes the style too.
     */
    private void combineString(String str1,String str2,int relativeSize,int color,TextView textView){
		
		SpannableStringBuilder style=new SpannableStringBuilder(str1+str2);
		style.setSpan(new RelativeSizeSpan(1.5f), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(relativeSize), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(style);

    }
    
    /**
     * Styles only the str2 part at 1.2x size, in bold, with the color argument.
     */
    private void combineStringOpposite(String str1,String str2,int relativeSize,int color,TextView textView){
		
		SpannableStringBuilder style=new SpannableStringBuilder(str1+str2);
		style.setSpan(new RelativeSizeSpan(1.2f), str1.length(), str1.length()+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(color), str1.length(), str1.length()+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), str1.length(), str1.length()+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(style);
	}
    
    private void leftSilde()
    {
    	// Requires the parent fragment to be a SportReviewFrament; ViewPager clamps an index below
    	// 0 to the first page.
    	ViewPager viewPager=((SportReviewFrament)getParentFragment()).getViewPager();
    	int index=viewPager.getCurrentItem();
    	index-=1;
    	viewPager.setCurrentItem(index,true);
    }
    
    private void rightSilde()
    {
    	ViewPager viewPager=((SportReviewFrament)getParentFragment()).getViewPager();
    	int index=viewPager.getCurrentItem();
    	index+=1;
    	viewPager.setCurrentItem(index,true);
    }

	@Override
	public void onClick(View view) {
		int resId=view.getId();
		// Only the two arrow ids do anything; other views fall through.
		switch (resId) {
		case R.id.sport_view_left_arrow:
			
			leftSilde();
			break;
		case R.id.sport_view_right_arrow:
			
			rightSilde();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void OnDatasTransfered() {
		// Schedules the same delayed refresh as onResume once device data has been transferred.
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);
	}
	
	@Override
	public void OnPushNotification(boolean newMsg, String msg) {
		
	}

	@Override
	public void OnUserLogin() {
		
	}

	@Override
	public void OnUserLoginOut() {
		
	}

	@Override
	public void OnRefresh() {
		
	}

	@Override
	public void OnDeviceStatusChanged() {
		
	}
    
    private void showPDialog()
    {
    	// Uses the activity's indeterminate progress indicator; nothing happens while the fragment
    	// is detached.
    	if (getSherlockActivity()!= null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					true);
		}
    }
    
    private void hidePDialog()
    {	
    	if (getSherlockActivity()!= null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
    }
    
    /**
     * Not cancelable, and the key listener also consumes the first back press.
     */
    private void initProgressDialog()
    {
    	mDataLoadDialog = new ProgressDialog(getSherlockActivity());
    	mDataLoadDialog.setIndeterminate(true); 
    	mDataLoadDialog.setCancelable(false);
    	mDataLoadDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() { 
    		@Override 
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
    			// consume the first back key press so the dialog stays open
    			if (keyCode ==  
    			KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
    				return true; 
    			}
    			return false; 
    		} 
    	});
    }
    
    private class UpdateBarProgress extends AsyncTask<Float, Integer, Void> {
		@Override
		protected Void doInBackground(Float... calroics) {
			// Example with goal 500: 250 calories gives circle 250, d 0.72 and step 180; 600
			// calories is at or above the goal, so circle is 500 and step is 360.
			double circle = calroics[0] % goalCaloric;
			if (calroics[0] >= goalCaloric) {
				circle = goalCaloric;
			}
			double d = 360.0 / goalCaloric;
			double step = d * circle;

			// Publishes each whole step from 0 up to step, sleeping 1 ms between them.
			for (int i = 0; i <= step; i++) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				publishProgress(i);

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	}
    
    private class MainHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case UPDATE_PROGRESS:
				// Starts the progress animation and then updates the pull modes from the same
				// totals.
				new UpdateBarProgress().execute((Float)msg.obj);
				updateTextViews();
				break;
			case UPDATE_CHART:
				hidePDialog();

				break;
			case UPDATE_HIDE_DIALOG:
				hidePDialog();
				break;
			case UPDATE_VIEWS:
				// Shows the indicator before starting the worker; UPDATE_CHART or
				// UPDATE_HIDE_DIALOG hides it again.
				showPDialog();
				updateViews();
				break;
			case UPDATE_LISTVIEWS_HEIGHT: {
				ViewGroup.LayoutParams params = mSportTodayTimeDataViews
						.getLayoutParams(); // 取控件ListView当前的布局参数
				// Adds one divider height between each pair of measured items; items totalling 300
				// px with 2 px dividers across 3 items give 304.
				params.height = msg.arg1 + mSportTodayTimeDataViews.getDividerHeight()
						* (currentListViewShowItem - 1);// 控件的高度
				mSportTodayTimeDataViews.setLayoutParams(params); // 使设置好的布局参数应用到控件ListView
				mSportTodayAdapter.notifyDataSetChanged();
			}
				break;
			case UPDATE_TODAY_LISTVIEWS_HEIGHT:{
				ViewGroup.LayoutParams params = mSportOnceTimeViews.getLayoutParams();
				// Same height rule applied to the once list using its own shown-item count.
				params.height=msg.arg1+mSportOnceTimeViews.getDividerHeight()*(currentOnceListViewShowItem-1);
				mSportOnceTimeViews.setLayoutParams(params);
				break;
			}
			default:
				break;
			}
		}
		
	}



}
