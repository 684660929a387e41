/*
 * Shows a paged, pull-to-refresh list of races fetched from the app server, and opens a detail
 * fragment when a row is tapped. The list starts with one blank placeholder that the adapter
 * hides. The first successful fetch replaces that placeholder and switches pulling from the top to
 * the bottom, so later pulls append the page named by the server's next-page link. When that link
 * comes back empty, the refresh listener is detached and the labels show a no-more-data text. A
 * system refresh notification resets the list to the placeholder and defers the reload to the next
 * onResume.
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
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;

import java.util.LinkedList;

public class RacesListFragment  extends SherlockFragment implements
		OnRefreshListener<ListView>, OnClickListener,
		OnPullEventListener<ListView>, OnItemClickListener,
		OnSystemNotifyListenner {

	/**
	 * Argument key under which the caller passes the first-page request path.
	 */
	public final static String PATH = "path";

	private PullToRefreshListView mListView;

	private String mPath;
	/**
	 * URL of the next page to fetch. It starts equal to mPath, is replaced by each response's
	 * next-page link, and when empty marks the end of paging.
	 */
	private String mNextPagerUrl;
	/**
	 * Shared with the adapter, so rows change by mutating this list and calling
	 * notifyDataSetChanged. It holds a single blank RaceInfo until the first non-empty page
	 * arrives.
	 */
	private LinkedList<RaceInfo> mRaces;
	private RacesListAdapter mAdapter;

	private Button mReloadTipButton;
	/**
	 * Set by OnRefresh and consumed once by onResume, which then starts the reload.
	 */
	private boolean mRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		mPath = arguments.getString(PATH);
		mNextPagerUrl = mPath;
		mRaces = new LinkedList<RaceInfo>();
		// The placeholder row must exist before the adapter is built, and hideFirstItem(true)
		// keeps it from showing. isFirstItemHide later serves as the flag for "nothing loaded
		// yet".
		clearFriendsList();
		mAdapter = new RacesListAdapter(getSherlockActivity(), mRaces);
		mAdapter.hideFirstItem(true);
		MainActivity mainActivity = (MainActivity)getSherlockActivity();
		// Registered here and removed in onDestroy, so system notifications reach the fragment
		// from creation to destruction.
		mainActivity.addOnSystemNotifyListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.follow_friends_layout, null);

		mListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(
				getSherlockActivity().getResources().getDrawable(
						R.drawable.input_frame_line));
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(
				R.drawable.input_frame_line));
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);

		// Pulling from the top is used only for the initial load; the success callback switches to
		// pulling from the bottom for further pages.
		mListView.setMode(Mode.PULL_FROM_START);
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}

		// The reload tip is shown after a failed or empty first load. Tapping it restarts the
		// refresh, and any pull hides it again.
		mReloadTipButton = (Button) view.findViewById(R.id.load_tip);
		mReloadTipButton.setText(R.string.data_centre_load_err_tip);
		mReloadTipButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the view is recreated after the last page was reached, this re-applies the
		// end-of-paging state. Otherwise it reattaches the refresh listener and runs a reload
		// requested by OnRefresh exactly once.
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
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity mainActivity = (MainActivity)getSherlockActivity();
		mainActivity.removeOnSystemNotifyListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener
	 * #onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no next page there is nothing to fetch, so the spinner is stopped at once instead
		// of being left running.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			getRaces(mNextPagerUrl);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener
	 * #onPullEvent(com.handmark.pulltorefresh.library.PullToRefreshBase,
	 * com.handmark.pulltorefresh.library.PullToRefreshBase.State,
	 * com.handmark.pulltorefresh.library.PullToRefreshBase.Mode)
	 */
	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			State state, Mode direction) {
		// Any pull gesture hides the reload tip; the fetch callbacks show it again if the first
		// load still yields nothing.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.load_tip) {
			// A programmatic refresh goes through onRefresh, so it fetches whatever mNextPagerUrl
			// currently holds.
			mListView.setRefreshing();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SherlockFragment fragment = new RaceInforFragment();
		Bundle bundle = new Bundle();
		// The clicked position is one higher than the matching index in mRaces, so one is
		// subtracted. The selected RaceInfo goes to the detail fragment as a serializable
		// argument.
		bundle.putSerializable("race_info", mRaces.get(position - 1));
		fragment.setArguments(bundle);
		MainActivity mainActivity=(MainActivity)getSherlockActivity();
		mainActivity.switchHomeAsUpFragment(fragment, true, "RaceInforFragment");
	}

	/* (non-Javadoc)
	 * @see com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner#OnUserLogin()
	 */
	@Override
	public void OnUserLogin() {

	}

	/* (non-Javadoc)
	 * @see com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner#OnUserLoginOut()
	 */
	@Override
	public void OnUserLoginOut() {

	}

	@Override
	public void OnDatasTransfered() {

	}

	/* (non-Javadoc)
	 * @see com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner#OnPushNotification(boolean, java.lang.String)
	 */
	@Override
	public void OnPushNotification(boolean isNew, String msg) {

	}

	/* (non-Javadoc)
	 * @see com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner#OnRefresh()
	 */
	@Override
	public void OnRefresh() {
		// Returns to the initial state: hidden placeholder row, paging back at the first page, and
		// a reload flagged for the next onResume.
		clearFriendsList();
		mAdapter.hideFirstItem(true);
		mNextPagerUrl = mPath;
		mRefresh = true;// 此属性表示onResume时是否需要加载数据
	}
	
	/* (non-Javadoc)
	 * @see com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner#OnDeviceStatusChanged()
	 */
	@Override
	public void OnDeviceStatusChanged() {

	}


	/**
	 * 获取赛事列表列表
	 * 
	 * @param path
	 */
	private void getRaces(String path) {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity().getApplication());

		// Exactly one of the two callbacks runs per fetch, and each stops the refresh spinner
		// first.
		serverManager.getRaceInfos(path, new PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				RacesList ret = (RacesList) datas;
				mListView.onRefreshComplete();
				// An empty page leaves mNextPagerUrl unchanged, so a later pull retries the same
				// URL. The tip appears only if nothing has been loaded yet.
				if (ret.getRaces() == null || ret.getRaces().isEmpty()) {
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
					return;
				}
				// On the first real page, the placeholder is dropped, dividers are restored, and
				// pulling moves to the bottom so later pulls append pages.
				if (mAdapter.isFirstItemHide()) {
					mAdapter.hideFirstItem(false);
					mListView.getRefreshableView().setHeaderDividersEnabled(
							true);
					mListView.getRefreshableView().setFooterDividersEnabled(
							true);
					mListView.setMode(Mode.PULL_FROM_END);
					mRaces.clear();
				}

				for (RaceInfo friend : ret.getRaces()) {
					// Races fetched from the user's-own-races path are all marked joined; races
					// from any other path are marked not joined.
					if(mPath.equals(AppServerManager.WRIST_GET_MY_RACE_PATH)){
						friend.setJoined(true);//设置已参加赛事
					}else{
						friend.setJoined(false);
					}
					mRaces.add(friend);
				}
				// Example: the first page returns 10 races with next link "p2". mRaces then holds
				// those 10, and the next bottom pull calls getRaces("p2") and appends to them; an
				// empty link ends paging.
				mNextPagerUrl = ret.getNextPager();
				mAdapter.notifyDataSetChanged();
				// getResources needs an attached activity, and the response can arrive after the
				// fragment has been detached.
				if(getSherlockActivity() != null){
					if(StringUtils.isEmpty(mNextPagerUrl)){
						mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.setOnRefreshListener(null);
					}
				}
			}

			@Override
			public void PostDataError(Object result) {
				mListView.onRefreshComplete();
				if (mAdapter.isFirstItemHide()) {
					mReloadTipButton.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Leaves exactly one blank RaceInfo, which serves as the hidden placeholder row.
	 */
	private void clearFriendsList() {
		mRaces.clear();
		RaceInfo fs = new RaceInfo();
		mRaces.add(fs);
	}
	
	
	/**
	 * Starts a load only while paging is still at the first page, that is before any page has
	 * loaded or after OnRefresh reset it; otherwise the call does nothing.
	 */
	public void loadDatas(){
		if(mPath.equals(mNextPagerUrl)){
			mListView.setRefreshing();
		}
	}
	
}
