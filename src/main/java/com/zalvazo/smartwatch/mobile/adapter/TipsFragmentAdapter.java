/*
 * Makes one TipsContentFragment per advice page of the held TipsInfo, passing the tip type and
 * page index. setTipInfo must be called before the pager first asks for getCount, which reads
 * through mTipsInfo.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvazo.smartwatch.mobile.TipsContentFragment;
import com.zalvazo.smartwatch.mobile.data.mode.TipsInfo;

public class TipsFragmentAdapter extends FragmentPagerAdapter {
	private TipsInfo mTipsInfo;
	private int tipType;

	public TipsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// If setTipType was never called, the tip type passed is 0.
		return TipsContentFragment.newInstance(tipType, position, mTipsInfo);
	}

	@Override
	public int getCount() {
		return mTipsInfo.getAdvise().getPageCount();
	}

	public void setTipInfo(TipsInfo tipInfo) {
		mTipsInfo = tipInfo;
	}
	public void setTipType(int tipType) {
		this.tipType = tipType;
	}
}
