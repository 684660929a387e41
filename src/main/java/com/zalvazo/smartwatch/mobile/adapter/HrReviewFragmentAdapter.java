/*
 * Builds one heart-rate content page per entry in the title map given to setTitles. Each page gets
 * the pager, its position, its own time and the times of its two neighbours. The map must be set
 * before use and keyed by every position from 0 to size minus one, since getCount is the map size
 * and getItem and getPageTitle look positions up directly.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalvazo.smartwatch.mobile.HrReviewContentFragment;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;

import java.util.Map;

public class HrReviewFragmentAdapter extends FragmentStatePagerAdapter{
	private static final String TAG ="SleepReviewFragmentAdapter";
	private ViewPager mViewPager;
	private Map<Integer, TitleTimePackage> mTitles;
	
	public HrReviewFragmentAdapter(FragmentManager fm,ViewPager viewPager) {
		super(fm);
		mViewPager=viewPager;
	}
	
	public void setTitles(Map<Integer, TitleTimePackage> titles) {
		mTitles = titles;
	}

	/**
	 * preTime取position+1的时间，nextTime取position-1的时间
	 */
	@Override
	public Fragment getItem(int position) {
		int index=position;
		String preTime=null;
		String nextTime=null;
		// With three titles, position 0 gets only preTime from key 1, and position 2 gets only
		// nextTime from key 1.
		if(index<getCount()-1){
			preTime=mTitles.get(index+1).getTime();
		}
		if(index>0){
			nextTime=mTitles.get(index-1).getTime();
		}
		return HrReviewContentFragment.newInstance(mViewPager,position,mTitles.get(index).getTime(),preTime,nextTime);
	}
	
	
	@Override
	public int getCount() {
		return mTitles.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position).getTimeDisplay();
	}
	
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			notifyDataSetChanged();
		}
	}
	
}
