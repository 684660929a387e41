/*
 * Hosts a ViewPager of ten day pages, where index 9 is today and each lower index goes back one
 * day, and the action bar title follows the selected page. initTimeTitles builds the page-to-date
 * map in onCreate. onResume gives that map to a fresh adapter and restores the page saved in
 * onPause. The fragment registers with MainActivity for system notifications on attach and
 * unregisters on destroy, and child pages move the pager through getViewPager.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.HrReviewFragmentAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;

import java.util.LinkedHashMap;
import java.util.Map;

public class HrReviewFragment extends OriginalFragment implements
		ViewPager.OnPageChangeListener, OnSystemNotifyListenner {

	private static final String TAG = "HrReviewFragment";

	/**
	 * Format of each page's date string, kept apart from the title shown in the action bar.
	 */
	private static final String TimeFormatBase = "yyyy-MM-dd";
	
	/**
	 * Title format for days before yesterday: short weekday, month and day.
	 */
	private static final String TimeFormatDisplay = "E, MM月 dd";

	private View rootView;

	private static final int MENU_TIME = 0x04;

	/**
	 * Keyed by page index, so onPageSelected and showActionTitle look up titles by pager position.
	 */
	private Map<Integer, TitleTimePackage> mTimeTitles = new LinkedHashMap<Integer, TitleTimePackage>();


	private ViewPager mPager;

	private HrReviewFragmentAdapter mAdapter;

	/**
	 * Page to show on resume; it starts at today (size - 1 = 9) and is saved in onPause.
	 */
	private int mPagerViewItemPostion;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a MainActivity; initTimeTitles in
		// onCreate relies on hostActivity being set here first.
		hostActivity = (MainActivity) activity;
		hostActivity.addOnSystemNotifyListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTimeTitles();
		mPagerViewItemPostion = mTimeTitles.size() - 1;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.hr_review_layout, null);

		mPager = (ViewPager) rootView.findViewById(R.id.hr_review_ViewPager);


		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter on every resume; the child fragment manager nests the pages inside this
		// fragment.
		mAdapter = new HrReviewFragmentAdapter(getChildFragmentManager(), mPager);
		mAdapter.setTitles(mTimeTitles);

		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		// Restores the saved page, or today on first show.
		mPager.setCurrentItem(mPagerViewItemPostion);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					false);
		}
		mPagerViewItemPostion = mPager.getCurrentItem();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.removeOnSystemNotifyListener(this);
	}

	@Override
	public void OnDatasTransfered() {
		
	}

	@Override
	public void OnPushNotification(boolean show, String message) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_TIME, 0, "today")
				.setIcon(R.drawable.ic_today_nor).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TIME:
			// Jumps to the last page, which initTimeTitles assigns to today.
			mPager.setCurrentItem(mAdapter.getCount() - 1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// The page index is the map key, so the title matches the day built for that page.
		hostActivity.setActionBarTitle(mTimeTitles.get(arg0).getTimeDisplay());
	}

	// Page 9 is today, page 8 yesterday, pages 7..0 go further back one day each
	private void initTimeTitles() {
		mTimeTitles.clear();
		// Today and yesterday use string-resource titles instead of a formatted date.
		mTimeTitles.put(9, new TitleTimePackage(TimeUtils.getLastDays(0, TimeFormatBase), hostActivity.getResources().getString(R.string.today)));
		mTimeTitles.put(8, new TitleTimePackage(TimeUtils.getLastDays(1, TimeFormatBase),  hostActivity.getResources().getString(R.string.lastday)));
		
		// j counts days back: i=7 gets two days ago and i=0 gets nine days ago, both titled with
		// TimeFormatDisplay.
		for (int i = 7, j = 2; i >= 0; i--, j++) {
			mTimeTitles.put(i,
					new TitleTimePackage(TimeUtils.getLastDays(j, TimeFormatBase),TimeUtils.getLastDays(j,
							TimeFormatDisplay)));
		}
	}

	/**
	 * HrReviewContentFragment's arrow buttons use this to move between days.
	 */
	public ViewPager getViewPager(){
		return mPager;
	}
	/**
	 * Resets the action bar title to the current page's day.
	 */
	public void showActionTitle() {
		hostActivity.setActionBarTitle(mTimeTitles.get(mPager.getCurrentItem())
				.getTimeDisplay());
	}

	
}
