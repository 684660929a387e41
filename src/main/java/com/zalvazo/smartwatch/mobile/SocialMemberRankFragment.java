/*
 * Shows ranking pages for one social group in a ViewPager kept in step with action-bar tabs, with
 * the same kind of paged search-result list as SocialFragment. The group arrives in the arguments
 * as a SocialInfo under SOCIAL_INFO, and its id is handed to the pager adapter. showActionBarTabs
 * adds tabs from the SocialsMemberRank array, and onPause removes them. Search submits reset
 * paging and call searchSocial, which appends each page to mFriends and stores the next-page URL.
 * Pulls from the end fetch further pages, and tapping a result opens its detail screen.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwatch.mobile.adapter.SocialsListAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SocialsMemberRankFragmentAdapter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.LinkedList;

/**
 * 排行榜
 *
 */
public class SocialMemberRankFragment extends CustomFragment implements OnPageChangeListener,TabListener,View.OnClickListener,SearchView.OnQueryTextListener,
        OnRefreshListener<ListView>,AdapterView.OnItemClickListener{
	
	/**
	 * Argument key for a SocialInfo. onCreate reads the group under it, and both this class and
	 * SocialFragment use it to pass a chosen result to SocialDetailFragment.
	 */
	public static final String SOCIAL_INFO = "social_info";
	private ViewPager mViewPager;
	private SocialsMemberRankFragmentAdapter mAdapter;
	private String[] mTabs;
	private SocialInfo mInfo;
	
	/**
	 * Next search URL. It starts at the base search path and is replaced by each response's
	 * next-page URL; an empty value means the last page was reached.
	 */
	private String mSearchUrl = null;
	private SearchView mSearchView = null;
	private PullToRefreshListView mResultListView;
	private SocialsListAdapter mResultAdapter;
	private ProgressBar mSearchProgressBar;
	/**
	 * Search results, cleared and filled in place because mResultAdapter was built from this
	 * instance.
	 */
	private LinkedList<SocialInfo> mFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A SocialInfo under SOCIAL_INFO in the arguments is required. Without one, getArguments()
		// or mInfo is null and the next line throws.
		mInfo = (SocialInfo)this.getArguments().getSerializable(SocialMemberRankFragment.SOCIAL_INFO);
		mAdapter = new SocialsMemberRankFragmentAdapter(getChildFragmentManager(),mInfo.getId());
		mTabs = (hostActivity.getResources().getStringArray(R.array.SocialsMemberRank));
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
		// A limit equal to the tab count keeps all ranking pages attached while swiping.
		mViewPager.setOffscreenPageLimit(mTabs.length);
		// The tab-mode check in showActionBarTabs keeps this call and the one in onResume from
		// adding the tabs twice.
		showActionBarTabs();
		hostActivity.setActionBarTitle(R.string.socials_member_ranking_title);
		mResultListView = (PullToRefreshListView)v.findViewById(R.id.search_listview);
        mResultListView.getRefreshableView().setAdapter(mResultAdapter);
        mResultListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
        mResultListView.setOnRefreshListener(this);
        // The list starts non-pullable, dimmed and hidden. A submit makes it visible, and the
        // first non-empty page enables paging and full opacity.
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
		showActionBarTabs();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removing the tabs and leaving tab mode lets showActionBarTabs rebuild them on the next
		// resume.
		hostActivity.getSupportActionBar().removeAllTabs();
		hostActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Tabs are rebuilt if the bar has left tab mode, then the tab matching the new page is
		// selected.
		if(hostActivity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			showActionBarTabs();
		}
		hostActivity.getSupportActionBar().setSelectedNavigationItem(arg0);
		
        // Full-screen dragging of the sliding menu applies only on the first page; later pages use
        // edge dragging so swipes reach the pager.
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
    public boolean onQueryTextSubmit(String query) {
        // Resets paging to the base search path, empties mFriends and shows the list. It also
        // restores the refresh listener and bottom labels that a previous last page replaced. The
        // pull mode is left as it was.
        mSearchUrl = AppServerManager.WRIST_SEARCH_SOCIAL_PATH;
        mFriends.clear();
        mResultListView.setOnRefreshListener(this);
        mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label));
        mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
        mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_release_label));
        mResultListView.setVisibility(View.VISIBLE);
        searchSocial(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> pullRefresh) {
        // Fetches the next page; the keyword is empty because the request follows the next-page
        // URL stored in mSearchUrl.
        searchSocial("");
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SocialDetailFragment fragment = new SocialDetailFragment();
        Bundle args = new Bundle();
        // Positions run one above the mFriends index, so position 1 opens mFriends.get(0).
        args.putSerializable(SOCIAL_INFO, mFriends.get(position-1));
        fragment.setArguments(args);
        ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "SocialDetailFragment");
    }
    
    /**
     * Shows the progress bar and sends one request to mSearchUrl with the keyword. Each callback
     * ends the refresh animation.
     */
    private void searchSocial(String keyword){
        mSearchProgressBar.setVisibility(View.VISIBLE);
        AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication()).getSocials(new AppServerManager.PostDataCallback() {
            
            @Override
            public void PostDataSucc(Object result) {
                // The whole success path is skipped once the fragment is detached, so no view or
                // resource is touched then.
                if(getSherlockActivity() != null){
                    mSearchProgressBar.setVisibility(View.GONE);
                    mResultListView.onRefreshComplete();
                    SocialList mSearchFriends = (SocialList)result;
                    if(mSearchFriends != null){
                        // An empty first page only shows a "none found" toast. A non-empty first
                        // page enables pull-from-end paging, and later pages append without
                        // changing the mode.
                        if(mFriends.size() == 0){
                            if(mSearchFriends.getDatas().size() <= 0){
                                Toast.makeText(hostActivity, R.string.socials_search_none, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            else{
                                mResultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            }
                        }
                        if(mSearchView != null){
                            mSearchView.clearFocus();
                        }
                        
                        for(SocialInfo mFriend:mSearchFriends.getDatas()){
                            mFriends.add(mFriend);
                        }
                        
                        if(mFriends.size() > 0 && mResultListView.getAlpha() != 1.0F){
                            mResultListView.setAlpha(1.0F);
                        }
                        
                        // The next-page URL replaces mSearchUrl, even when it is empty.
                        mSearchUrl = mSearchFriends.getNextPager();
                        mResultAdapter.notifyDataSetChanged();
                        
                        // An empty next-page URL marks the last page. The labels switch to "no
                        // more data" and the listener is removed, so pulls stop sending requests
                        // until a submit reattaches it.
                        if(StringUtils.isEmpty(mSearchUrl)){
                            //没有更多数据
                            mResultListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                            mResultListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                            mResultListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                            mResultListView.setOnRefreshListener((OnRefreshListener)null);
                        }
                    }
                }
            }
            @Override
            public void PostDataError(Object result) {
                // A failure leaves mFriends and mSearchUrl unchanged, so the next pull retries the
                // same page.
                mSearchProgressBar.setVisibility(View.GONE);
                mResultListView.onRefreshComplete();
                if(getSherlockActivity() != null){
                    Toast.makeText(hostActivity, R.string.socials_search_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }, mSearchUrl,keyword);
    }
	
	/**
	 * Adds one tab per ranking title, each routing clicks to onTabSelected. All of this is skipped
	 * when the bar is already in tab mode.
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
