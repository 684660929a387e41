/*
 * Lists races page by page in a pull-to-refresh list, starting from the server path passed under
 * PATH in the fragment arguments, and opens a race's detail screen when a row is tapped. Until the
 * first non-empty page arrives, the list holds one hidden placeholder entry. After that, pulling
 * from the end loads the page at mNextPagerUrl until the server returns no next page. Each race is
 * marked as history, and marked as joined only when the path is the my-races path. A refresh
 * notice from the host activity resets to the first page, and onResume restarts loading.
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

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.RacesListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.RacesList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.LinkedList;

public class RacesHistoryListFragment extends CustomFragment implements
								OnRefreshListener<ListView>, OnClickListener,
								OnPullEventListener<ListView>,
								OnItemClickListener,
								OnSystemNotifyListenner{
	/**
	 * Argument key holding the first-page path, which is both where paging starts and what decides
	 * the joined flag.
	 */
	public static final String PATH = "path";

	private PullToRefreshListView mListView;
	private RacesListAdapter mAdapter;
	private LinkedList<RaceInfo> mRaces;
	/**
	 * Next page to fetch; it starts at mPath, and an empty value means no more pages.
	 */
	private String mNextPagerUrl;
	/**
	 * Set by OnRefresh so that the next onResume starts a refresh.
	 */
	private boolean mRefresh = false;
	private Button mReloadTipButton;
	private String mPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must supply PATH, since loadDatas and getRaces call equals on mPath.
		mPath = getArguments().getString(PATH);
		mNextPagerUrl = mPath;
		mRaces = new LinkedList<RaceInfo>();
        // Seeds the single placeholder row that the adapter hides until data arrives.
        clearFriendsList();

		mAdapter = new RacesListAdapter(getSherlockActivity(), mRaces);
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
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pulling from the top loads the first page; getRaces switches to pulling from the end
		// afterwards.
		mListView.setMode(Mode.PULL_FROM_START);
		
		if(mAdapter.isFirstItemHide()){
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		
		mReloadTipButton = (Button)rootView.findViewById(R.id.load_tip);
		// The retry button shows the load-error tip text.
		mReloadTipButton.setText(R.string.data_centre_load_err_tip);
        mReloadTipButton.setOnClickListener(this);
        
		hostActivity.setActionBarTitle(R.string.race_history);
		
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// With no next page, detach the refresh listener and show the no-more-data labels;
		// otherwise enable pulls and run any refresh requested by OnRefresh.
		if(StringUtils.isEmpty(mNextPagerUrl)){
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		}else{
			mListView.setOnRefreshListener(this);
        	if(mRefresh){
                mListView.setRefreshing();
                mRefresh = false;
        	}
		}
		// Starts the first fetch only while mNextPagerUrl has not yet moved past mPath.
		loadDatas();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainActivity)getSherlockActivity()).removeOnSystemNotifyListener(this);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Ends the animation at once when paging is finished; otherwise it fetches the stored next
		// page.
		if(StringUtils.isEmpty(mNextPagerUrl)){
			mListView.onRefreshComplete();
		}else{
			getRaces(mNextPagerUrl);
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
		// Resets to the hidden placeholder and the first page; the reload itself happens in
		// onResume through mRefresh.
		clearFriendsList();
		mAdapter.hideFirstItem(true);
        mNextPagerUrl = mPath;
        mRefresh = true;
        
	}
	@Override
	public void OnDeviceStatusChanged() {
		
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state,
			Mode direction) {
		// Any pull hides the retry button.
		if(mReloadTipButton.getVisibility() != View.GONE){
            mReloadTipButton.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are one ahead of mRaces indices, so position 1 opens mRaces.get(0); the race
		// goes to the detail fragment under the key race_info.
		SherlockFragment fragment = new RaceInforFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("race_info", mRaces.get(position - 1));
		fragment.setArguments(bundle);
		((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "RaceInforFragment");
		
	}

	private void getRaces(String path){
		
		AppServerManager manager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		// Fetches one page; the callback ends the refresh, appends races and advances
		// mNextPagerUrl.
		manager.getRaceInfos(path, new AppServerManager.PostDataCallback() {
            
            @Override
            public void PostDataSucc(Object datas) {
            	RacesList list = (RacesList)datas;
            	mListView.onRefreshComplete();
            	// An empty page shows the retry button only while nothing has been loaded.
            	if(list.getRaces() == null || list.getRaces().isEmpty()){
            		if(mAdapter.isFirstItemHide()){
                    	mReloadTipButton.setVisibility(View.VISIBLE);
            		}
                	return;
                }
            	
            	// First non-empty page: reveal the rows, enable dividers, page from the end and
            	// drop the placeholder.
            	if(mAdapter.isFirstItemHide()){
            		mAdapter.hideFirstItem(false);
            		((ListView)mListView.getRefreshableView()).setHeaderDividersEnabled(true);
        			((ListView)mListView.getRefreshableView()).setFooterDividersEnabled(true);
            		mListView.setMode(Mode.PULL_FROM_END);
                	
                	mRaces.clear();
            	}
            	
            	for(RaceInfo r : list.getRaces()){
            		// Races from the my-races path are marked joined and races from any other path
            		// are not; all of them are marked as history.
            		if(mPath.equals(AppServerManager.WRIST_GET_MY_RACE_PATH)){
            			r.setJoined(true);
            		}else{
            			r.setJoined(false);
            		}
            		r.setHistory(true);
            		mRaces.add(r);
            	}
            	
            	
            	mNextPagerUrl = list.getNextPager();
            	mAdapter.notifyDataSetChanged();
            	// The list is updated even when detached, but the labels below call getResources,
            	// which needs the fragment attached to an activity.
            	if(getSherlockActivity() == null){
            		return;
            	}
            	// No further page: relabel the header and detach the listener so pulls stop
            	// loading.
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
            	// A failure shows the retry button only if nothing was loaded.
            	if(mAdapter.isFirstItemHide()){
                	mReloadTipButton.setVisibility(View.VISIBLE);
        		}
            }
        });

	}
	
	/**
	 * Clears the races and adds one empty RaceInfo as the placeholder row that the adapter hides.
	 */
	private void clearFriendsList(){
		mRaces.clear();
        //placeholder first item
        RaceInfo info = new RaceInfo();
        mRaces.add(info);
	}
	
	
	public void loadDatas(){
		// Refreshes only while the next page still equals the starting path.
		if(mPath.equals(mNextPagerUrl)){
			mListView.setRefreshing();
		}
	}




	
}
