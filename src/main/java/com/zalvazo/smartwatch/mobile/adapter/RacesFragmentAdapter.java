/*
 * Supplies the two race list tabs to a ViewPager. Both pages are RacesListFragment instances that
 * differ only in the server path passed in their arguments: the user's own races on the first tab
 * and recommended races on the second. Tab titles and the count come from the array given to
 * setTabs, which must be set first. Each created page is recorded by position for
 * getCurrentFragment, and POSITION_NONE makes every refresh rebuild all pages.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.RacesListFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RacesFragmentAdapter extends FragmentStatePagerAdapter {
	private String[] mTabs;
	private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();

	public RacesFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setTabs(String[] tabs) {
		mTabs = tabs;
	}

	/**
	 * Builds a new fragment per call and records it under its position, replacing the previous
	 * one. Any position other than 0 or 1 yields null.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch (position) {
		case 0:
			f = new RacesListFragment();
			Bundle args = new Bundle();
			args.putString("path", AppServerManager.WRIST_GET_MY_RACE_PATH);
			f.setArguments(args);
			break;
		case 1:
			f = new RacesListFragment();
			Bundle argsRank = new Bundle();
			argsRank.putString("path", AppServerManager.WRIST_RECOMMEND_RACE_PATH);
			f.setArguments(argsRank);
			break;
		}
		mFragments.put(position, f);
		return f;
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
	 * Returning POSITION_NONE for every page makes notifyDataSetChanged recreate both tabs, so
	 * each list fragment starts again from its path.
	 */
	@Override
	public int getItemPosition(Object object) {
		return super.POSITION_NONE;
	}
	
	/**
	 * Returns the most recently created fragment for the position, or null if the pager has not
	 * built it yet.
	 */
	public Fragment getCurrentFragment(int position) {
		Set<Integer> set = mFragments.keySet();
		for (int key : set) {
			if (key == position) {
				return mFragments.get(key);
			}
		}
		return null;
	}
	
	/**
	 * Triggers a refresh only for a length from 1 to 10 and does not store it; getCount still
	 * returns the tab array length.
	 */
	public void setCount(int len) {
		if (len > 0 && len <= 10) {
			notifyDataSetChanged();
		}
	}

}
