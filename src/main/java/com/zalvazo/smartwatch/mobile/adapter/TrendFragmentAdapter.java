package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.SleepTrendItemFragment;
import com.zalvazo.smartwatch.mobile.SportTrendItemFragment;

/**
 * The two trend pages of TrendFragment: page 0 the sport trend, page 1 the sleep trend. Each page
 * loads its own week and month charts when it resumes, so the pages take no arguments.
 */
public class TrendFragmentAdapter extends FragmentStatePagerAdapter {

	public static final int PAGE_SPORT = 0;
	public static final int PAGE_SLEEP = 1;
	private static final int PAGE_COUNT = 2;

	public TrendFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == PAGE_SPORT) {
			return new SportTrendItemFragment();
		}
		return new SleepTrendItemFragment();
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
