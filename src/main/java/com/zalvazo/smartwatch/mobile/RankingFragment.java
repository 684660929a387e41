/*
 * Shows a ranked, paged list of followed friends fetched from the app server, and each page is
 * loaded by pull-to-refresh. Until the first page arrives, the list holds one hidden placeholder
 * entry and pulls from the top. The first non-empty response removes the placeholder and switches
 * to pulling from the bottom, which appends further pages. mNextPagerUrl carries the paging state:
 * it starts at the first-page path, each response replaces it with its next-page link, and once it
 * is empty no more loads run. A refresh notification from MainActivity resets this state, and the
 * next onResume starts a new load.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.FriendsRankListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.LinkedList;

public class RankingFragment extends CustomFragment implements PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener,
		PullToRefreshBase.OnPullEventListener<ListView>,AdapterView.OnItemClickListener, OnSystemNotifyListenner{
	
	private static final String TAG ="RankingFragment";
	/**
	 * Backing list shared with mAdapter; it is changed in place, so the adapter sees new rows
	 * after notifyDataSetChanged.
	 */
	private LinkedList<FriendInfo> mFriends;

	private PullToRefreshListView mListView;

	private FriendsRankListAdapter mAdapter;
	private Button mReloadTipButton;

	/**
	 * While this equals the first-page path, nothing has been loaded yet, and loadDatas checks for
	 * that; an empty value means the server reported no further page.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
	/**
	 * Set by OnRefresh so that the next onResume starts a refresh.
	 */
	private boolean mRefresh = false;
	/**
	 * Time string read from the "currentTime" argument and sent with every friends request.
	 */
	private String currTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFriends = new LinkedList<FriendInfo>();
		// Seeds the single placeholder so the adapter has a first item to hide.
		clearFriendsList();
		mAdapter = new FriendsRankListAdapter(getSherlockActivity(), mFriends);
		// Placeholder mode: while this is true, dividers are off, and the reload tip can appear
		// when a load fails or returns nothing.
		mAdapter.hideFirstItem(true);
		
		((MainActivity)getSherlockActivity()).addOnSystemNotifyListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment needs an arguments bundle; without one, getArguments() returns null here.
		currTime = getArguments().getString("currentTime");
		View rootView = inflater.inflate(R.layout.follow_friends_layout, null);
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Starts in top-pull mode for the first page; it switches to bottom-pull after the first
		// non-empty response.
		mListView.setMode(Mode.PULL_FROM_START);
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		
		mReloadTipButton = (Button)rootView.findViewById(R.id.load_tip);
		mReloadTipButton.setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no next page, the listener is detached so pulls fetch nothing, and every label
		// shows the no-more-data text.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener(this);
			// Clears the flag set by OnRefresh so that one reset triggers exactly one refresh.
			if (mRefresh) {
				mListView.setRefreshing();
				mRefresh = false;
			}
		}	
		// Also starts the first-page load when no page has been loaded yet.
		loadDatas();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainActivity)getSherlockActivity()).removeOnSystemNotifyListener(this);
	}
	
	/**
	 * Fired by the list after a completed pull and by setRefreshing(), which onClick and loadDatas
	 * use to start a load.
	 */
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no next page, this only ends the spinner, since there is nothing to fetch.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			getFollowFriends(mNextPagerUrl);
		}
	}
	
	public void onClick(View v) {
		// The tip button retries by starting a refresh, which routes back through onRefresh.
		if (v.getId() == R.id.load_tip) {
			mListView.setRefreshing();
		}
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
		// Any pull hides the reload tip; it reappears only if the next load fails or is empty
		// while the list is still in placeholder mode.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FriendDetailInfoFragment  fragment = new FriendDetailInfoFragment();
		Bundle bundle = new Bundle();
		// Subtracts one for the list's header row, so the row at position 1 opens mFriends.get(0).
		bundle.putSerializable("friend_info", mFriends.get(position-1));
		fragment.setArguments(bundle);
		((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "FriendDetailInfoFragment");
	}

	
	private void getFollowFriends(String url) {
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		appServerManager.getFollowFriends(new AppServerManager.PostDataCallback() {
			public void PostDataSucc(Object data) {
				// 刷新页面
				if(getSherlockActivity() == null){
					return;
				}
				FriendsList friendsList = (FriendsList) data;
				mListView.onRefreshComplete();
				if (friendsList.getFriends() != null && !friendsList.getFriends().isEmpty()) {
					// First non-empty page: leaves placeholder mode, turns dividers on, switches
					// to bottom-pull paging and drops the placeholder before appending.
					if (mAdapter.isFirstItemHide()) {
						mAdapter.hideFirstItem(false);
						((ListView)mListView.getRefreshableView()).setHeaderDividersEnabled(true);
						((ListView)mListView.getRefreshableView()).setFooterDividersEnabled(true);
						mListView.setMode(Mode.PULL_FROM_END);
						mFriends.clear();
					}
					
					for (FriendInfo f : friendsList.getFriends()){
						mFriends.add(f);
					}
					
					// A null or empty link here ends paging, and the block below then disables
					// further pulls.
					mNextPagerUrl = friendsList.getNextPager();
					mAdapter.notifyDataSetChanged();
					
					if (StringUtils.isEmpty(mNextPagerUrl)) {
						mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.setOnRefreshListener(null);
					}
				} else {
					// Nothing came back: the reload tip shows only if no page was ever shown, and
					// later empty pages leave the list as it is.
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}
			}
			
			public void PostDataError(Object errorMessage) {
				mListView.onRefreshComplete();
				// Same rule as an empty response: the tip appears only while no page has loaded.
				if (mAdapter.isFirstItemHide()) {
					mReloadTipButton.setVisibility(View.VISIBLE);
				}
			}
		}, url, "Sport",currTime);
	}
	
	/**
	 * Leaves exactly one dummy entry with zero steps at index 0, the item the adapter hides in
	 * placeholder mode.
	 */
	private void clearFriendsList() {
		mFriends.clear();
		FriendInfo f = new FriendInfo();
		f.setName("test");
		f.setTotayStep(0);
		mFriends.add(f);
	}
	
	public void loadDatas(){
		// Starts the first-page load only while mNextPagerUrl still equals the first-page path, so
		// resuming after pages were loaded does not reload them.
		if (AppServerManager.WRIST_FOLLOW_FRIENDS_PATH.equals(mNextPagerUrl)) {
			mListView.setRefreshing();
		}
	}

	@Override
	public void OnUserLogin() {
		
	}

	@Override
	public void OnUserLoginOut() {
		
	}

	@Override
	public void OnRefresh() {
		// Resets to placeholder mode and the first-page path; the load itself runs on the next
		// onResume, driven by mRefresh.
		clearFriendsList();
		mAdapter.hideFirstItem(true);
		mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
		mRefresh = true;
	}
	
	@Override
	public void OnDatasTransfered() {
	}

	@Override
	public void OnDeviceStatusChanged() {
		
	}

	@Override
	public void OnPushNotification(boolean isAction, String actionString) {
		
	}
}
