/*
 * Supplies pager pages for sport review: each position maps to a TitleTimePackage in the titles
 * map. A page is a SportReviewContentFragment built from that entry's time and the position, and
 * the page title is the entry's display text. The map must hold keys 0 to size-1 and be set before
 * the pager asks for the count. POSITION_NONE makes each notifyDataSetChanged rebuild every page.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalvazo.smartwatch.mobile.SportReviewContentFragment;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;

import java.util.Map;

public class SportReviewFragmentAdapter extends FragmentStatePagerAdapter {

    private Map<Integer, TitleTimePackage> mTitles;

    public SportReviewFragmentAdapter(FragmentManager fm, ViewPager pager) {
        super(fm);
    }

    public void setTitles(Map<Integer, TitleTimePackage> titles) {
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // get the date from title
        return SportReviewContentFragment.newInstance(mTitles.get(position).getTime(), position);
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position).getTimeDisplay();
    }

    /**
     * Refreshes only for counts 1 to 10; the count is not stored, and getCount uses the map size.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            notifyDataSetChanged();
        }
    }
}
