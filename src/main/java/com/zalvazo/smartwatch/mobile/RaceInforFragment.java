/*
 * Shows one race's details as a ViewPager of pages mirrored by action bar tabs, titled with the
 * race's time span and step goal, and carries a paged social search list. The RaceInfo arrives in
 * the fragment arguments under RACE_INFO, goes to the page adapter, and is exposed through
 * getRaceInfo. The options menu belongs to the current page: creation and selection are forwarded
 * to it, and each page change invalidates the menu so it is rebuilt. Search state lives in
 * mSearchUrl and mFriends, reset on submit and advanced by each server reply until no next-page
 * URL remains.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.RaceInfoFragmentAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SocialsListAdapter;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.LinkedList;

public class RaceInforFragment extends CustomFragment implements ViewPager.OnPageChangeListener, ActionBar.TabListener, View.OnClickListener,
SearchView.OnQueryTextListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	/**
	 * Argument key for the Serializable RaceInfo; onCreate reads it from the arguments, and
	 * onCreateView uses it to build the title.
	 */
	public static final String RACE_INFO = "race_info";
	private ViewPager mViewPager;
	private RaceInfoFragmentAdapter mAdapter;
	private RaceInfo mRaceInfo = null;
	private String[] mTabs;
	/**
	 * Next search request URL: the first-page path after a submit, then the next-page link from
	 * the last reply.
	 */
	private String mSearchUrl = null;

	/*------------搜索好友信息----------------*/
	
	private SearchView mSearchView = null;

	private PullToRefreshListView mResultListView;
	private ProgressBar mSearchProgressBar;
	private LinkedList<SocialInfo> mFriends;
	private SocialsListAdapter mResultAdapter;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here; the race is read once and shared with the page
		// adapter.
		mRaceInfo  = (RaceInfo)getArguments().getSerializable(RACE_INFO);
		mAdapter = new RaceInfoFragmentAdapter(getChildFragmentManager());
		mAdapter.setRaceInfo(mRaceInfo);
		//载入Tab名称
		mTabs = hostActivity.getResources().getStringArray(R.array.RaceDetailType);
		mAdapter.setTabs(mTabs);
		
		mFriends = new LinkedList<SocialInfo>();
		mResultAdapter = new SocialsListAdapter(hostActivity, mFriends);
		
		//搜索URL地址
		mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.socials_layout, null);
		
		//初始化View
		mViewPager = (ViewPager) view.findViewById(R.id.friends_ViewPager);
		//设置适配器
		mViewPager.setAdapter(mAdapter);
		//设置监听器
		mViewPager.setOnPageChangeListener(this);
		//预加载
		mViewPager.setOffscreenPageLimit(mTabs.length);
		
		
		//本页面特有的Action Bar
		showActionBarTabs();
		
		mResultListView = (PullToRefreshListView)view.findViewById(R.id.search_listview);
		mResultListView.getRefreshableView().setAdapter(mResultAdapter);
		mResultListView.getRefreshableView()
				.setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mResultListView.setOnRefreshListener(this);
		// Paging stays off until a first non-empty reply enables PULL_FROM_END.
		mResultListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Dimmed until the first rows arrive, then raised to 1.0.
		mResultListView.setAlpha((float) 0.7);
		mResultListView.setVisibility(View.GONE);
		mResultListView.setOnItemClickListener(this);
				
		mSearchProgressBar = (ProgressBar)view.findViewById(R.id.search_progressbar);
		
		// The title joins the interval text, the confirm string, the goal step count and the unit
		// string with no separators in between.
		hostActivity.setActionBarTitle(
				AppUtils.getDisplayIntervalTime(hostActivity, mRaceInfo.getStartTime(),mRaceInfo.getStopTime())+
				hostActivity.getResources().getString(R.string.sport_goal_setting_confirm) + mRaceInfo.getGoalStep()+
				hostActivity.getResources().getString(R.string.foot_num)
		);
	
		
		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The bottom panel is hidden while this screen shows; onDestroy restores it.
		hostActivity.setBottomPanelVisibility(View.GONE);
		// Tab mode set in onCreateView makes this a no-op on first display; after onPause removed
		// the tabs, this rebuilds them.
		showActionBarTabs();
	}

	@Override
	public void onPause() {
		super.onPause();
		//ActionBar设置回默认
		hostActivity.getSupportActionBar().removeAllTabs();
		// Standard mode lets showActionBarTabs add the tabs again on resume.
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the previous page's items before the current page adds its own.
		menu.clear();
		// Only a SherlockFragment page contributes items; a missing or other page leaves the menu
		// cleared.
		Fragment currentFragment = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());
		if(currentFragment != null && currentFragment instanceof SherlockFragment){
			((SherlockFragment)currentFragment).onCreateOptionsMenu(menu, inflater);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forwards the click to the current page and ignores that page's result, returning
		// super's.
		Fragment currentFragment = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());
		if(currentFragment != null && currentFragment instanceof SherlockFragment){
			((SherlockFragment)currentFragment).onOptionsItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		if(hostActivity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			showActionBarTabs();
		}
		hostActivity.getSupportActionBar().setSelectedNavigationItem(pos);
		// Invalidating reruns onCreateOptionsMenu, so the menu switches to the newly selected
		// page's items.
		getSherlockActivity().supportInvalidateOptionsMenu();
		
		// first page: sliding menu opens from anywhere; other pages: only from the margin
		switch (pos) {
		case 0:
			hostActivity.getSlidingMenu().setTouchModeAbove(1);
			break;
		default:
			hostActivity.getSlidingMenu().setTouchModeAbove(0);
			break;
		}
	}

	/*---选项卡接口---*/
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		//set view pager scroll to item's position
		mViewPager.setCurrentItem(tab.getPosition());
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public void onClick(View v) {			
	}

	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Restart at the first-page path with an empty list, so the next reply is handled as a new
		// search.
		mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
		mFriends.clear();
		mResultListView.getLoadingLayoutProxy().setPullLabel(
			getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label));
		mResultListView.getLoadingLayoutProxy().setRefreshingLabel(
			getResources().getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
		mResultListView.getLoadingLayoutProxy().setReleaseLabel(
			getResources().getString(R.string.pull_to_refresh_from_bottom_release_label));
		// Re-registers the listener that the last page of an earlier search removed.
		mResultListView.setOnRefreshListener(this);
		searchSocial(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Empty query; mSearchUrl already names the next page to fetch.
		searchSocial("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SocialDetailFragment fragment = new SocialDetailFragment();
		Bundle bundle = new Bundle();
		// Rows are read as offset by one: clicking position 1 opens mFriends.get(0).
		bundle.putSerializable("social_info", mFriends.get(position - 1));
		fragment.setArguments(bundle);
		((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "SocialDetailFragment");
	}
	
	public RaceInfo getRaceInfo(){
		return mRaceInfo;
	}
	
	private void searchSocial(String query){
		mSearchProgressBar.setVisibility(View.VISIBLE);
		// Sends whatever mSearchUrl holds now, the first-page path or a stored next-page link.
		AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication()).getSocials(
			new AppServerManager.PostDataCallback(){
				@Override
				public void PostDataSucc(Object datas) {
					mSearchProgressBar.setVisibility(View.GONE);
					mResultListView.onRefreshComplete();
					SocialList temp = (SocialList)datas;
					if(temp != null){
						// An empty mFriends marks a first page: rows enable pull-up paging, and no
						// rows shows a toast and returns with mSearchUrl unchanged.
						if(mFriends.size() == 0){
							if(temp.getDatas().size() > 0){
								mResultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							}else{
								Toast.makeText(hostActivity, R.string.socials_search_none, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						//收起键盘
						mSearchView.clearFocus();
						
						for(SocialInfo SocialInfo : temp.getDatas()){
							mFriends.add(SocialInfo);
						}
						if(mFriends.size() > 0 && mResultListView.getAlpha() != 1.0)
							mResultListView.setAlpha((float) 1.0);
						// Storing the reply's next-page link makes the following onRefresh fetch
						// that page; an empty link ends paging below.
						mSearchUrl = temp.getNextPager();
						mResultAdapter.notifyDataSetChanged();
						
						// Resource lookups are skipped if the fragment has detached before the
						// reply.
						if(getSherlockActivity() != null){
							if(StringUtils.isEmpty(mSearchUrl)){
								mResultListView.getLoadingLayoutProxy().setPullLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setRefreshingLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setReleaseLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								// With the listener removed, pulls fetch nothing until a new
								// submit.
								mResultListView.setOnRefreshListener(null);
							}						
						}	
					}
				}
				@Override
				public void PostDataError(Object result) {
					// Failure also stops the spinner and refresh, and mSearchUrl stays put, so the
					// same page can be retried by pulling.
					mSearchProgressBar.setVisibility(View.GONE);
					mResultListView.onRefreshComplete();
					if(getSherlockActivity() != null)
						Toast.makeText(hostActivity, R.string.socials_search_fail, Toast.LENGTH_SHORT).show();
				}
			}, mSearchUrl, query);
	}
	
	//--------------- other methods ---------------
		
	private void showActionBarTabs(){
		// Tabs are added only outside tab mode, so repeated calls never stack duplicates.
		final ActionBar actionBar = hostActivity.getSupportActionBar();
		if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			//设置actionBar的相关属性
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			//显示actionBar里面的视图
			for (int arrayLen = 0; arrayLen < mTabs.length; arrayLen++) {
				//新建一个标签
				ActionBar.Tab tab = actionBar.newTab();
				// Tab i is labelled mTabs[i], matching pager position i in onTabSelected.
				tab.setText(mTabs[arrayLen]);
				//给标签设置监听器
				tab.setTabListener(this);
				//把标签添加到actionBar上
				actionBar.addTab(tab);
			}
		}
		
	}
	
	
}
