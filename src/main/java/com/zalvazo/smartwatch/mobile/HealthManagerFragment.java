/*
 * Hosts the health screen: a ViewPager of work-mode pages tied to action-bar tabs, with the
 * options menu handed to whichever page is current. Selecting a page selects its tab, rebuilds the
 * menu through supportInvalidateOptionsMenu, asks the page to refresh the action-bar title and
 * sets the sliding-menu touch mode. Tabs are added on resume when the bar is not in tab mode and
 * removed on pause, so they exist only while this screen is in front.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.HealthManagerFragmentAdapter;
import com.umeng.analytics.MobclickAgent;

/**
 * 健康管理
 */
public class HealthManagerFragment extends OriginalFragment implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
	
	private HealthManagerFragmentAdapter mAdapter;
	private ViewPager mViewPager;
	private String[] mTabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new HealthManagerFragmentAdapter(this.getChildFragmentManager());	
		// Tab titles from the WorkMode array; their count fixes both the number of tabs and the
		// offscreen page limit.
		mTabs = this.getResources().getStringArray(R.array.WorkMode);
		mAdapter.setTabs(mTabs);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.health_manager_layout, null);
		// 若以这种方式设置Logo，则 onOptionsItemSelected()第一个参数应改为android.R.id.home
		hostActivity.getActionBar().setLogo(R.drawable.ic_menu);
		mViewPager = (ViewPager)view.findViewById(R.id.health_manager_ViewPager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Keeping every page alive lets getCurrentFragment reach the current page for menus and
		// titles.
		mViewPager.setOffscreenPageLimit(mTabs.length);
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		showActionBarTabs();
		MobclickAgent.onPageStart(getString(R.string.navigate_health));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		// Tabs are removed and standard mode restored so other screens using this action bar show
		// none.
		hostActivity.getSupportActionBar().removeAllTabs();
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        MobclickAgent.onPageEnd(getString(R.string.navigate_health));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared so that after each page change only the current page's items remain.
		menu.clear();
		
		// 由当前页的Fragment添加菜单
		Fragment f = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());		
		if(f != null && f instanceof SherlockFragment ) {
			((SherlockFragment)f).onCreateOptionsMenu(menu, inflater);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
		}
		
		// Each selected item also goes to the current page, home included after the sliding menu
		// toggles; the page's return value is ignored.
		Fragment f = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());		
		if(f != null && f instanceof SherlockFragment ) {
			((SherlockFragment)f).onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		hostActivity.getSupportActionBar().setSelectedNavigationItem(arg0);
		// Rebuilding the menu runs onCreateOptionsMenu again, which now asks the newly selected
		// page for its items.
		getSherlockActivity().supportInvalidateOptionsMenu();
		showActionTitle();
		// Page 0 sets sliding-menu touch mode 1, and every other page sets 0.
		switch(arg0) {
			case 0:
				hostActivity.getSlidingMenu().setTouchModeAbove(1);
				break;
			default:
				hostActivity.getSlidingMenu().setTouchModeAbove(0);
				break;
		}
		
		
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// 当Tab被选中时，改变页面
		mViewPager.setCurrentItem(tab.getPosition());
		
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	private void showActionTitle() {
		Fragment f = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());
		// Only these three page types supply a title; any other page leaves it unchanged.
		if(f != null && f instanceof SportReviewFrament) {
			((SportReviewFrament)f).showActionTitle();
		}
		else if(f != null && f instanceof SleepReviewFrament) {
			((SleepReviewFrament)f).showActionTitle();
		}
		else if(f != null && f instanceof HrReviewFragment) {
			((HrReviewFragment)f).showActionTitle();
		}
	}
	
	/**
	 * 显示导航Tab
	 */
	private void showActionBarTabs() {
		ActionBar actionBar = hostActivity.getSupportActionBar();
		// The mode check stops repeated resumes from adding a second set of tabs; onPause resets
		// the mode, so the next resume adds them again.
		if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			for(int i =0; i< mTabs.length; i++) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText(mTabs[i]);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
		}
	}
}
