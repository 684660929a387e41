/*
 * Shows one day's sport summary page inside a pager: a 48-bar chart of half-hour step counts, day
 * totals of steps, distance and calories, a food equivalent of the burned calories, and a friends
 * step ranking. onResume and OnDatasTransfered post UPDATE_VIEWS to MainHandler, which shows the
 * action-bar progress indicator and calls updateViews. updateViews starts a worker thread that
 * posts the friend search back to the main thread, then, under a lock on the fragment, sums the
 * day's rows into the totals, builds the chart data and queues UPDATE_CHART and UPDATE_PROGRESS.
 * Those messages run on the main thread, where the chart is set, the indicator hidden and the
 * texts and food label refreshed. The date string given to newInstance keys the database and
 * server queries.
 */
package com.zalvazo.smartwatch.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Superb.Util.SportAmount;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.XLabels;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FootInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.MessagePopupWindow;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Listens for system notifications only between onResume and onPause, and handles its own arrow
 * and "more data" clicks through onClick.
 */
public final class SportReviewContentFragment extends SherlockFragment implements OnSystemNotifyListenner, View.OnClickListener{
	protected static final String TAG = "SportReviewContentFragment";
	private View view;
	private BarChart mChart;
	/**
	 * One bar per half hour of a day: 24 hours × 2 = 48 slots.
	 */
	private static final int COUNT = 48;
	/**
	 * Message codes for MainHandler; UPDATE_CHART carries a BarData and UPDATE_PROGRESS carries
	 * the total calories as a Float.
	 */
	public static final int UPDATE_CHART = 1;
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_HIDE_DIALOG = 2;
	public static final int UPDATE_VIEWS = 3;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 4;
	/**
	 * Read once in onCreate, falling back to 500 when the config value is empty, and shown in the
	 * goal text.
	 */
	float goalCaloric;
	/**
	 * Day totals, reset and summed by calculateSportDataByTime on the worker thread and read on
	 * the main thread by updateTextViews and updateCircleProgress.
	 */
	float totalCaloric = (float)0.0;
	float totalDistance = (float)0.0;
	int totalStep = 0;
	float[] calorics = new float[24];
	private MainHandler mHandler;
	private MessagePopupWindow mMessagePopupWindow;
	private LinearLayout linear_sport_consume;
	private TextView mTotalDistanceText;
	private String currentTime;
	private TextView mSportMileage, mSportFoot;
	private TextView mCalorieGogalText;
	private TextView mFoodTextView;
	private PopupWindow mFoodPopWindow;
	private Context mContext;
	private ImageButton mLeftImageButton, mRightImageButton;
	private TextView sport_distance_tv;
	/**
	 * Keys looked up in the map from SportAmount.getConsumeCalorie and in getFoodDrawable; their
	 * order fixes the popup button ids, so button i shows category i.
	 */
	private static String[] FoodCategorys = {"rice", "ice_cream", "chicken", "chips", "egg", "hamburger", "cuke", "apple" }; 
	/**
	 * Flipped on each tap of the consumption row and set back to false by the popup's dismiss
	 * listener.
	 */
	private boolean isOpenPop = false;
	private ImageButton selector_foot_btn;
	/**
	 * Pager index of this page: 0 disables the left arrow and 9 disables the right one in
	 * initView; stays 9 unless newInstance sets it.
	 */
	public int mCurrentPosition = 9;
	private TextView sport_step_member_tv;
	private LinearLayout sport_step_member_layout;
	private FriendsList friends;
	private String mSearchUrl;
	private ProgressDialog mDataLoadDialog;
	private RoundedImageView social_user1_icon, social_user2_icon, social_user3_icon, social_my_user_icon;
	private TextView soical_user1_step_tv, soical_user2_step_tv, soical_user3_step_tv, soical_my_user_step_tv;
	private TextView soical_my_user_name, soical_user1_name, soical_user2_name, soical_user3_name;
	private TextView sport_review_content_more_data_tv;
	private LinearLayout progress_data_relative;
	private RelativeLayout sport_step_ranking_relative;
	/**
	 * Text colour for the logged-in user's entries in the ranking.
	 */
	private static final int RankingColor = 0xFFFDAD5C;
	private static final int RankingNameColor = 0xFF666666;
	/**
	 * Bundle key under which the page date is passed to RankingFragment.
	 */
	public static final String RAGNKING_TIME = "currentTime";
	private MainActivity hostAcitivy;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity; any other activity makes this cast throw
		// ClassCastException.
		hostAcitivy  = (MainActivity) activity;
	}
	/**
	 * content becomes the date used in every query, and currentPosition decides which arrow is
	 * disabled; both go straight into fields rather than into an arguments Bundle.
	 */
	static public SportReviewContentFragment newInstance(String content, int currentPosition) {
		SportReviewContentFragment mSportReviewContentFragment = new SportReviewContentFragment();
		mSportReviewContentFragment.setCurrentTime(content);
		mSportReviewContentFragment.mCurrentPosition = currentPosition;
		return mSportReviewContentFragment;
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // The handler is built here on the main thread, so its messages are handled on the main
        // looper.
        mHandler = new MainHandler();
        mSearchUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
        // The activity is already attached at this point, so the config lookup inside has a
        // context.
        initGoalCaloric();
    } 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// mContext must be set before initChart, which uses it for colours and the message popup.
    	mContext = container.getContext();
    	view = inflater.inflate(R.layout.sport_review_content_layout, null);
    	initChart();
		initView();
		// Has to run after initView, because it sets a listener on linear_sport_consume, which
		// initView looks up.
		initFoodPopWindow();
        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getSherlockActivity()).addOnSystemNotifyListener(this);
		// The first refresh comes one second after resume; onPause removes any pending
		// UPDATE_VIEWS so none starts while paused.
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(UPDATE_VIEWS);
		((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initGoalCaloric() {
		String goal = AppConfig.getInstance(getSherlockActivity()).getConfig("application_goal_caloric");
		// An empty config value gives the 500 default; a non-numeric value makes Float.parseFloat
		// throw NumberFormatException.
		if (StringUtils.isEmpty(goal)) {
			this.goalCaloric = 500;
		} else {
			this.goalCaloric = Float.parseFloat(goal);
		}
	}
	
	public void initFoodPopWindow(){
		// The image set after showFoodPopWindow replaces the pressed image that a close sets, so
		// xiaohao_btn is what is left after every tap.
		linear_sport_consume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFoodPopWindow(v);
				selector_foot_btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.xiaohao_btn));
			}
			
		});
	}
	
	public void showFoodPopWindow(View v) {
		// The flag is flipped first: true opens the popup, false dismisses it if it exists.
		isOpenPop = !isOpenPop;
		if (isOpenPop) {
			showFoodView(v);
		} else {
			if (mFoodPopWindow != null) {
				mFoodPopWindow.dismiss();
				selector_foot_btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.xiaohao_btn_pressed));
			}
		}
	}
	
	private void setCaloric(float caloric) {
		this.calorie = caloric;
	}
	
	private float getCaloric() {
		return calorie;
	}
	
	/**
	 * Stores the calories for later use by the popup and its buttons, then shows one randomly
	 * chosen food with its count. The value is truncated first, so 123.9 is looked up as 123; if
	 * the map gives rice → 2.0, the label reads "x2.0" with the rice icon. Nothing changes when
	 * the map is null.
	 */
	private void updateConsume(float caloric) {
		setCaloric(caloric);
		Map<String, Float> consume = SportAmount.getConsumeCalorie((int)caloric);
		if (consume != null) {
			Random random = new Random();
			int foodSize = FoodCategorys.length;
			String food = FoodCategorys[random.nextInt(foodSize)];
			float count = consume.get(food);
			mFoodTextView.setText("x"+count);
			Drawable drawable = mContext.getResources().getDrawable(getFoodDrawable(food));
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mFoodTextView.setCompoundDrawables(drawable, null, null, null);
		}
		
	}
	/**
	 * Builds one FootInfo per category in FoodCategorys order, so list index i matches popup
	 * button id i; returns null when SportAmount gives no map.
	 */
	public List<FootInfo> getFoots(float caloric) {
		Map<String, Float> consume = SportAmount.getConsumeCalorie((int)caloric);
		if (consume != null) {
			List<FootInfo> foots = new ArrayList<FootInfo>();
			for (int i = 0; i < FoodCategorys.length; i++) {
				FootInfo foot = new FootInfo();
				String food = FoodCategorys[i];
				float count = consume.get(food);
				foot.setFoot_image(getFoodDrawable(food));
				foot.setFoot_num("x"+count);
				foots.add(foot);
			}
			return foots;
		}
		return null;
	}
	
	/**
	 * Last calorie value passed to updateConsume; read by showFoodView and by the food buttons.
	 */
	private float calorie;
	
    // 显示自定义的PopupWindow  
	@SuppressLint("ResourceAsColor")
	private  void showFoodView(View parent){
		// The popup is built only on the first open, using the calories stored at that moment;
		// later opens reuse it, so the button labels keep those counts while a button click
		// recomputes from the current value.
		float caloric = getCaloric();
		float density = getActivity().getResources().getDisplayMetrics().density;
		// dp converted to pixels: at density 2.0 the popup is 500 × 140 px.
		int width = (int) (250* density);
		int height = (int) (70*density);
		if (mFoodPopWindow == null) {
			LayoutInflater lay = (LayoutInflater) getActivity().getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = lay.inflate(R.layout.food_popwindow_view, null);
			LinearLayout list = (LinearLayout) v.findViewById(R.id.food_linear);
			// If getFoots returns null, the array keeps its nulls and the buttons show no text.
			String[] FoodCategoryNames = new String[FoodCategorys.length];
			List<FootInfo> footInfo = getFoots(caloric);
			if (footInfo != null) {
				for (int i = 0; i < footInfo.size(); i++) {
					FoodCategoryNames[i] = footInfo.get(i).getFoot_num();
				}
			}
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lp2.gravity = Gravity.CENTER;
			for (int i = 0; i < FoodCategorys.length; i++) {
				Button child = new Button(mContext);
				Drawable drawable = mContext.getResources().getDrawable(getFoodDrawable(FoodCategorys[i]));
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				// The id equals the category index, which is how the click handler finds the
				// matching FootInfo.
				child.setId(i);
				child.setCompoundDrawables(null, drawable, null, null);
				child.setText(FoodCategoryNames[i]);
				child.setBackgroundColor(0xFFFFFFFF);
				child.setTextColor(0xFF00BCD4);
				child.setTextSize(14);
				child.setPadding(10, 10, 10, 10);
				setBtnOnClickListener(child);
				list.addView(child, lp2);
			}
			mFoodPopWindow = new PopupWindow(v);
			mFoodPopWindow.setWidth(width);
			mFoodPopWindow.setHeight(height);
			mFoodPopWindow.setFocusable(true);
			// A background drawable is set together with outside-touchable so that touches outside
			// the popup dismiss it.
			mFoodPopWindow.setBackgroundDrawable(new BitmapDrawable());

			mFoodPopWindow.setOutsideTouchable(true);
			// Keeps isOpenPop in step when the popup closes by an outside touch instead of a
			// second tap on the row.
			mFoodPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					isOpenPop = false;
				}
			});
			mFoodPopWindow.update();
		}

		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// The popup drops down below the consumption row, whatever view was tapped.
		mFoodPopWindow.showAsDropDown(linear_sport_consume);

	}
    
    private void setBtnOnClickListener(final Button btn){
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the food list from the current calories and picks the entry at this
				// button's id, then copies its icon and count onto the main food label.
				FootInfo map = getFoots(getCaloric()).get(btn.getId());
				Drawable drawable = mContext.getResources().getDrawable(map.getFoot_image());
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mFoodTextView.setCompoundDrawables(drawable, null, null, null);
				mFoodTextView.setText(map.getFoot_num());
				// After closing the popup the pressed image is shown; the xiaohao_btn image is
				// used only when no popup exists.
				if(mFoodPopWindow!= null){
					mFoodPopWindow.dismiss();
					selector_foot_btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.xiaohao_btn_pressed));
				}else{
					selector_foot_btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.xiaohao_btn));
				}
			}
		});
    }
	
	 private void initChart() {
	        mChart = (BarChart) view.findViewById(R.id.sport_review_content_barchart);
	        // Empty strings keep the chart from drawing placeholder text before data arrives.
	        mChart.setNoDataTextDescription("");
	        mChart.setNoDataText("");
	        mChart.setBackgroundColor(mContext.getResources().getColor(R.color.hr_chart_bg));  
			mMessagePopupWindow = new MessagePopupWindow(mContext);
	        mChart.setUnit("h");
	        mChart.setDrawYValues(true);
	        mChart.setMaxVisibleValueCount(100);
	        mChart.set3DEnabled(true);
	        mChart.setPinchZoom(false);
	        mChart.setDescription("");
	        mChart.setDrawBarShadow(false);
			mChart.setFilterTouchesWhenObscured(true);
	        mChart.setDrawVerticalGrid(false);
	        mChart.setDrawHorizontalGrid(true);
	        mChart.setDrawGridBackground(false);
	        XLabels xLabels = mChart.getXLabels();
	        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
	        xLabels.setCenterXLabelText(true);
			xLabels.setTextSize(12);
			xLabels.setTextColor(0xFF00BCD4);
			// A tapped bar opens mMessagePopupWindow under the chart with the bar's time slot and
			// step count.
			mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry e, int dataSetIndex) {
	                // Nothing is shown for empty bars or bars with no steps.
	                if (e == null || e.getVal() <=0f){
	                	return;
					}
	                
	                TextView tv = new TextView(mContext);
					tv.setHeight(200);
					// Bar index k covers half hour k: even k gives hh:00, odd k gives hh:30. For k
					// = 15, 0.5 × 15 = 7.5 gives "07" and 15 is odd, giving "30"; 0.5 × 16 = 8
					// gives "08" and 16 is even, giving "00": "07:30-08:00", then the value and
					// the unit string.
					String s = String.format("%02d", (int)(0.5*e.getXIndex())) + ":"
							+ (e.getXIndex() %2 == 0?"00":"30") +"-"+ String.format("%02d", (int)(0.5*(e.getXIndex() + 1)))+ ":" + ((e.getXIndex()  + 1) %2 == 0?"00":"30")+"\n   "+e.getVal()+getString(R.string.foot_num);
					mMessagePopupWindow.setHeight(mChart.getMeasuredHeight());
					int[] location = new int[2];
					mChart.getLocationOnScreen(location);
					int i = location[1] - 20 + 30;
					int offsetY = location[1] + 16;
					// This second setHeight overrides the measured-height setting above, so the
					// popup height is the chart's on-screen top plus 16 px.
					mMessagePopupWindow.setHeight(offsetY);
					mMessagePopupWindow.showAsDropDown(mChart, s, 2);
				}

				@Override
				public void onNothingSelected() {
				}
			});
	        mChart.setDrawYLabels(false);
	        mChart.setDrawLegend(false);
	        mChart.animateXY(2500, 2500);
	        
	   }
	 
	 /**
	  * Posted to mHandler from the worker thread, so the friend search and its view updates start
	  * on the main thread.
	  */
	 Runnable r_setData = new Runnable() {
		@Override
		public void run() {
			searchFriend(mSearchUrl);
		}
	  };
	 
	 /**
	  * Finds and caches every view used later; it must run before any message from updateViews is
	  * handled, since those update these fields.
	  */
	 private void initView(){
		 	progress_data_relative = (LinearLayout) view.findViewById(R.id.progress_data_relative);
		 	social_user1_icon = (RoundedImageView) view.findViewById(R.id.social_user1_icon);
		 	social_user2_icon = (RoundedImageView) view.findViewById(R.id.social_user2_icon);
		 	social_user3_icon = (RoundedImageView) view.findViewById(R.id.social_user3_icon);
		 	social_my_user_icon = (RoundedImageView) view.findViewById(R.id.social_my_user_icon);
		 	social_user1_icon.setTouchable(false);
		 	social_user2_icon.setTouchable(false);
		 	social_user3_icon.setTouchable(false);
		 	social_my_user_icon.setTouchable(false);
		 	
		 	soical_user1_step_tv = (TextView) view.findViewById(R.id.soical_user1_step_tv);
		 	soical_user2_step_tv = (TextView) view.findViewById(R.id.soical_user2_step_tv);
		 	soical_user3_step_tv = (TextView) view.findViewById(R.id.soical_user3_step_tv);
		 	soical_my_user_step_tv = (TextView) view.findViewById(R.id.soical_my_user_step_tv);
		 	
		 	sport_step_ranking_relative = (RelativeLayout) view.findViewById(R.id.sport_step_ranking_relative);
		 	sport_step_member_layout = (LinearLayout) view.findViewById(R.id.sport_step_member_layout);
		 	sport_step_member_tv = (TextView) view.findViewById(R.id.sport_step_member_tv);
		 	soical_my_user_name = (TextView) view.findViewById(R.id.soical_my_user_name);
		 	soical_user1_name = (TextView) view.findViewById(R.id.soical_user1_name);
		 	soical_user2_name = (TextView) view.findViewById(R.id.soical_user2_name);
		 	soical_user3_name = (TextView) view.findViewById(R.id.soical_user3_name);
		 	// Saves each text view's original ColorStateList in its tag, so setData can undo the
		 	// highlight colour on every refresh.
		 	keepDefaultColors(soical_user1_step_tv, soical_user2_step_tv, soical_user3_step_tv, soical_my_user_step_tv,
		 			soical_user1_name, soical_user2_name, soical_user3_name, soical_my_user_name);
		 	
		 	sport_review_content_more_data_tv = (TextView) view.findViewById(R.id.sport_review_content_more_data_tv);
		 	sport_review_content_more_data_tv.setOnClickListener(this);
	 		selector_foot_btn = (ImageButton) view.findViewById(R.id.selector_foot_btn);
			sport_distance_tv = (TextView) view.findViewById(R.id.sport_distance_tv);
			mTotalDistanceText = (TextView) view.findViewById(R.id.TotalDistanceText);
			mCalorieGogalText = (TextView)view.findViewById(R.id.CalorieGogalText);
			mSportMileage = (TextView) view.findViewById(R.id.sport_mileage);
			mSportFoot = (TextView) view.findViewById(R.id.sport_foot);

			mFoodTextView = (TextView) view.findViewById(R.id.food_text);
			Typeface gothamTypeFace = Typeface.createFromAsset(getActivity().getAssets(),
					"font/gotham-book.ttf");
			mTotalDistanceText.setTypeface(gothamTypeFace);
			mSportMileage.setTypeface(gothamTypeFace);
			mSportFoot.setTypeface(gothamTypeFace);
			linear_sport_consume = (LinearLayout)view.findViewById(R.id.linear_sport_consume);
			mLeftImageButton = (ImageButton) view.findViewById(R.id.sport_view_left_arrow);
			mRightImageButton = (ImageButton) view.findViewById(R.id.sport_view_right_arrow);
			mLeftImageButton.setOnClickListener(this);
			mRightImageButton.setOnClickListener(this);
			
			// The goal is shown as its integer part followed by the unit string.
			mCalorieGogalText.setText(getSherlockActivity().getResources().getString(R.string.sport_gogal)+"  "+((int)goalCaloric) + mContext.getString(R.string.foot_num));
			// The totals are still zero when the view is first created, so this shows the start
			// state until updateTextViews runs. Above 1000 m the value is shown in km: 1534.7 is
			// cut to 1534, then divided to 1.534.
			if (totalDistance > 1000) {
				sport_distance_tv.setText(getString(R.string.sport_distance_km));
				mSportMileage.setText((int)totalDistance/1000.0f+"");
			} else {
				sport_distance_tv.setText(getString(R.string.sport_distance_m));
				mSportMileage.setText(totalDistance+"");
			}
			// Disables the arrow that would move past the first or last page.
			if (mCurrentPosition == 0) {
				mLeftImageButton.setEnabled(false);
				
			} else if (mCurrentPosition == 9) {
				mRightImageButton.setEnabled(false);
			}
	 }
	 
	 private void keepDefaultColors(TextView... tvs) {
		 for (TextView tv : tvs) {
			 tv.setTag(tv.getTextColors());
		 }
	 }

	 /**
	  * Needs the tags set by keepDefaultColors; the tag is cast back to ColorStateList.
	  */
	 private void restoreDefaultColors(TextView... tvs) {
		 for (TextView tv : tvs) {
			 tv.setTextColor((ColorStateList) tv.getTag());
		 }
	 }

	 /**
	  * Maps a category name to its icon; "rice" and any name not listed get food_mf.
	  */
	 private int getFoodDrawable(String food) {
			int foodDrawableId = R.drawable.food_mf;
			if (food.equals("rice")) {//米饭
				foodDrawableId = R.drawable.food_mf;
			} else if (food.equals("coke")) {//可乐
				foodDrawableId = R.drawable.food_kl;
			} else if (food.equals("ice_cream")) {//冰淇淋
				foodDrawableId = R.drawable.food_bql;
			} else if (food.equals("chicken")) {//鸡腿
				foodDrawableId = R.drawable.food_kj;
			} else if (food.equals("chips")) {//薯条
				foodDrawableId = R.drawable.food_st;
			} else if (food.equals("egg")) {//煎蛋
				foodDrawableId = R.drawable.food_jd;
			} else if (food.equals("hamburger")) {//汉堡包
				foodDrawableId = R.drawable.food_hb;
			} else if (food.equals("cuke")) {//黄瓜
				foodDrawableId = R.drawable.food_hg;
			} else if (food.equals("apple")) {//苹果
				foodDrawableId = R.drawable.food_pg;
			}
			return foodDrawableId;
	 }
	 

	 
	 private void updateData() {
		 calculateSportDataByTime(currentTime);
	 }

	 /**
	  * Runs 48 database queries, one per half-hour slot of currentTime, each between "date start"
	  * and "date end". Slot i uses i/2 as the hour: i = 46 queries 23:00 to 23:30, and i = 47
	  * queries 23:30 to 24:00.
	  */
	 private void calucateChartValues() {
		 SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		 ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		 int[] colors = new int[COUNT];
		 ArrayList<String> xVals = new ArrayList<String>();
		 
		 for (int i = 0; i < COUNT; i++) {
			 String start_time,end_time;
			if(i %2 ==0){
				start_time = String.format("%02d", i/2)+":"+"00";
				end_time = String.format("%02d", i/2)+":"+"30";
			}else{
				start_time = String.format("%02d", i/2)+":"+"30";
				end_time =  String.format("%02d", i/2+1)+":"+"00";
			}
			 int step = sqliteHelper.querySportsBwteen("",currentTime+" "+start_time, currentTime+" "+end_time);
			 float  val1 = step;
			 // Every bar gets the same colour.
			 colors[i]=0xF1F19938;
			 yVals1.add(new BarEntry((int)val1, i));
		 }
		 // 49 x labels, each hour twice: indexes 0 and 1 give "00h", and index 48 gives "24h".
		 for (int i = 0; i < 49; i++) {
			 xVals.add(String.format("%02d", i/2)+ mChart.getUnit());
		 }
		 
		 BarDataSet set1 = new BarDataSet(yVals1, "");
		 set1.setColors(colors);
		 ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		 dataSets.add(set1);
		 BarData data = new BarData(xVals, dataSets);
		 // Either branch sends UPDATE_CHART one second later, so the BarData is applied to the
		 // chart on the main thread.
		 if(totalCaloric == 0.0f&&totalDistance == 0.0f&&totalStep ==0){
			 Message msg = Message.obtain();
			 msg.what = UPDATE_CHART;
			 msg.obj = data;
			 mHandler.sendMessageDelayed(msg, 1000);
		 }else{
			 Message msg = Message.obtain();
			 msg.what = UPDATE_CHART;
			 msg.obj = data;
			 mHandler.sendMessageDelayed(msg, 1000);
		 }
	 }
	 private void updateViews() {
			// A new thread starts for each refresh; the lock on the fragment keeps two refreshes
			// (resume and data transfer) from mixing their reset and summation of the totals. The
			// totals must be computed first, since updateCircleProgress sends totalCaloric.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.post(r_setData);
					synchronized (SportReviewContentFragment.this) {
						updateData();
						calucateChartValues();
						updateCircleProgress();
					}
				}
			}).start();
			
	 }
	 
	 private void updateTextViews() {
		 // A zero step total leaves the previous step text in place.
		 if (totalStep != 0) {
			mTotalDistanceText.setText(totalStep+"");
		 }
		SherlockFragmentActivity activity = getSherlockActivity();
		// Skipped when the fragment is detached. Distances below 1000 show in metres with one
		// decimal; from 1000 they show in km, so 1534.7 becomes "1.5".
		if (activity != null) {
			if (totalDistance < 1000) {
				sport_distance_tv.setText(mContext.getString(R.string.sport_distance_m));
				mSportMileage.setText(String.format("%.1f", totalDistance));
			} else {
				sport_distance_tv.setText(mContext.getString(R.string.sport_distance_km));
				mSportMileage.setText(String.format("%.1f", totalDistance/1000.0));
			}
			mSportFoot.setText(String.format("%.1f", totalCaloric));
		}
	 }
	 
	 /**
	  * Sends a snapshot of totalCaloric, boxed as a Float, after 100 ms; the handler unboxes it
	  * and refreshes the food label and texts.
	  */
	 private void updateCircleProgress() {
		 Message msg = Message.obtain();
		 msg.what = UPDATE_PROGRESS;
		 msg.obj = totalCaloric;
		 mHandler.sendMessageDelayed(msg, 100);
	 }
	 
	/**
	 * Recomputes the totals on the caller's thread without refreshing any view.
	 */
	public void calculateSportData() {
		calculateSportDataByTime(currentTime);
	 }
	 
	 /**
	  * Resets the three totals, then adds the caloric, distance and step columns of every row for
	  * the given date; a null cursor leaves them at zero.
	  */
	 private void calculateSportDataByTime(String time) {
		 SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		 totalCaloric = 0;
		 totalDistance = 0;
		 totalStep = 0;
		 Cursor cursor = sqliteHelper.querySportsTable("",time);
		 if (cursor != null) {
			while(cursor.moveToNext()) {
				totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
				totalDistance += cursor.getFloat(cursor.getColumnIndex("distance"));
				totalStep += cursor.getInt(cursor.getColumnIndex("step"));
			}
			cursor.close();
		 }
	 }
	 
	 private void setCurrentTime(String currentTime) {
		 this.currentTime = currentTime;
	 }
	 
	 private void ChartData(BarData barData) {
        mChart.setActivated(false);
		// Value text size 0 keeps numbers off the bars; invalidate redraws with the new data.
		mChart.setValueTextSize(0);
        mChart.setData(barData);
		mChart.invalidate();
	 }
	 
	 /**
	  * Runs on the main looper, so every case here may touch views.
	  */
	 private class MainHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_CHART:
				// The progress indicator is hidden once the chart data arrives.
				hidePDialog();
				ChartData((BarData)msg.obj);
				break;
			case UPDATE_PROGRESS:
				float  caloric = (Float) msg.obj;
				updateConsume(caloric);
				updateTextViews();
				break;
			case UPDATE_VIEWS:
				// Shows the progress indicator, then starts the worker thread.
				showPDialog();
				updateViews();
				break;
			case UPDATE_HIDE_DIALOG:
				hidePDialog();
				break;
			default:
				break;
			}
		}
		 
	 }
	 
	 private void leftSilde() {
			// The parent fragment must be SportReviewFrament; the pager moves one page with a
			// smooth scroll, and rightSilde does the same in the other direction.
			ViewPager viewPager = ((SportReviewFrament)getParentFragment()).getViewPager();
			int currentItem = viewPager.getCurrentItem();
			viewPager.setCurrentItem(--currentItem, true);
		}

		private void rightSilde() {
			ViewPager viewPager = ((SportReviewFrament)getParentFragment()).getViewPager();
			int currentItem = viewPager.getCurrentItem();
			viewPager.setCurrentItem(++currentItem, true);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sport_view_left_arrow:
				leftSilde();
				break;
			case R.id.sport_view_right_arrow:
				rightSilde();
				break;
			case R.id.sport_review_content_more_data_tv:
				// Opens the ranking page for this page's date, passed under RAGNKING_TIME.
				RankingFragment fragment = new RankingFragment();
				Bundle bundle = new Bundle();
				bundle.putString(RAGNKING_TIME, currentTime);
				fragment.setArguments(bundle);
				hostAcitivy.switchHomeAsUpFragment(fragment,true,RankingFragment.class.getSimpleName());
				break;
			default:
				break;
			}
		}
				
	 
	  

	@Override
	public void OnPushNotification(boolean showdialog, String action) {
	}

	@Override
	public void OnDatasTransfered() {
		// Data newly sent from the device starts the same refresh as onResume, after 500 ms.
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);
	}

	@Override
	public void OnDeviceStatusChanged() {
	}

	@Override
	public void OnRefresh() {
	}

	@Override
	public void OnUserLogin() {
	}

	@Override
	public void OnUserLoginOut() {
		
	}
	
	/**
	 * Uses the action bar's indeterminate progress indicator; the null check skips it when the
	 * fragment is detached.
	 */
	private void showPDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(Window.PROGRESS_END);
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
     	}
	}
	
	/**
	 * 隐藏进度条
	 */
	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	 private class GetMoreListItemTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... arg0) {
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
	 /**
	  * Does nothing while detached. On success the friend list is stored and shown; on error the
	  * loading area and the ranking are hidden and the member text is shown instead.
	  */
	 private void searchFriend(String url) {
			if (getSherlockActivity() != null) {
				AppServerManager mAsm = AppServerManager.
						getInstance((AppApplication)getSherlockActivity().getApplication());
				mAsm.getFollowFriends(new AppServerManager.PostDataCallback() {
					@Override
					public void PostDataSucc(Object datas) {
						friends = (FriendsList) datas;
						progress_data_relative.setVisibility(View.GONE);
						setData();
					}
					@Override
					public void PostDataError(Object result) {
						progress_data_relative.setVisibility(View.GONE);
						sport_step_ranking_relative.setVisibility(View.GONE);
						sport_step_member_tv.setVisibility(View.VISIBLE);
					}
				}, url, "Sport", currentTime);
			}
		}
	 
	 /**
	  * Fills the ranking from friends. The text colours are reset first so a highlight from an
	  * earlier refresh does not stay. The first three entries fill slots 1–3 by index, and an
	  * entry whose uid is the logged-in user gets RankingColor and sets selfDispaly.
	  */
	 private void setData() {
		 boolean selfDispaly = false;
		 if (friends != null && getSherlockActivity() != null) {
			 AppServerManager serverManager = AppServerManager.
					 getInstance((AppApplication)this.getSherlockActivity().getApplication());
			 restoreDefaultColors(soical_user1_step_tv, soical_user2_step_tv, soical_user3_step_tv, soical_my_user_step_tv,
					 soical_user1_name, soical_user2_name, soical_user3_name, soical_my_user_name);
			 // An empty list hides the ranking and shows the member text.
			 if (friends.getFriends().size() < 1) {
				 sport_step_ranking_relative.setVisibility(View.GONE);
				 sport_step_member_tv.setVisibility(View.VISIBLE);
			 } else {
				 sport_step_ranking_relative.setVisibility(View.VISIBLE);
				 sport_step_member_tv.setVisibility(View.GONE);
			 }
			 if (friends.getFriends().size() > 0) {
				 ImageCacheLoader.getInstance(getSherlockActivity()).
				 	loadImage(friends.getFriends().get(0).getIcon(), social_user1_icon, 128, 128);
				 if (serverManager.getUserId().equals(friends.getFriends().get(0).getUid())){
					 soical_user1_step_tv.setTextColor(RankingColor);
					 soical_user1_name.setTextColor(RankingColor);
					 selfDispaly = true;
				 }
				 soical_user1_step_tv.setText("1# "+ friends.getFriends().get(0).getTotayStep());
				 soical_user1_name.setText(friends.getFriends().get(0).getName());
			 }
			 if (friends.getFriends().size() > 1) {
				 ImageCacheLoader.getInstance(getSherlockActivity()).
				 	loadImage(friends.getFriends().get(1).getIcon(), social_user2_icon, 128, 128);
				 if (serverManager.getUserId().equals(friends.getFriends().get(1).getUid())){
					 soical_user2_step_tv.setTextColor(RankingColor);
					 soical_user2_name.setTextColor(RankingColor);
					 selfDispaly = true;
				 }
				 soical_user2_step_tv.setText("2# "+ friends.getFriends().get(1).getTotayStep());
				 soical_user2_name.setText(friends.getFriends().get(1).getName());
			 }
			 if (friends.getFriends().size() > 2) {
				 ImageCacheLoader.getInstance(getSherlockActivity()).
				 	loadImage(friends.getFriends().get(2).getIcon(), social_user3_icon, 128, 128);
				 if (serverManager.getUserId().equals(friends.getFriends().get(2).getUid())){
					 soical_user3_name.setTextColor(RankingColor);
					 soical_user3_step_tv.setTextColor(RankingColor);
					 selfDispaly = true;
				 }
				 soical_user3_step_tv.setText("3# "+friends.getFriends().get(2).getTotayStep());
				 soical_user3_name.setText(friends.getFriends().get(2).getName());
			 }
			 
			 // The fourth slot shows entry index 3 as rank 4, unless the user's own ranking is
			 // below 3 and they were not among the first three. For example, a user ranked 7
			 // outside the top three sees "7# steps" with their own icon and name here.
			 if (friends.getFriends().size() > 3) {
				 FriendInfo info = friends.getFriends().get(3);
				 info.setRanking(4);
				 if (friends.getMyRanking().getRanking() > 3 && !selfDispaly) {
					 info = friends.getMyRanking();
				 }
				 soical_my_user_step_tv.setText(info.getRanking()+"# "+info.getTotayStep());
				 ImageCacheLoader.getInstance(getSherlockActivity()).
				 	loadImage(info.getIcon(), social_my_user_icon, 128, 128);
				 if (serverManager.getUserId().equals(info.getUid())){
					 soical_my_user_name.setTextColor(RankingColor);
					 soical_my_user_step_tv.setTextColor(RankingColor);
				 }
				 soical_my_user_name.setText(info.getName());
			 }
		 }
	 }
}
