/*
 * Hosts a set of social-list pages in a ViewPager kept in step with action-bar tabs, plus a search
 * mode that lays a paged result list over them. showActionBarTabs builds the tabs from the
 * SocialsType string array, and onPause tears them down again. Swiping a page selects its tab, and
 * clicking a tab moves the pager. Expanding the search menu item hides the tabs and shows the
 * result list. Each submit restarts from the base search path; searchSocial appends every returned
 * page and stores the next-page URL in mSearchUrl for the next pull-from-end refresh.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwatch.mobile.adapter.SocialsFragmentAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SocialsListAdapter;
import com.zalvazo.smartwatch.mobile.common.SearchViewFormatter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

/**
 * 社交
 *
 */
public class SocialFragment extends OriginalFragment implements OnPageChangeListener,TabListener,View.OnClickListener,SearchView.OnQueryTextListener,
        OnRefreshListener<ListView>,AdapterView.OnItemClickListener{
	
	private ViewPager mViewPager;
	private SocialsFragmentAdapter mAdapter;
	/**
	 * Tab titles. Their count sets how many action-bar tabs are added and how many offscreen pages
	 * the pager keeps.
	 */
	private String[] mTabs;
	
	/**
	 * URL for the next search request. It is reset to the base search path on each new search,
	 * then replaced by the next-page URL from each response. An empty value is treated as having
	 * no further page.
	 */
	private String mSearchUrl = null;
	private SearchView mSearchView = null;
	private PullToRefreshListView mResultListView;
	private SocialsListAdapter mResultAdapter;
	private ProgressBar mSearchProgressBar;
	/**
	 * Accumulated search results. The list is only cleared and filled in place, never reassigned,
	 * because mResultAdapter was built from this instance.
	 */
	private LinkedList<SocialInfo> mFriends;

	/**
	 * Builds the pager adapter and the result adapter once per fragment instance, before any view
	 * exists, and points the search at the base search path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new SocialsFragmentAdapter(getChildFragmentManager());
		mTabs = (hostActivity.getResources().getStringArray(R.array.SocialsType));
		mAdapter.setTabs(mTabs);
		mFriends = new LinkedList<SocialInfo>();
		mResultAdapter = new SocialsListAdapter(hostActivity,mFriends);
		mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.socials_layout, null);
		mViewPager = (ViewPager)v.findViewById(R.id.friends_ViewPager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		// A limit equal to the tab count keeps every page attached instead of destroying pages as
		// the user swipes away from them.
		mViewPager.setOffscreenPageLimit(mTabs.length);
		// Tabs are added here and again in onResume. The tab-mode check inside showActionBarTabs
		// makes the second call add nothing.
		showActionBarTabs();
		
		hostActivity.setActionBarTitle(R.string.navigate_circle);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
		
		mResultListView = (PullToRefreshListView)v.findViewById(R.id.search_listview);
        mResultListView.getRefreshableView().setAdapter(mResultAdapter);
        mResultListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
        mResultListView.setOnRefreshListener(this);
        // The list starts disabled for pulling, dimmed to 0.7 alpha and hidden. The expand
        // listener shows it, and the first non-empty result page turns on pull-from-end paging and
        // full opacity.
        mResultListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mResultListView.setAlpha(0.7F);
        mResultListView.setVisibility(View.GONE);
        mResultListView.setOnItemClickListener(this);
        mSearchProgressBar = (ProgressBar)v.findViewById(R.id.search_progressbar);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host's bottom panel stays hidden for as long as this fragment lives; only onDestroy
		// shows it again.
		hostActivity.setBottomPanelVisibility(View.GONE);
		showActionBarTabs();
		MobclickAgent.onPageStart(getString(R.string.navigate_circle));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The action bar belongs to the host activity, so the tabs are removed when leaving.
		// Resetting to standard mode lets showActionBarTabs rebuild them on the next resume.
		hostActivity.getSupportActionBar().removeAllTabs();
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		MobclickAgent.onPageEnd(getString(R.string.navigate_circle));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Built from the action bar's themed context so the search field matches the bar's
		// styling. A new view is created each time the menu is built.
		mSearchView = new SearchView(hostActivity.getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getResources().getString(R.string.friends_search_view_hint));
		mSearchView.setOnQueryTextListener(this);
		
		SearchViewFormatter mFormatter = new SearchViewFormatter();
		mFormatter.setSearchBackGroundResource(R.drawable.textfield_search_default_holo_light);
		mFormatter.setSearchIconResource(R.drawable.ic_friends_search, true, false);
		mFormatter.setSearchHintTextResource(R.string.socials_search_view_hint);
		mFormatter.setSearchTextColorResource(R.color.white);
		mFormatter.setSearchHintColorResource(R.color.gray);
		mFormatter.setSearchCloseIconResource(R.drawable.ic_delete);
		mFormatter.format(mSearchView);
		// Item ids 1 (search) and 2 (add) are matched by findItem below and by
		// onOptionsItemSelected. The search item stays an icon until tapped, then expands into
		// mSearchView.
		menu.add(0,1,0,"search").setIcon(R.drawable.ic_friends_search).setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0,2,0,"add").setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		MenuItem mItem = menu.findItem(1);
		mItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Entering search discards earlier results and switches the bar out of tab mode,
				// which hides the tabs. It then shows the result list over the pager and restarts
				// paging from the base search path.
				mFriends.clear();
				mResultAdapter.notifyDataSetChanged();
				hostActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				mResultListView.setVisibility(View.VISIBLE);
				mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Leaving search restores tab navigation and hides the list, with alpha back to
				// 0.7 so the next search starts dimmed. mFriends keeps its contents until the next
				// expand or submit.
				hostActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				mResultListView.setVisibility(View.GONE);
                mResultListView.setAlpha(0.7F);
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the host's sliding menu, and item 2 opens SocialEditFragment. Every case
		// still returns the superclass result.
		switch(item.getItemId()){
		case android.R.id.home:
			hostActivity.toggle();
			break;
		case 2:
			hostActivity.switchHomeAsUpFragment(new SocialEditFragment(), true, "SocialEditFragment");
			break;
		default:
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
		// The bar may have left tab mode, for example while searching, so the tabs are rebuilt
		// before the matching one is selected.
		if(hostActivity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			showActionBarTabs();
		}
		hostActivity.getSupportActionBar().setSelectedNavigationItem(arg0);
		
        // On the first page the sliding menu can be dragged open from anywhere. On later pages it
        // opens only from the screen edge, which leaves horizontal swipes to the pager.
        switch (arg0) {
		case 0:
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;
		default:
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			break;
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
	
    @Override
    public void onClick(View v) {
    }
    
    @Override
    public void onClosed() {
        // Visits every page position, skipping null fragments and ones of other types. Each
        // SocialsListFragment found reloads its data.
        for(int i =0; i < mAdapter.getCount(); i++){
            Fragment fragment = mAdapter.getCurrentFragment(i);
            
            if(fragment != null && fragment instanceof SocialsListFragment){
                SocialsListFragment listFragment = (SocialsListFragment)fragment; 
                listFragment.loadDatas();
            }
        }
        
        //显示圈子回复信息通知
        hostActivity.notifyPushNotification(false,"ReplyGroupMessage");
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submit starts a fresh query: back to the base search path, with empty results and
        // pulling disabled. The refresh listener and bottom labels are restored because the last
        // page of an earlier search replaced the labels and removed the listener.
        mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
        mFriends.clear();
        mResultAdapter.notifyDataSetChanged();
        mResultListView.setOnRefreshListener(this);
        mResultListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mResultListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label));
        mResultListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
        mResultListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_release_label));
        searchSocial(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> pullRefresh) {
        // The keyword is empty because the request follows mSearchUrl, which now holds the
        // next-page URL from the previous response.
        searchSocial("");
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SocialDetailFragment fragment = new SocialDetailFragment();
        Bundle args = new Bundle();
        // Click positions run one above the mFriends index, so position 1 opens mFriends.get(0).
        // The chosen item travels to the detail screen under the SOCIAL_INFO key.
        args.putSerializable(SocialMemberRankFragment.SOCIAL_INFO, mFriends.get(position-1));
        fragment.setArguments(args);
        ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "SocialDetailFragment");
    }
    
    /**
     * Sends one request to mSearchUrl with the given keyword and shows the progress bar until
     * either callback hides it. On success the page is appended to mFriends and mSearchUrl
     * advances.
     */
    private void searchSocial(String keyword){
        mSearchProgressBar.setVisibility(View.VISIBLE);
        AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication()).getSocials(new AppServerManager.PostDataCallback() {
            
            @Override
            public void PostDataSucc(Object result) {
                mSearchProgressBar.setVisibility(View.GONE);
                mResultListView.onRefreshComplete();
                SocialList mSearchFriends = (SocialList)result;
                if(mSearchFriends != null){
                    // An empty first page ends with a "none found" toast and pulling stays
                    // disabled. An empty later page falls through and adds nothing. The first
                    // non-empty page switches to pull-from-end so onRefresh can fetch more.
                    if(mFriends.size() == 0 && mSearchFriends.getDatas().size() <= 0){
                        Toast.makeText(hostActivity, R.string.socials_search_none, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else{
                        if(mFriends.size() == 0){
                            mResultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                    }
                    mSearchView.clearFocus();
                    
                    for(SocialInfo mFriend:mSearchFriends.getDatas()){
                        mFriends.add(mFriend);
                    }
                    
                    if(mFriends.size() > 0 && mResultListView.getAlpha() != 1.0F){
                        mResultListView.setAlpha(1.0F);
                    }
                    
                    // The next-page URL replaces mSearchUrl even when it is empty.
                    mSearchUrl = mSearchFriends.getNextPager();
                    mResultAdapter.notifyDataSetChanged();
                    
                    // Returns while more pages remain, or when the fragment is detached, since
                    // getResources() below needs an attached activity. For example, when the
                    // next-page URL is empty on an attached fragment, the labels switch to "no
                    // more data".
                    if(getSherlockActivity() == null || StringUtils.isEmpty(mSearchUrl) == false){
                        return;
                    }
                    
                    //没有更多数据
                    mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                    // With the listener cleared, further pulls show the label without sending a
                    // request; onQueryTextSubmit reattaches it.
                    mResultListView.setOnRefreshListener((OnRefreshListener)null);
                }
            }
            @Override
            public void PostDataError(Object result) {
                // A failure leaves mFriends and mSearchUrl unchanged, so pulling again requests
                // the same page.
                mSearchProgressBar.setVisibility(View.GONE);
                mResultListView.onRefreshComplete();
                if(getSherlockActivity() != null){
                    Toast.makeText(hostActivity, R.string.socials_search_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }, mSearchUrl,keyword);
    }
	
	/**
	 * Adds one tab per title, each routing clicks to onTabSelected. All of this is skipped when
	 * the bar is already in tab mode.
	 */
	private void showActionBarTabs(){
		//显示ActionBarTab
		ActionBar actionBar = hostActivity.getSupportActionBar();
		if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			for(int i = 0;i < mTabs.length;i++){
				Tab mTab = actionBar.newTab();
				mTab.setText(mTabs[i]);
				mTab.setTabListener(this);
				actionBar.addTab(mTab);
			}
		}
	}
	
}
