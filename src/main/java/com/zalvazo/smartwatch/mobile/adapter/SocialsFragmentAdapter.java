/*
 * Supplies a two-tab pager of social lists: positions 0 and 1 each create a SocialsListFragment
 * whose "path" argument names the server path it loads. The page count and titles come from the
 * tabs array, so setTabs must run before the pager asks for them. Each created fragment is
 * recorded by position so callers can fetch it, and returning POSITION_NONE makes each
 * notifyDataSetChanged rebuild every page.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvazo.smartwatch.mobile.SocialsListFragment;

import java.util.HashMap;
import java.util.Map;

public class SocialsFragmentAdapter extends FragmentStatePagerAdapter{
    
    /**
     * Holds the latest fragment created for each position; a later getItem call for the same
     * position replaces it.
     */
    private Map<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();

    private String[] mTabs;

    public SocialsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTabs(String[] tabs) {
        mTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle bundle = null;
        // Only positions 0 and 1 build a fragment; they differ only in the path argument.
        switch (position) {
        case 0:
            fragment = new SocialsListFragment();
            bundle = new Bundle();
            bundle.putString("path", AppServerManager.WRIST_MY_SOCIAL_PATH);
            fragment.setArguments(bundle);
            break;
        case 1:
            fragment = new SocialsListFragment();
            bundle = new Bundle();
            bundle.putString("path", AppServerManager.WRIST_SOCIAL_RECOMMEND_PATH);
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
     * Only refreshes the pager, and only for counts 1 to 10; the count is not stored, and getCount
     * still returns the tabs length.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            notifyDataSetChanged();
        }
    }
}
