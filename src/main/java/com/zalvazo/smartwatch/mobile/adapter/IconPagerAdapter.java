/*
 * Contract for a pager adapter that gives an icon resource for each page index.
 */
package com.zalvazo.smartwatch.mobile.adapter;

public interface IconPagerAdapter {

    int getIconResId(int index);
 
    int getCount();
}
