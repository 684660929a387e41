/*
 * Shows sport and sleep trend pages in a ViewPager and keeps a two-button radio group in step with
 * it. Tapping a radio button moves the pager to the matching page. Swiping the pager checks the
 * matching radio button, which runs the same checked-change handler as a tap. The adapter is built
 * in onCreate and attached in onCreateView, and the initial sport highlight is applied in
 * onActivityCreated once the views exist.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.TrendFragmentAdapter;

public class TrendFragment extends CustomFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	private View rootView;
	private RadioButton radio_sleep, radio_sport;
	private RadioGroup radio_group;
	private ViewPager mViewPager;
	private TrendFragmentAdapter mTrendFragmentAdapter;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity or this cast throws; the field is later used for the
		// title, the back stack and the sliding menu.
		hostActivity = (MainActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Built here, before onCreateView, so initViews can attach it; the child fragment manager
		// makes the trend pages nested fragments of this one.
		mTrendFragmentAdapter = new TrendFragmentAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sport_trend_time, null);
		initViews();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitle(R.string.tendency);
		initDatas();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// The home button pops this fragment off the activity's back stack, then still passes
			// the item to super.
			hostActivity.getSupportFragmentManager().popBackStack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
			case R.id.radio_sport:
				// Page 0 is the sport trend and page 1 the sleep trend; this mapping must match
				// the adapter's page order and onPageSelected.
				mViewPager.setCurrentItem(0);
				SportTrendChecked();
				break;
				
			case R.id.radio_sleep:
				mViewPager.setCurrentItem(1);
				SleepTrendChecked();
				break;
			
			default:
				break;
		}
	}
	
	private void initViews(){
		radio_group = (RadioGroup) rootView.findViewById(R.id.sport_trend_radiogroup);
		radio_sleep = (RadioButton) rootView.findViewById(R.id.radio_sleep);
		radio_sport = (RadioButton) rootView.findViewById(R.id.radio_sport);
		mViewPager = (ViewPager)rootView.findViewById(R.id.frame_tendency);
		
		radio_group.setOnCheckedChangeListener(this);
		mViewPager.setAdapter(mTrendFragmentAdapter);
		mViewPager.setOnPageChangeListener(this);
	}
	
	private void initDatas(){
		// The pager already starts on page 0, so only the sport button's highlight has to be set.
		SportTrendChecked();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int postion) {
		// Any page other than 0 is treated as the sleep page.
		switch(postion){
		case 0:
			// full-screen sliding-menu touch mode on the first page
			hostActivity.getSlidingMenu().setTouchModeAbove(1);
			radio_sport.setChecked(true);
			break;
		
			default:
				// margin-only sliding-menu touch mode on the other pages
				hostActivity.getSlidingMenu().setTouchModeAbove(0);
				radio_sleep.setChecked(true);
				break;
		}
	}
	
	//运动趋势后的radio，更换主题的效果
	private void SportTrendChecked(){
		if(radio_sleep.isChecked()){
			radio_sleep.setChecked(false);
		}
		// Setting the pressed state gives the active tab its highlighted look, separate from its
		// checked state.
		radio_sport.setPressed(true);
		radio_sleep.setPressed(false);
	}
	
	//睡眠趋势后的radio，更换主题的效果
	private void SleepTrendChecked(){
		if(radio_sport.isChecked()){
			radio_sport.setChecked(false);
		}
		radio_sleep.setPressed(true);
		radio_sport.setPressed(false);
	}
}
