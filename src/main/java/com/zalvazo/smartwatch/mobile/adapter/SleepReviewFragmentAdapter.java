/*
 * Pager adapter that builds one SleepReviewContentFragment per page from a map of page index to
 * TitleTimePackage. Each fragment gets the pager, its index, its own time and the times of the
 * neighbouring pages. setTitles must be called before the pager asks for a count, and the map's
 * keys must run from 0 to size minus one.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalvazo.smartwatch.mobile.SleepReviewContentFragment;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;

import java.util.Map;

public class SleepReviewFragmentAdapter extends FragmentStatePagerAdapter {
	
	private static final String TAG = "SleepReviewFragmentAdapter";
	
	private ViewPager mViewPager;
	
	
	public SleepReviewFragmentAdapter(FragmentManager fm, ViewPager viewPager) {
		super(fm);
		this.mViewPager = viewPager;
	}
	
	
	
	private Map<Integer, TitleTimePackage> mTitles;
	
	public void setTitles(Map<Integer, TitleTimePackage> map){
		this.mTitles = map;
	}
	

	@Override
	public Fragment getItem(int position) {
		String preDdayNum = null;
		String nextDdayNum = null;
		// Higher positions are later days, the last one today. Page 0 has no previous day and the
		// last page has no next day, so those stay null.
		if(position > 0){
			preDdayNum = mTitles.get(position-1).getTime();
		}
		if(position < getCount()-1){
			nextDdayNum = mTitles.get(position+1).getTime();
		}
		return SleepReviewContentFragment.newInstance(mViewPager,position,mTitles.get(position).getTime(), preDdayNum, nextDdayNum);
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position).getTimeDisplay();
	}
	
	/**
	 * The argument only gates the refresh: values from 1 to 10 trigger notifyDataSetChanged, while
	 * the page count itself still comes from the map size.
	 */
	public void setCount(int count) {
		if(count > 0 && count <= 10) {
			notifyDataSetChanged();
		}
	}
}
