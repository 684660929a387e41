/*
 * Shows the user's followed friends in a pull-to-refresh list with multiple selection, fetched
 * page by page from the app server, and sends the chosen friends' uids as an invite for the race
 * whose id comes from the fragment arguments. Until the first non-empty page arrives, the list
 * holds one placeholder entry that the adapter hides. The first page replaces it and switches
 * pulling to the list's end, so each later pull loads the page at mNextPagerUrl. A refresh notice
 * from the host activity resets this state, and onResume restarts loading.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.RaceInviteListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;

import java.util.LinkedList;

public class RaceInviteFriendsFragment extends CustomFragment implements 
								OnRefreshListener<ListView>, OnClickListener,
								OnPullEventListener<ListView>,
								OnItemClickListener,
								OnSystemNotifyListenner{

	/**
	 * Argument key under which the caller passes the race id that submit sends with the invite.
	 */
	public static final String RACE_GROUP_ID = "race_id";
	private PullToRefreshListView mListView;
	private RaceInviteListAdapter mAdapter;
	private LinkedList<FriendInfo> mFriends;
	/**
	 * Next page to fetch. It starts at the first-page path and is replaced by each response's
	 * next-page value; an empty value means no more pages.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
	/**
	 * Set by OnRefresh so that the next onResume starts a refresh, since the reset there does not
	 * touch the view.
	 */
	private boolean mRefresh = false;
	/**
	 * Created lazily by showDialog and reused afterwards.
	 */
	LoadingFragmentDialog mLoadingFragmentDialog = null;
	/**
	 * Retry button shown when the first load fails or returns no friends; tapping it starts a
	 * refresh, and any pull hides it.
	 */
	private Button mReloadTipButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFriends = new LinkedList<FriendInfo>();
        // Seed the list with the placeholder entry before the adapter is built, so the adapter
        // starts with one row.
        clearFriendsList();

		mAdapter = new RaceInviteListAdapter(getSherlockActivity(), mFriends);
		// A hidden first item marks the nothing-loaded-yet state that the retry-button checks in
		// getFollowFriends rely on.
		mAdapter.hideFirstItem(true);
		((MainActivity)getSherlockActivity()).addOnSystemNotifyListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.follow_friends_layout, null);
		mListView =  (PullToRefreshListView)rootView.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		// Multiple choice mode is what gives meaning to isItemChecked in onItemClick and to the
		// checked count and ids in submit.
		mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pulling from the top loads the first page; getFollowFriends switches to pulling from the
		// end once data is shown.
		mListView.setMode(Mode.PULL_FROM_START);
		
		// Dividers stay off while only the hidden placeholder is in the list.
		if(mAdapter.isFirstItemHide()){
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		
		mReloadTipButton = (Button)rootView.findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);
        
		hostActivity.setActionBarTitle(R.string.race_invite_title);
		
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// With no next page, detach the refresh listener and show the no-more-data text on every
		// label, so pulls do nothing.
		if(StringUtils.isEmpty(mNextPagerUrl)){
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		}else{
			mListView.setOnRefreshListener(this);
        	// A refresh requested by OnRefresh while the fragment was not showing is started here,
        	// once.
        	if(mRefresh){
                mListView.setRefreshing();
                mRefresh = false;
        	}
		}
		// Starts the first fetch when nothing has loaded yet, and does nothing once paging has
		// moved past the first page.
		loadDatas();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainActivity)getSherlockActivity()).removeOnSystemNotifyListener(this);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 1 is matched in onOptionsItemSelected to call submit.
		MenuItem item = menu.add(0, 1, 0, "sure");
		item.setTitle(R.string.race_invite_sure).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 1:
			submit();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Ends the refresh animation at once when there is no further page; otherwise it fetches
		// the page at the stored URL.
		if(StringUtils.isEmpty(mNextPagerUrl)){
			mListView.onRefreshComplete();
		}else{
			getFollowFriends(mNextPagerUrl);
		}
		
	}

	@Override
	public void OnDatasTransfered() {
		
	}
	
	@Override
	public void OnPushNotification(boolean show, String actionType) {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_tip:
            mListView.setRefreshing();
			break;

		default:
			break;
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
		// Host activity refresh notice: reset to the single hidden placeholder and the first-page
		// path, and leave the actual reload to onResume through mRefresh.
		clearFriendsList();
		mAdapter.hideFirstItem(true);
        mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
        mRefresh = true;
        
	}
	@Override
	public void OnDeviceStatusChanged() {
		
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state,
			Mode direction) {
		// Any pull gesture hides the retry button; only an empty or failed first load shows it
		// again.
		if(mReloadTipButton.getVisibility() != View.GONE){
            mReloadTipButton.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list reports positions one ahead of mFriends indices, so position 1 updates
		// mFriends.get(0). The checked state is stored in the ranking value as 1 or 0, and the
		// adapter is redrawn.
		boolean isChecked = mListView.getRefreshableView().isItemChecked(position);
        mFriends.get(position - 1).setRanking(isChecked ? 1 : 0);
        
        mAdapter.notifyDataSetChanged();
		
	}

	private void submit(){
		// Warn and stop when no row is checked.
		if(mListView.getRefreshableView().getCheckedItemCount() == 0){
			Toast.makeText(hostActivity, R.string.race_invite_pl_choice, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Each checked item id is used directly as an index into mFriends to collect the uids sent
		// with the invite.
		long[] array = mListView.getRefreshableView().getCheckItemIds();
		String[] uids = new String[array.length];
		for(int i=0;i<array.length;i++){
			uids[i] = mFriends.get((int)array[i]).getUid();
		}
		
		// The loading dialog covers the request and is dismissed by both callbacks.
		showDialog(R.string.race_invite_requesting);
		AppServerManager.getInstance((AppApplication)hostActivity.getApplication()).raceInviteFriends(getArguments().getString(RACE_GROUP_ID),
				uids, null, new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();
				// The response may arrive after the fragment has left its activity, so the screen
				// steps run only while it is still attached.
				if(RaceInviteFriendsFragment.this.getSherlockActivity() != null){
					// On success, leave this screen, then call notifyOnRefresh on the activity and
					// show a confirmation.
					RaceInviteFriendsFragment.this.getSherlockActivity().getSupportFragmentManager().popBackStack();
					((MainActivity)RaceInviteFriendsFragment.this.getSherlockActivity()).notifyOnRefresh();
					Toast.makeText(RaceInviteFriendsFragment.this.getSherlockActivity(),
							R.string.race_invite_request_succ, Toast.LENGTH_SHORT).show();
				}
				
			}
			
			@Override
			public void PostDataError(Object result) {
				dismissDialog();
				if(RaceInviteFriendsFragment.this.getSherlockActivity() != null){
					Toast.makeText(RaceInviteFriendsFragment.this.getSherlockActivity(),
							R.string.race_invite_request_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	private void getFollowFriends(String path){
		
		// Fetches one page from path; the callback ends the refresh animation, appends friends and
		// advances mNextPagerUrl.
		AppServerManager manager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		manager.getFollowFriends(new AppServerManager.PostDataCallback() {
            
            @Override
            public void PostDataSucc(Object datas) {
            	// Stops when the fragment is no longer attached, since the steps below use its
            	// resources and views.
            	if(RaceInviteFriendsFragment.this.getSherlockActivity() == null){
            		return;
            	}
            	FriendsList list = (FriendsList)datas;
            	mListView.onRefreshComplete();
            	// An empty page shows the retry button only while nothing has loaded yet; after
            	// data is shown, an empty page just ends the refresh.
            	if(list.getFriends() == null || list.getFriends().isEmpty()){
            		if(mAdapter.isFirstItemHide()){
                    	mReloadTipButton.setVisibility(View.VISIBLE);
            		}
                	return;
                }
            	
            	// First non-empty page: reveal the rows, turn dividers on, switch pulling to the
            	// end for paging, and drop the placeholder before appending.
            	if(mAdapter.isFirstItemHide()){
            		mAdapter.hideFirstItem(false);
            		((ListView)mListView.getRefreshableView()).setHeaderDividersEnabled(true);
        			((ListView)mListView.getRefreshableView()).setFooterDividersEnabled(true);
            		mListView.setMode(Mode.PULL_FROM_END);
                	
                	mFriends.clear();
            	}
            	
            	// Every fetched entry is flagged as a friend before it is appended.
            	for(FriendInfo f : list.getFriends()){
            		f.setFriend(true);
            		mFriends.add(f);
            	}

            	mNextPagerUrl = list.getNextPager();
            	mAdapter.notifyDataSetChanged();
            	// Last page reached: relabel the pull header and detach the listener so further
            	// pulls do nothing, matching what onResume does for an empty next page.
            	if(StringUtils.isEmpty(mNextPagerUrl)){
            		mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
        			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
        			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        			mListView.setOnRefreshListener(null);
            	}
            	
            }

            @Override
            public void PostDataError(Object result) {
            	mListView.onRefreshComplete();
            	// A failure shows the retry button only when nothing has been loaded.
            	if(mAdapter.isFirstItemHide()){
                	mReloadTipButton.setVisibility(View.VISIBLE);
        		}
            }
        }, path, "Sport", null);

	}
	
	/**
	 * Resets the list to one placeholder entry; the adapter is told separately to hide it.
	 */
	private void clearFriendsList(){
		mFriends.clear();
        //placeholder first item
        FriendInfo info = new FriendInfo();
        info.setName("test");
        info.setTotayStep(0);
        mFriends.add(info);
	}
	
	/**
	 * Only the first call's resId takes effect, since the dialog is created once and then reused.
	 */
	private void showDialog(int resId)
    {
        if(mLoadingFragmentDialog == null){
        	mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
        }
        
        mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
    }
	
	private void dismissDialog()
    {
        // Does nothing if showDialog was never called.
        if(mLoadingFragmentDialog != null){
        	mLoadingFragmentDialog.dismiss();
        }
    }
	
	/**
	 * Starts a refresh only while mNextPagerUrl still holds the first-page path, that is, before
	 * any response has replaced it.
	 */
	public void loadDatas(){
		if(AppServerManager.WRIST_FOLLOW_FRIENDS_PATH.equals(mNextPagerUrl)){
			mListView.setRefreshing();
		}
	}



	
}
