/*
 * Supplies a two-tab pager of member rankings for one group: position 0 builds a
 * SocialsMemberRankListFragment sorted by "Sport" and position 1 one sorted by "Sleep". Both get
 * the same "group_id", fixed when the adapter is built. Page count and titles come from the tabs
 * array, which setTabs must supply before the pager asks. Created fragments are kept by position
 * for lookup, and POSITION_NONE makes each notifyDataSetChanged rebuild every page.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.SocialsMemberRankListFragment;

import java.util.HashMap;
import java.util.Map;

public class SocialsMemberRankFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the latest fragment created for each position; a later getItem for the same position
     * replaces it.
     */
    private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();

    private String[] mTabs;
    
    /**
     * Passed unchanged to every page as its "group_id" argument.
     */
    private String mGroupId;

    public SocialsMemberRankFragmentAdapter(FragmentManager fm, String groupId) {
        super(fm);
        mGroupId = groupId;
    }

    public void setTabs(String[] tabs) {
        mTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle bundle = null;
        // Only positions 0 and 1 build a fragment; they differ only in the "sort_type" value.
        switch (position) {
            case 0:
                fragment = new SocialsMemberRankListFragment();
                bundle = new Bundle();
                bundle.putString("sort_type", "Sport");
                bundle.putString("group_id", mGroupId);
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new SocialsMemberRankListFragment();
                bundle = new Bundle();
                bundle.putString("sort_type", "Sleep");
                bundle.putString("group_id", mGroupId);
                fragment.setArguments(bundle);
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

    /**
     * Same result as mFragments.get(pos); null if that page has not been created yet.
     */
    public Fragment getCurrentFragment(int pos) {
        for (int key : mFragments.keySet()) {
            if (key == pos) {
                return mFragments.get(key);
            }
        }
        return null;
    }

    /**
     * Refreshes the pager only for counts 1 to 10; the count is not stored, and getCount still
     * returns the tabs length.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            notifyDataSetChanged();
        }
    }
}
