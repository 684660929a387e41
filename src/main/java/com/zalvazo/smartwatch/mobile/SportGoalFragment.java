/*
 * Lets the user pick a calorie goal on four cyclic digit wheels and save it to AppConfig under
 * application_goal_caloric. onCreateView runs InitImageView, init and show in that order: the
 * cursor image and its pixel geometry must exist before init calls setMove, and show then loads
 * the stored goal into the wheels. Wheel changes reach updateStatus through the two shared
 * listeners. updateStatus rebuilds index from the four digits, slides the cursor to one of three
 * slots judged against the figure from SportGoal.BestCalorie, and refreshes the walk, run and
 * cycle time texts. The save menu item writes index back unless it is zero.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Superb.Util.SportGoal;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwatch.mobile.adapter.NumericWheelAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.view.OnWheelChangedListener;
import com.zalvazo.smartwatch.mobile.view.OnWheelScrollListener;
import com.zalvazo.smartwatch.mobile.view.WheelView;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class SportGoalFragment extends CustomFragment {

	@SuppressWarnings("unused")
	private static final String TAG = SportGoalFragment.class.getSimpleName();

	private WheelView thousandsWheel;
	private WheelView hundredsWheel;
	private WheelView tensWheel;
	private WheelView unitsWheel;

	// Display the goal
	private TextView tv_sport_target;

	/**
	 * index is the goal in kcal as last composed from the wheels; currIndex is the cursor's
	 * present slot, 0 to 2, which move uses as the animation start; offset and bmpW are pixel
	 * sizes set by InitImageView.
	 */
	private int index, bmpW, offset = 0, currIndex = 0;
	/**
	 * mBestGoalCaloric is the reference figure that setMove splits into three ranges and that
	 * setTarget displays.
	 */
	private int mUserSex, mUserHeight, mUserWeight, mBestGoalCaloric = 0;
	private ImageView cursor;
	private View view;

	private TextView mFootTime = null;
	private TextView mRunTime = null;
	private TextView mCycleTime = null;

	private static final int MENU_SAVE = Menu.FIRST + 10;

	/**
	 * True from a wheel's scroll start to its finish, so changedListener skips recomputing on
	 * every step while a wheel spins.
	 */
	private boolean wheelScrolled = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than MainActivity.
		hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the save item appears.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// hide bottom panel
		hostActivity.setBottomPanelVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// show bottom panel
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_target_layout, null);
		// InitImageView must come first because init calls setMove, which moves the cursor using
		// offset and bmpW.
		InitImageView();
		init();
		show();
		return view;
	}

	public void init() {
		tv_sport_target = (TextView) view.findViewById(R.id.tv_sport_target);
		mFootTime = (TextView) view.findViewById(R.id.foot_time);
		mRunTime = (TextView) view.findViewById(R.id.running_time);
		mCycleTime = (TextView) view.findViewById(R.id.cycle_time);

		// Read the user's sex, height and weight from the configuration, with defaults.
		AppConfig appConfig = AppConfig.getInstance(hostActivity);
		if (!StringUtils.isEmpty(appConfig.getConfig("user.sex")))
			mUserSex = Integer.parseInt(appConfig.getConfig("user.sex"));
		// Height and weight are parsed as floats and truncated, so "172.8" becomes 172; a
		// non-numeric value throws NumberFormatException.
		if (!StringUtils.isEmpty(appConfig.getConfig("user.height")))
			mUserHeight = (int) Float.parseFloat(appConfig.getConfig("user.height"));
		if (!StringUtils.isEmpty(appConfig.getConfig("user.weight")))
			mUserWeight = (int) Float.parseFloat(appConfig.getConfig("user.weight"));
		if (mUserHeight == 0)
			mUserHeight = 170;
		if (mUserWeight == 0)
			mUserWeight = 65;

		mBestGoalCaloric = SportGoal.BestCalorie(mUserSex, mUserHeight, mUserWeight);

		// This runs before show loads the stored goal, so the cursor and times here use index as
		// it stands before setIndex assigns it.
		setMove(index);

		setTarget();

		updateSportTime(index);
		
		hostActivity.setActionBarTitle(R.string.navigate_sport_target);
	}

	public void setTarget() {
		combineStringTotalGoal(hostActivity.getResources().getString(R.string.sport_target),
				new StringBuilder().append(mBestGoalCaloric).toString(), hostActivity.getResources().getString(R.string.kCal), 0xFF5BA544, tv_sport_target);
	}

	public void show() {
		// Added after setIndex, these labels replace the NumericWheelAdapter it installs, while
		// positions 0 to 9 still stand for the digits.
		String[] items = new String[] { "0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8 ", "9 " };
		thousandsWheel = (WheelView) view.findViewById(R.id.wheel);
		hundredsWheel = (WheelView) view.findViewById(R.id.wheel1);
		tensWheel = (WheelView) view.findViewById(R.id.wheel2);
		unitsWheel = (WheelView) view.findViewById(R.id.wheel3);

		setIndex();
		// setIndex has already set index to the wheels' value, so updateStatus returns at once
		// unless the digits compose a different number.
		updateStatus();

		setWhell(thousandsWheel, true);
		setWhell(hundredsWheel, true);
		setWhell(tensWheel, true);
		setWhell(unitsWheel, true);
		thousandsWheel.setAdapter(new ArrayWheelAdapter<String>(items));
		hundredsWheel.setAdapter(new ArrayWheelAdapter<String>(items));
		tensWheel.setAdapter(new ArrayWheelAdapter<String>(items));
		unitsWheel.setAdapter(new ArrayWheelAdapter<String>(items));
	}

	public void setIndex() {
		String _goal_caloric = AppConfig.getInstance(hostActivity).getConfig("application_goal_caloric");
		int goal_caloric = 0;
		if (StringUtils.isEmpty(_goal_caloric))
			goal_caloric = 0;
		else
			goal_caloric = Integer.parseInt(_goal_caloric);
		// An empty or zero stored goal falls back to 500. For 1234 the digits are 1, 2, 3, 4.
		// Above 9999 only the last four digits reach the wheels, though index keeps the full
		// value.
		if (goal_caloric == 0)
			goal_caloric = 500;
		int units = goal_caloric % 10;
		int tens = (goal_caloric / 10) % 10;
		int hundreds = (goal_caloric / 100) % 10;
		int thousands = (goal_caloric / 1000) % 10;
		index = goal_caloric;

		// thousandsWheel holds the thousands digit and unitsWheel holds the units digit, matching
		// the order read back in updateStatus().
		setIndex(thousandsWheel, thousands);
		setIndex(hundredsWheel, hundreds);
		setIndex(tensWheel, tens);
		setIndex(unitsWheel, units);

	}

	/**
	 * Gives one wheel digits 0 to 9, a starting digit and the shared listeners.
	 */
	public void setIndex(WheelView view, int index) {
		view.setAdapter(new NumericWheelAdapter(0, 9));
		view.setCurrentItem(index);
		view.addChangingListener(changedListener);
		view.addScrollingListener(scrolledListener);
		view.setCyclic(true);
		view.setInterpolator(new AnticipateOvershootInterpolator());
	}

	public void setWhell(WheelView view, boolean IsRoll) {
		view.addScrollingListener(scrolledListener);
		view.addChangingListener(changedListener);
		view.setVisibleItems(3);
		view.setValue_text_color(0xFF5BA544);
		view.setClickable(true);
		view.setCyclic(true);
		view.SetWheel_bg(R.drawable.wheel_bg);
		view.setIsRoll(IsRoll);
		view.setItemTextColor(0x557A7A7A);
		// Sizes are scaled by the factor DisplayUtil.display returns; a factor of 2 gives 48 for
		// items and 56 for the value.
		view.setTextSize((int) (DisplayUtil.display(getActivity().getApplicationContext()) * 24));
		view.setTextSizeVal((int) (DisplayUtil.display(getActivity().getApplicationContext()) * 28));
		view.setAdditionItemHeightOffset(15);
	}

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			// Recomputes once when the spin settles, covering every change skipped while
			// wheelScrolled was true.
			updateStatus();
		}
	};

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Changes made without a scroll, such as setCurrentItem calls, update straight away.
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};

	private void updateStatus() {
		// Digits 0, 4, 5, 0 give "0450", which parses to 450; leading zeros drop out.
		int newIndex = Integer.parseInt("" + thousandsWheel.getCurrentItem() + hundredsWheel.getCurrentItem() + tensWheel.getCurrentItem() + unitsWheel.getCurrentItem());
		// Skipping equal values avoids restarting the cursor animation when nothing changed.
		if (newIndex == index)
			return;
		index = newIndex;
		setMove(index);
		updateSportTime(index);
	}

	private void updateSportTime(int caloric) {
		combineStringTime(new StringBuilder().append(SportGoal.WalkTime(caloric)).toString(), hostActivity.getResources().getString(R.string.time), 0xFF000000, mFootTime);
		combineStringTime(new StringBuilder().append(SportGoal.RunTime(caloric)).toString(), hostActivity.getResources().getString(R.string.time), 0xFF000000, mRunTime);
		// Cycling time also depends on the user's height; each number is drawn bold, black and 1.2
		// times larger, followed by the time unit string.
		combineStringTime(new StringBuilder().append(SportGoal.BikeTime(caloric, mUserHeight)).toString(), hostActivity.getResources().getString(R.string.time), 0xFF000000, mCycleTime);
	}

	private void setMove(int index) {
		// Integer division sets the bounds. With mBestGoalCaloric 400, half is 200 and the upper
		// bound 600: 700 gives slot 2, 300 slot 1, 100 slot 0.
		if (index > mBestGoalCaloric + (mBestGoalCaloric / 2))
			move(2);
		else if (index >= (mBestGoalCaloric / 2) && index <= mBestGoalCaloric + (mBestGoalCaloric / 2))
			move(1);
		else if (index < (mBestGoalCaloric / 2))
			move(0);
	}

	private void InitImageView() {
		cursor = (ImageView) view.findViewById(R.id.iv_move);
		bmpW = (BitmapFactory.decodeResource(getResources(), R.drawable.ic_biaoqing_25).getWidth());
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 45 pixels are taken off the screen width before it is split into three equal slots.
		int screenW = dm.widthPixels - 45;

		// Centres the icon within the first slot: a 1035 px width and a 100 px icon give (345 -
		// 100) / 2 = 122.
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	public void move(int n) {
		TranslateAnimation animation = null;
		// one is the distance between slot starts (122 * 2 + 100 = 344 in the example above), and
		// two is twice that.
		int one = offset * 2 + bmpW;
		int two = one * 2;
		Bitmap bm;
		Resources res = getResources();

		// setMove only passes 0, 1 or 2; each case swaps the icon and animates from the previous
		// slot, given by currIndex, to the new one.
		switch (n) {
		case 0:
			bm = BitmapFactory.decodeResource(res, R.drawable.ic_biaoqing_press);
			Drawable drawable0 = new BitmapDrawable(bm);
			cursor.setBackground(drawable0);
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else
				animation = new TranslateAnimation(0, 0, 0, 0);
			break;
		case 1:
			bm = BitmapFactory.decodeResource(res, R.drawable.ic_biaoqing_25);
			Drawable drawable1 = new BitmapDrawable(bm);
			cursor.setBackground(drawable1);
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else
				animation = new TranslateAnimation(one, one, 0, 0);
			break;
		case 2:
			bm = BitmapFactory.decodeResource(res, R.drawable.ic_biaoqing_26);
			Drawable drawable2 = new BitmapDrawable(bm);
			cursor.setBackground(drawable2);
			if (currIndex == 0) {
				animation = new TranslateAnimation(0, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else
				animation = new TranslateAnimation(two, two, 0, 0);
			break;
		}
		// Recorded so the next move starts from this slot.
		currIndex = n;
		// Without fillAfter the image would jump back to its layout position when the 300 ms
		// animation ends.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_SAVE, 0, "save").setIcon(R.drawable.save_selectore)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			// A zero goal is refused with a toast and nothing is stored.
			if (index == 0){
				Toast.makeText(hostActivity, R.string.sport_goal_no_zero,Toast.LENGTH_SHORT).show();
			}else{
				// Stored as a decimal string, which setIndex parses the next time the screen
				// opens.
				AppConfig.getInstance(hostActivity).setConfig("application_goal_caloric", new StringBuilder().append(index).toString());
				Toast.makeText(hostActivity, R.string.sport_goal_save_ok,Toast.LENGTH_SHORT).show();
				hostActivity.toggle();
			}
			break;
		}
		// Every item, including save, is still passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Styles only the middle part b. With a "Goal:" and b "450", the colour, bold and 1.2x size
	 * spans cover characters 5 to 8, leaving the label and unit plain.
	 */
	private void combineStringTotalGoal(String a, String b, String c, int bColor, TextView tv) {
		SpannableStringBuilder builder = new SpannableStringBuilder(new StringBuilder().append(a).append(b).append(c).toString());
		ForegroundColorSpan coloSpan = new ForegroundColorSpan(bColor);
		// SPAN_EXCLUSIVE_INCLUSIVE keeps text inserted at the start outside the span and text
		// inserted at the end inside it.
		builder.setSpan(coloSpan, a.length(), a.length() + b.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		builder.setSpan(styleSpan, a.length(), a.length() + b.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
		builder.setSpan(relativeSizeSpan, a.length(), a.length() + b.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(builder);
	}

	/**
	 * Styles the leading number a and leaves the unit b in the view's default style.
	 */
	private void combineStringTime(String a, String b, int aColor, TextView tv) {
		SpannableStringBuilder builder = new SpannableStringBuilder(new StringBuilder().append(a).append(b).toString());
		ForegroundColorSpan coloSpan = new ForegroundColorSpan(aColor);
		builder.setSpan(coloSpan, 0, a.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		builder.setSpan(styleSpan, 0, a.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
		builder.setSpan(relativeSizeSpan, 0, a.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(builder);
	}
}
