/*
 * Supplies the two pages of a race detail screen to a ViewPager: an about page and a ranking page,
 * each built with the RaceInfo set through setRaceInfo. Tab titles and the page count both come
 * from the array passed to setTabs, so it must be set before the pager asks for a count. Each page
 * created is recorded by position, so getCurrentFragment can return it. Because getItemPosition
 * always returns POSITION_NONE, a call to setCount or notifyDataSetChanged drops every page and
 * rebuilds it with the current race info.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.RaceAboutFragment;
import com.zalvazo.smartwatch.mobile.RacesRankingListFragment;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RaceInfoFragmentAdapter extends FragmentStatePagerAdapter {
	private String[] mTabs;
	private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();
	private RaceInfo mRaceInfo;

	public RaceInfoFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setTabs(String[] tabs) {
		mTabs = tabs;
	}

	/**
	 * Creates a new fragment on each call and replaces any earlier entry for that position in
	 * mFragments. Positions other than 0 and 1 return null.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null; 
		switch (position) {
		case 0:
			fragment = new RaceAboutFragment();
			Bundle args = new Bundle();
			// The race info is read when the page is created, so setRaceInfo must come before the
			// page is built, or before a refresh.
			args.putSerializable("race_info", mRaceInfo);
			fragment.setArguments(args);
			break;
		case 1:
			fragment = new RacesRankingListFragment();
			Bundle argsRank = new Bundle();
			argsRank.putString("path", AppServerManager.WRIST_RACE_RANKING_LIST_PATH);
			argsRank.putSerializable("race_info", mRaceInfo);
			fragment.setArguments(argsRank);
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
		// Treats every page as changed, forcing the pager to destroy and recreate them all on each
		// data-set change.
		return super.POSITION_NONE;
	}
	
	/**
	 * Looks up the last fragment created for the position, or returns null if none was made yet.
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
	 * The length is only range-checked (1 to 10) and not stored. The real count still comes from
	 * mTabs, so this acts as a guarded refresh.
	 */
	public void setCount(int len) {
		if (len > 0 && len <= 10) {
			notifyDataSetChanged();
		}
	}
	
	public void setRaceInfo(RaceInfo info) {
		mRaceInfo = info;
	}
}
