/*
 * Shows a pull-to-refresh list of the user's messages, loaded page by page from the app server.
 * onCreate seeds the shared list with one hidden placeholder item. While the adapter still hides
 * that first item, nothing has loaded yet: pulling works from the top, and each resume starts a
 * load. The first non-empty page replaces the placeholder and switches pulling to the bottom.
 * Later pages are appended until the server returns no next-page URL, which turns refresh off.
 * Tapping a race invitation opens its details in a new fragment.
 */
package com.zalvazo.smartwatch.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.MessageListAdapter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.MessageInfos;
import com.zalvazo.smartwatch.mobile.data.mode.MessageItem;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class MessageFragment extends OriginalFragment implements
		PullToRefreshBase.OnPullEventListener<ListView>, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

	private PullToRefreshListView mListView;
	/**
	 * Shown when the first load fails or returns nothing so the user can retry; any pull hides it
	 * again.
	 */
	private Button mReloadTipButton; 
	/**
	 * Backing list shared with mAdapter by reference; until the first page arrives it holds only
	 * the placeholder from clearFriendsList.
	 */
	private LinkedList<MessageItem> mFriends;
	private MessageListAdapter mAdapter;
	/**
	 * URL of the next page to fetch, starting at the first-page path; an empty value means every
	 * page has been loaded.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_GET_MESSAGE_PATH;
	private Typeface mGothamTypeFace;
	public View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGothamTypeFace = Typeface.createFromAsset(getSherlockActivity()
				.getAssets(), "font/gotham-book.ttf");
		mFriends = new LinkedList<MessageItem>();
		clearFriendsList();
		mAdapter = new MessageListAdapter(getSherlockActivity(), mFriends);
		// Hides the placeholder so the list looks empty; this flag also serves as the "no page
		// loaded yet" marker checked throughout the fragment.
		mAdapter.hideFirstItem(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.message_layout, null);
		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setOnItemClickListener(this);
		mReloadTipButton = (Button) rootView.findViewById(R.id.load_tip);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initViews();
		// With no next page, turn off refresh and show the "no more" label in every pull state.
		// Otherwise, start a load when the fragment resumes while no page is loaded yet.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			// disable pull to refresh
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(
					getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(
					getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(
					getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener(this);
			if (mAdapter.isFirstItemHide()) {
				// Puts the list into its refreshing state, which is what starts the first page
				// request through onRefresh.
				mListView.setRefreshing();
			}
		}
		hostActivity.getActionBar().setLogo(R.drawable.ic_menu);
		hostActivity.setActionBarTitle(R.string.navigate_message);
		hostActivity.setBottomPanelVisibility(View.GONE);
		MobclickAgent.onPageStart(getString(R.string.navigate_message));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.navigate_message));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.load_tip) {
			// Retry takes the same path as a manual pull.
			mListView.setRefreshing();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh that starts after the last page only ends the spinner.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			getReplys(mNextPagerUrl);
		}
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions run one ahead of mFriends indexes, so position 1 maps to mFriends index
		// 0.
		MessageItem message = mFriends.get(position - 1);
		if (message != null) {
			// Only race invitations open a detail screen, and other types ignore the tap; the
			// item's content is cast to RaceInfo and passed under "race_info".
			if(message.getType().equals("RACE_INVITE")) {
				RaceInforFragment fr = new RaceInforFragment();
				Bundle b = new Bundle();
				b.putSerializable("race_info", (RaceInfo) mFriends.get(position -1).getContent());
				fr.setArguments(b);
				((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(fr,
						true, "RaceInforFragment");
			}
		}
	}

	/**
	 * Runs on every resume: binds the adapter and picks the pull direction, from the start while
	 * nothing is loaded and from the end afterwards so a pull at the bottom fetches the next page.
	 */
	private void initViews() {
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnPullEventListener(this);
		if (mAdapter.isFirstItemHide()) {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}

		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}
		mReloadTipButton.setOnClickListener(this);
	}

	private void getReplys(String url) {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());
		// The request uses the stored next-page URL; the result arrives in one of the two
		// callbacks below.
		serverManager.getMessageInfor(mNextPagerUrl,
				new AppServerManager.PostDataCallback() {
					@Override
					public void PostDataSucc(Object datas) {
						MessageInfos mInfo = (MessageInfos) datas;
						// Skips all view updates once the fragment is no longer attached to an
						// activity, or when no data came back.
						if (getSherlockActivity() != null && mInfo != null) {
							// done for the loading...
							mListView.onRefreshComplete();
							if (mInfo != null && !mInfo.getmMessages().isEmpty()) {
								// Runs for the first successful page only: it drops the
								// placeholder and switches to pull-from-end paging, while later
								// pages are just appended. For example, pages of 10 and then 5
								// items leave 15 entries in mFriends.
								if (mAdapter.isFirstItemHide()) {
									mAdapter.hideFirstItem(false);
									((ListView) mListView.getRefreshableView())
											.setHeaderDividersEnabled(false);
									((ListView) mListView.getRefreshableView())
											.setFooterDividersEnabled(false);
									mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									mFriends.clear();
								}
								for (MessageItem info : mInfo.getmMessages()) {
									mFriends.add(info);
								}
								// The server's next-page pointer replaces the old one; an empty
								// value marks this as the last page.
								mNextPagerUrl = mInfo.getNextPager() ;
								mAdapter.notifyDataSetChanged();
								if (StringUtils.isEmpty(mNextPagerUrl)) {
									// disable pull to refresh
									mListView
											.getLoadingLayoutProxy()
											.setPullLabel(
													getResources()
															.getString(
																	R.string.refresh_no_more_datas));
									mListView
											.getLoadingLayoutProxy()
											.setRefreshingLabel(
													getResources()
															.getString(
																	R.string.refresh_no_more_datas));
									mListView
											.getLoadingLayoutProxy()
											.setReleaseLabel(
													getResources()
															.getString(
																	R.string.refresh_no_more_datas));
									// With the listener removed, further pulls no longer reach
									// onRefresh, the same state onResume sets when no pages
									// remain.
									mListView.setOnRefreshListener(null);
								}
							} else {
								// An empty first page keeps the placeholder hidden and offers the
								// retry button; an empty later page changes nothing.
								if (mAdapter.isFirstItemHide()) {
									mReloadTipButton.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					@Override
					public void PostDataError(Object result) {
						if (getSherlockActivity() != null) {
							mListView.onRefreshComplete();
							// A failure shows the retry button only before anything has loaded;
							// later failures just end the spinner and keep the next-page URL for
							// another try.
							if (mAdapter.isFirstItemHide()) {
								mReloadTipButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
	}

	/**
	 * Resets the list to a single placeholder of type "SOS", which the adapter hides while
	 * isFirstItemHide is true.
	 */
	private void clearFriendsList() {
		mFriends.clear();
		MessageItem test = new MessageItem();
		test.setType("SOS");
		mFriends.add(test);
	}
	@Override
	public void onClosed() {
		super.onClosed();
		hostActivity.notifyPushNotification(false,"SOS");
	}
}
