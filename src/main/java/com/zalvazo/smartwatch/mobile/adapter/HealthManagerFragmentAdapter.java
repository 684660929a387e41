/*
 * Supplies three health review pages to a pager, with titles from the array given to setTabs,
 * which must be set before the pager asks for its count. Each page made in getItem is stored by
 * position so getCurrentFragment can return the last one created for an index. Without a
 * getItemPosition override, the base class keeps existing pages on notifyDataSetChanged. setCount
 * therefore refreshes the count and titles but leaves pages already created in place.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.HrReviewFragment;
import com.zalvazo.smartwatch.mobile.SleepReviewFrament;
import com.zalvazo.smartwatch.mobile.SportReviewFrament;

import java.util.HashMap;
import java.util.Map;

public class HealthManagerFragmentAdapter extends FragmentStatePagerAdapter {
	
	private String[] mTabs;
	
	private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();
	
	public HealthManagerFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setTabs(String[] tabs) {
		mTabs = tabs;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Position 0 is the sport page, 1 the heart-rate page and 2 the sleep page; other positions
		// yield null. Each created fragment is recorded by position.
		switch (position) {
		case 0:
			fragment = new SportReviewFrament();
			break;
			
		case 1:
			fragment = new HrReviewFragment();
			break;
		
		case 2:
			fragment = new SleepReviewFrament();
			break;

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
	
	/**
	 * Returns null for an index whose page has not been created yet.
	 */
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
	 * Counts outside 1 to 10 are ignored, and the value is not stored.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			notifyDataSetChanged();
		}
	}
}
