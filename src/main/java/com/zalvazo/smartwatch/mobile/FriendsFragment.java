/*
 * Hosts the friends screen: a ViewPager of friend pages kept in step with action-bar tabs, a
 * map/list toggle button, and a collapsible search box whose results fill a pull-to-refresh list
 * laid over the pager. Tabs are built only when the bar is not already in tab mode and are torn
 * down in onPause, so each resume rebuilds them. Tab selection drives the pager, and the pager's
 * page selection drives the tab, the sliding-menu touch mode and, through onTabSelected, the map
 * button's fade. Search results build up in mFriends page by page, with mSearchUrl holding the
 * address of the next page to fetch from AppServerManager.
 */
package com.zalvazo.smartwatch.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.zalvazo.smartwatch.mobile.adapter.FollowFriendsListAdapter;
import com.zalvazo.smartwatch.mobile.adapter.FriendsFragmentAdapter;
import com.zalvazo.smartwatch.mobile.common.SearchViewFormatter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

/**
 * 好友
 */
public class FriendsFragment extends OriginalFragment 
	implements 
		ViewPager.OnPageChangeListener, 
		ActionBar.TabListener, 
		View.OnClickListener,
		SearchView.OnQueryTextListener,
		PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener
{
	
	/**
	 * Supplies the tab pages and looks up a live page by index for onClick and onClosed.
	 */
	private FriendsFragmentAdapter mAdapter;
	private ViewPager mViewPager;
	/**
	 * Tab titles from the FriendsType array; their count fixes both the number of tabs and the
	 * offscreen page limit.
	 */
	private String[] mTabs;
	private ImageButton mMapSwitch;
	private FollowFriendsListAdapter mResultAdapter;
	private PullToRefreshListView mResultListView;
	/**
	 * Address for the next search request: the first-page path on a new search or expansion, then
	 * each response's next-pager value; empty means there are no more pages.
	 */
	private String mSearchUrl=null;
	private SearchView mSearchView=null;
	private ProgressBar mSearchProgressBar;
	/**
	 * Search results built up across pages; cleared on each new search and whenever the search box
	 * expands, and indexed by onItemClick.
	 */
	private LinkedList<FriendInfo> mFriends;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mAdapter = new FriendsFragmentAdapter(this.getChildFragmentManager());	
		mTabs = hostActivity.getResources().getStringArray(R.array.FriendsType);
		mAdapter.setTabs(mTabs);
		
		mFriends = new LinkedList<FriendInfo>();		
		// The result adapter is built over mFriends, and the code refreshes it with
		// notifyDataSetChanged after each change to that list rather than handing it new data.
		mResultAdapter = new FollowFriendsListAdapter(hostActivity, mFriends);
		mSearchUrl = AppServerManager.WRIST_SEARCH_FRIEND_PATH;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friends_layout, null);
		
		mViewPager = (ViewPager)view.findViewById(R.id.friends_ViewPager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		// A limit equal to the tab count keeps every page alive once created, so
		// getCurrentFragment can reach pages other than the visible one.
		mViewPager.setOffscreenPageLimit(mTabs.length);
		// Also called from onResume; the mode check inside stops the second call from adding the
		// tabs again.
		showActionBarTabs();
		hostActivity.setActionBarTitle(R.string.navigate_friends);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);	
		mMapSwitch = (ImageButton)view.findViewById(R.id.map_switch);
		mMapSwitch.setOnClickListener(this);
		
		
		mResultListView = (PullToRefreshListView)view.findViewById(R.id.search_listview);
		mResultListView.getRefreshableView().setAdapter(mResultAdapter);
		mResultListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mResultListView.setOnRefreshListener(this);
		// Pulling stays off until a first search returns results, when PostDataSucc switches to
		// PULL_FROM_END to load further pages.
		mResultListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Results start translucent and turn opaque once the list holds entries; collapsing the
		// search restores this 0.7 value.
		mResultListView.setAlpha(0.7f);
		mResultListView.setVisibility(View.GONE);		
		mResultListView.setOnItemClickListener(this);
		
		mSearchProgressBar = (ProgressBar)view.findViewById(R.id.search_progressbar);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setBottomPanelVisibility(View.GONE);
		showActionBarTabs();
		MobclickAgent.onPageStart(getString(R.string.navigate_friends));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		// Tabs are removed on every pause so other screens sharing this action bar don't show
		// them; onResume rebuilds them because the mode is standard again.
		hostActivity.getSupportActionBar().removeAllTabs();
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        MobclickAgent.onPageEnd(getString(R.string.navigate_friends));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bottom panel is hidden in onResume and shown again only when the fragment is
		// destroyed, not on pause.
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		mSearchView = new SearchView(hostActivity.getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(this.getResources().getString(R.string.friends_search_view_hint));
        mSearchView.setOnQueryTextListener(this);
		
		SearchViewFormatter formatter = new SearchViewFormatter();
		formatter.setSearchBackGroundResource(R.drawable.textfield_search_default_holo_light);
		formatter.setSearchIconResource(R.drawable.ic_friends_search, true, false);
		formatter.setSearchHintTextResource(R.string.friends_search_view_hint);
		formatter.setSearchTextColorResource(R.color.white);
		formatter.setSearchHintColorResource(R.color.gray);
		formatter.setSearchCloseIconResource(R.drawable.ic_delete);
		formatter.format(mSearchView);
		
		// Item id 1 is looked up again just below; collapse-action-view lets the search box expand
		// and collapse, which fires the listener attached next.
		menu.add(Menu.NONE, 1, 0, "search").setIcon(R.drawable.ic_friends_search).setActionView(mSearchView)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | 
							 MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);	
		MenuItem menuItem =	menu.findItem(1);		
		// 监听ActionView的展开和折叠
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
            	// Expanding starts from an empty list and the first-page address, and leaves tab
            	// mode so the results list takes the place of the tabs.
            	mFriends.clear();
            	mResultAdapter.notifyDataSetChanged();
            	hostActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                
            	mResultListView.setVisibility(View.VISIBLE);
            	mSearchUrl = AppServerManager.WRIST_SEARCH_FRIEND_PATH;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {  
            	// Collapsing restores tab mode; the tabs were not removed on expand, so they
            	// reappear.
            	hostActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                mResultListView.setVisibility(View.GONE);
                mResultListView.setAlpha(0.7f);
                return true;
            }
        });
	
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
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
		// Tabs are rebuilt first if the bar has left tab mode, as after the search box set
		// standard mode, because selecting a navigation item relies on tab mode.
		if(hostActivity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			showActionBarTabs();
		}	
		hostActivity.getSupportActionBar().setSelectedNavigationItem(arg0);
		// Page 0 sets sliding-menu touch mode 1 and every other page sets 0.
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
		// The map/list button is hidden on the first tab and shown on the others; the fade-out
		// checks the page again when it ends.
		if(tab.getPosition() == 0) {
			setMapSwitchVisibility(View.GONE);
		}
		else { 
			setMapSwitchVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.map_switch) { // 地图和列表切换
				// Only a NearbyFriendsFragment page reacts; the result of mapSwitch picks the
				// icon, 2 giving the list icon and 1 the map icon, while any other value leaves it
				// unchanged.
				Fragment f = mAdapter.getCurrentFragment(mViewPager.getCurrentItem());
				if(f != null && f instanceof NearbyFriendsFragment) {
					int ret = ((NearbyFriendsFragment)f).mapSwitch();
					if(ret == 2) {
						mMapSwitch.setImageResource(R.drawable.ic_map_switch_list);
					}
					else if(ret == 1) {
						mMapSwitch.setImageResource(R.drawable.ic_map_switch);
					}
				}
		}
	}

	/**
	 * 刷新“关注好友”的Tab显示关注用户
	 */
	@Override
	public void onClosed() {
		// Visits every page index; null entries are skipped and NearbyFriendsFragment pages get no
		// action.
		for(int index =0; index < mAdapter.getCount(); index ++) {
			Fragment f = mAdapter.getCurrentFragment(index);
			if(f != null && f instanceof FollowFriendsFragment) {
				((FollowFriendsFragment)f).loadDatas();
			}
			else if(f != null && f instanceof NearbyFriendsFragment) {
				
			}
		}
		
	}

	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submit starts a fresh search: first-page address, empty results, and the pull labels
		// and refresh listener that a used-up earlier search may have replaced with the
		// no-more-data texts and null.
		mSearchUrl = AppServerManager.WRIST_SEARCH_FRIEND_PATH;
		mFriends.clear();
		mResultAdapter.notifyDataSetChanged();
		mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_pull_label));
		mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_refreshing_label));
		mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_release_label));
		mResultListView.setOnRefreshListener(this);
		searchFriend(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; a search runs only
		// on submit.
		return false;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull from the bottom fetches the next page with an empty keyword, using the next-pager
		// value that the previous response left in mSearchUrl. Example: a first search returning
		// ten friends and a next-pager value turns pulling on, this call appends the following
		// page after those ten, and an empty next-pager value then detaches this listener.
		searchFriend("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
			FriendDetailInfoFragment fragment = new FriendDetailInfoFragment();

			Bundle bundle = new Bundle();
			// Clicked positions run one ahead of mFriends, so position 1 opens element 0.
			bundle.putSerializable("friend_info", (FriendInfo)mFriends.get(position - 1));
			fragment.setArguments(bundle);
			
			((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "FriendDetailInfoFragment");
	}
	
	
	private void searchFriend(String keyword) {		
		// Both callbacks hide this progress bar again and end any running pull-refresh animation.
		mSearchProgressBar.setVisibility(View.VISIBLE);
		AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication())
						.searchFriends(
				new AppServerManager.PostDataCallback() {
					@Override
					public void PostDataSucc(Object datas) {		
						mSearchProgressBar.setVisibility(View.GONE);
						mResultListView.onRefreshComplete();
						FriendsList friends = (FriendsList)datas;
						if(friends != null) {
							// On the first page of a search, results turn on pulling for more
							// pages; an empty first page only shows a toast and returns, leaving
							// mSearchUrl and the list unchanged.
							if(mFriends.size() == 0) {
								if(friends.getFriends().size() > 0) {
									mResultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);	
								}
								else {
									Toast.makeText(hostActivity, R.string.friends_search_none,Toast.LENGTH_SHORT).show();
									return;
								}
							}	

							mSearchView.clearFocus();			
							
							// 转成成Friendinfo数据
							for(FriendInfo info: friends.getFriends()) {
								mFriends.add(info);
							}
							
							
							// The list turns fully opaque once it holds at least one entry.
							if(mFriends.size() > 0 && mResultListView.getAlpha() != 1f) {
								mResultListView.setAlpha(1f);
							}
							
							// 设置下次加载的url
							mSearchUrl = friends.getNextPager();	
							mResultAdapter.notifyDataSetChanged();

							// An empty next-pager value marks the last page: every pull label
							// reads no-more-data and the refresh listener is removed, so further
							// pulls fetch nothing.
							if(StringUtils.isEmpty(mSearchUrl)) {
								mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
								mResultListView.setOnRefreshListener(null);
							}
						}	
					}

					@Override
					public void PostDataError(Object result) {
						// A failure keeps mFriends and mSearchUrl as they were, so a later pull
						// asks for the same page again.
						mSearchProgressBar.setVisibility(View.GONE);
						mResultListView.onRefreshComplete();
						Toast.makeText(hostActivity, R.string.friends_search_fail,Toast.LENGTH_SHORT).show();
					}
				}, mSearchUrl, keyword, true);			
	}
	
	private void showActionBarTabs() {
		ActionBar actionBar = hostActivity.getSupportActionBar();
		// Tabs are added only when the bar is not already in tab mode, so calls from onCreateView,
		// onResume and onPageSelected add no second set while tab mode holds.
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
	
	@SuppressLint("NewApi")
	public void setMapSwitchVisibility(int feature) {
		if(mMapSwitch != null) {
			if(feature == View.GONE) {
				// Fades out over 300 ms and hides the button only if the pager is still on the
				// first page when the fade ends, so switching to another tab meanwhile keeps it
				// visible.
				mMapSwitch.animate().alpha(0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
				    @Override
				    public void onAnimationEnd(Animator animation) {
				    	if(mViewPager.getCurrentItem() == 0) {
				    		mMapSwitch.setVisibility(View.GONE);
				    	}
				    }
				});
			}
			else {
				mMapSwitch.setAlpha(0f);
				mMapSwitch.setVisibility(View.VISIBLE);
				// Clearing the listener keeps the fade-out's hide handler off this fade-in.
				mMapSwitch.animate().alpha(1f).setDuration(300L).setListener(null);
			}
		}
	}
}
