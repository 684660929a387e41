/*
 * Hosts the race screen, which is a tabbed ViewPager of race pages mirrored by action bar tabs,
 * with a paged social search list laid over it. Tabs and pager stay in step through onTabSelected
 * and onPageSelected. Tabs are added when the view is created or the fragment resumes, and removed
 * on pause. A search submit resets the shared mSearchUrl and mFriends, then searchSocial posts to
 * the server. Each reply appends rows and stores the next-page URL, and later pull-up refreshes
 * reuse that URL until no next page remains.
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.RacesFragmentAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SocialsListAdapter;
import com.zalvazo.smartwatch.mobile.common.SearchViewFormatter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class RaceFragment extends OriginalFragment implements ViewPager.OnPageChangeListener, ActionBar.TabListener, View.OnClickListener,
SearchView.OnQueryTextListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	
	private ViewPager mViewPager;
	private RacesFragmentAdapter mAdapter;
	private String[] mTabs;
	/**
	 * URL for the next search request: the first-page search path after a submit, then the
	 * next-page link from the last reply; once StringUtils.isEmpty reports it empty, paging stops.
	 */
	private String mSearchUrl = null;
	/*------------搜索小组信息----------------*/
	
	private SearchView mSearchView = null;
	
	private PullToRefreshListView mResultListView;
	private ProgressBar mSearchProgressBar;
	/**
	 * Search rows behind mResultAdapter; cleared and appended in place, with the adapter notified
	 * after each change.
	 */
	private LinkedList<SocialInfo> mFriends;
	private SocialsListAdapter mResultAdapter;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Child fragment manager, because the race pages live inside this fragment.
		mAdapter = new RacesFragmentAdapter(getChildFragmentManager());
		//载入Tab名称
		mTabs = hostActivity.getResources().getStringArray(R.array.RaceType);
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
		//绑定Adapter
		mViewPager.setAdapter(mAdapter);
		//设置监听器
		mViewPager.setOnPageChangeListener(this);
		//预加载
		mViewPager.setOffscreenPageLimit(mTabs.length);
		
		//本页面特有的Action Bar
		showActionBarTabs();
		hostActivity.setActionBarTitle(R.string.navigate_race);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
		
		//初始化搜索结果页
		mResultListView = (PullToRefreshListView)view.findViewById(R.id.search_listview);
		mResultListView.getRefreshableView().setAdapter(mResultAdapter);
		mResultListView.getRefreshableView().
			setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mResultListView.setOnRefreshListener(this);
		// Pull-up paging stays off until the first non-empty reply switches it to PULL_FROM_END.
		mResultListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Dimmed until results arrive; searchSocial raises alpha to 1.0 once the list holds rows.
		mResultListView.setAlpha((float) 0.7);
		// Hidden until the first search submit makes it visible.
		mResultListView.setVisibility(View.GONE);
		mResultListView.setOnItemClickListener(this);
				
		mSearchProgressBar = (ProgressBar)view.findViewById(R.id.search_progressbar);
		
		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The bottom panel stays hidden while this screen is shown; onDestroy brings it back.
		hostActivity.setBottomPanelVisibility(View.GONE);
		// On first display onCreateView has already added the tabs, so this call finds tab mode
		// and adds nothing; after onPause cleared them, it rebuilds them.
		showActionBarTabs();
		MobclickAgent.onPageStart(getString(R.string.navigate_race));
	}

	@Override
	public void onPause() {
		super.onPause();
		//ActionBar设置回默认
		hostActivity.getSupportActionBar().removeAllTabs();
		// Leaving tab mode here is what lets showActionBarTabs add a fresh tab set on the next
		// resume without duplicates.
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		MobclickAgent.onPageEnd(getString(R.string.navigate_race));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The search field is rebuilt on each menu creation and kept in mSearchView so the result
		// callback can clear its focus.
		mSearchView = new SearchView(hostActivity.getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(this.getResources().getString(R.string.friends_search_view_hint));
		mSearchView.setOnQueryTextListener(this);
		SearchViewFormatter sf = new SearchViewFormatter();
		sf.setSearchBackGroundResource(R.drawable.textfield_search_default_holo_light);
		sf.setSearchIconResource(R.drawable.ic_friends_search, true, false);
		sf.setSearchHintTextResource(R.string.socials_search_view_hint);
		sf.setSearchTextColorResource(R.color.white);
		sf.setSearchHintColorResource(R.color.gray);
		sf.setSearchCloseIconResource(R.drawable.ic_delete);
		sf.format(mSearchView);
		
		//add race
		menu.add(0, 2, 0, "add").setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Item ids 2 and 3 are matched in onOptionsItemSelected: 2 opens race creation, 3 opens
		// race history.
		menu.add(0, 3, 0, hostActivity.getString(R.string.race_history)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every branch falls through to super, whose result is returned.
		switch(item.getItemId()){
		case 2:
			RaceEditFragment raceEditFragment = new RaceEditFragment();
			hostActivity.switchHomeAsUpFragment(raceEditFragment, true,"RaceEditFragment");
			break;
			case 3:
				RacesHistoryListFragment  f1 = new  RacesHistoryListFragment();
				// The history list receives its server path through the "path" argument.
				String path = AppServerManager.WRIST_HISTORY_RACE_PATH;
				Bundle mBundle = new Bundle();
				mBundle.putString("path", path);
				f1.setArguments(mBundle);
				hostActivity.switchHomeAsUpFragment(f1, true,"RacesListFragment");
				break;
		case android.R.id.home:
			hostActivity.toggle();
			break;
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
		// Restore tabs if the bar has left tab mode, so the selection below has a tab to select.
		if(hostActivity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			showActionBarTabs();
		}
		// Selecting the tab fires onTabSelected, which asks the pager for the page it already
		// shows.
		hostActivity.getSupportActionBar().setSelectedNavigationItem(pos);
		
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
		//设置点击选项卡后同步视图容器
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
	public void onClosed() {
		// Asks each race list page the adapter returns to reload its data; null slots and pages of
		// other types are skipped.
		for(int i = 0; i < mAdapter.getCount(); i++){
			Fragment fragment = mAdapter.getCurrentFragment(i);
			if(fragment != null && fragment instanceof RacesListFragment){
				((RacesListFragment)fragment).loadDatas();
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submit starts over with the first-page URL, an empty list and the paging labels, so the
		// callback treats the reply as a new search.
		mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
		// An empty list makes the next reply count as a first page, which decides between enabling
		// paging and the none-found toast.
		mFriends.clear();
		mResultAdapter.notifyDataSetChanged();
		// Re-registers the refresh listener, which the last page of an earlier search removed.
		mResultListView.setOnRefreshListener(this);
		mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label));
		mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
		mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_release_label));
		// The list shows from the first submit onward, still dimmed until rows arrive.
		mResultListView.setVisibility(View.VISIBLE);
		searchSocial(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull passes an empty query and relies on mSearchUrl, which already points at the next
		// page.
		searchSocial("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SocialDetailFragment fragment = new SocialDetailFragment();
		Bundle bundle = new Bundle();
		// Rows are read as offset by one from mFriends: clicking position 1 opens mFriends.get(0).
		bundle.putSerializable("social_info", mFriends.get(position - 1));
		fragment.setArguments(bundle);
		((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "SocialDetailFragment");
	}
	
	
	private void searchSocial(String query){
		mSearchProgressBar.setVisibility(View.VISIBLE);
		// The request uses whatever mSearchUrl holds at call time: the first-page path after a
		// submit, the next-page link after a refresh.
		AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication()).getSocials(
			new AppServerManager.PostDataCallback(){
				@Override
				public void PostDataSucc(Object datas) {
					mSearchProgressBar.setVisibility(View.GONE);
					mResultListView.onRefreshComplete();
					SocialList temp = (SocialList)datas;
					if(temp != null){
						// An empty mFriends marks the first page: rows turn on pull-up paging,
						// while no rows ends with a toast and leaves mSearchUrl unchanged.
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
						// Example: a first reply with 10 rows and a next link leaves 10 rows shown
						// and the link stored for the next pull; an empty link ends paging below.
						mSearchUrl = temp.getNextPager();
						mResultAdapter.notifyDataSetChanged();
						
						// Skips resource lookups if the fragment is no longer attached when the
						// reply arrives.
						if(getSherlockActivity() != null){
							if(StringUtils.isEmpty(mSearchUrl)){
								mResultListView.getLoadingLayoutProxy().setPullLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setRefreshingLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setReleaseLabel(
									getResources().getString(R.string.refresh_no_more_datas));
								// Without a listener, further pulls fetch nothing until the next
								// submit re-registers it.
								mResultListView.setOnRefreshListener(null);
							}						
						}	
					}
				}
				@Override
				public void PostDataError(Object result) {
					// The spinner and refresh end on failure too, and mSearchUrl is kept, so the
					// same page can be pulled again.
					mSearchProgressBar.setVisibility(View.GONE);
					mResultListView.onRefreshComplete();
					if(getSherlockActivity() != null)
						Toast.makeText(hostActivity, R.string.socials_search_fail, Toast.LENGTH_SHORT).show();
				}
			}, mSearchUrl, query);
	}
	
	//--------------- other methods ---------------
		
	private void showActionBarTabs(){
		// Tabs are added only when the bar is not already in tab mode, so calls from onCreateView,
		// onResume and onPageSelected never stack duplicate tabs.
		final ActionBar actionBar = hostActivity.getSupportActionBar();
		if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			//设置actionBar的相关属性
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			//显示actionBar里面的视图
			for (int arrayLen = 0; arrayLen < mTabs.length; arrayLen++) {
				//新建一个标签
				ActionBar.Tab tab = actionBar.newTab();
				// Tab i takes its label from mTabs[i], so tab positions match the pager positions
				// used in onTabSelected.
				tab.setText(mTabs[arrayLen]);
				//给标签设置监听器
				tab.setTabListener(this);
				//把标签添加到actionBar上
				actionBar.addTab(tab);
			}
		}
		
	}
	
	
}
