/*
 * Supplies the two pages of a friends pager: followed friends at position 0 and nearby friends at
 * position 1. Titles come from the array given to setTabs, which must be set before the pager asks
 * for its count. Each page created in getItem is recorded by position so getCurrentFragment can
 * hand it back later. getItemPosition reports every page as changed, so a data-set change rebuilds
 * all of them.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.FollowFriendsFragment;
import com.zalvazo.smartwatch.mobile.NearbyFriendsFragment;

import java.util.HashMap;
import java.util.Map;

public class FriendsFragmentAdapter extends FragmentStatePagerAdapter {
	
	private String[] mTabs;
	
	private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();
	
	public FriendsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setTabs(String[] tabs) {
		mTabs = tabs;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new FollowFriendsFragment();
			break;
			
		case 1:
			fragment = new NearbyFriendsFragment();
			break;

		// Any other position records and returns null.
		default:
			break;
		}
		
		mFragments.put(position, fragment);
		
		return fragment;
	}
	
	@Override
	public int getCount() {
		return mTabs.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs[position];
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	public Fragment getCurrentFragment(int index) {
		Fragment fragment = null;
		
		for (int key : mFragments.keySet()) {
			if (key == index) {
				fragment = mFragments.get(key);
				break;
			}
		}
		
		return fragment;
	}

	/**
	 * Counts outside 1 to 10 are ignored, and the value itself is never stored.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			notifyDataSetChanged();
		}
	}
}
