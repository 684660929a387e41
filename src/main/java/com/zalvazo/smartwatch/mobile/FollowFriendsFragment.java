/*
 * Shows a paged list of followed friends, loaded through pull-to-refresh. mFriends starts with one
 * placeholder entry while the adapter's first item is hidden. The first non-empty page clears the
 * placeholder, turns on dividers and switches pulling to the list end, so each further pull
 * fetches the page at mNextPagerUrl. When a response has no next page, refreshing is switched off
 * and the labels say there is no more data. An empty first page or a failed request shows a reload
 * button that starts another refresh. OnRefresh resets the list and page URL, and the new load
 * starts in onResume.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.FollowFriendsListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.LinkedList;

public class FollowFriendsFragment extends SherlockFragment
        implements PullToRefreshBase.OnRefreshListener<ListView>,
        View.OnClickListener, PullToRefreshBase.OnPullEventListener<ListView>,
        AdapterView.OnItemClickListener, OnSystemNotifyListenner {

    private FollowFriendsListAdapter mAdapter;
    /**
     * Backing list shared with the adapter. While the adapter's first item is hidden, it holds
     * only the placeholder added by clearFriendsList.
     */
    private LinkedList<FriendInfo> mFriends;

    /**
     * URL of the next page to fetch. It starts at the first-page path and is replaced by each
     * response's next page. An empty value means the last page has been loaded.
     */
    private String mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;

    private PullToRefreshListView mListView;
    private Button mReloadTipButton;
    /**
     * Set by OnRefresh so that the next onResume starts one refresh; it is reset there.
     */
    private boolean mRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFriends = new LinkedList<FriendInfo>();
        // The placeholder goes with hideFirstItem(true), and the server callbacks check that same
        // flag to tell whether real data has arrived yet.
        clearFriendsList();
        mAdapter = new FollowFriendsListAdapter(getSherlockActivity(), mFriends);
        mAdapter.hideFirstItem(true);

        ((MainActivity) getSherlockActivity()).addOnSystemNotifyListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.follow_friends_layout, null);

        mListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
        mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        // Pulling works from the top until the first page arrives; the success callback then
        // switches it to the end.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // Dividers stay off while the list holds only the placeholder.
        if (mAdapter.isFirstItemHide()) {
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }

        mReloadTipButton = (Button) rootView.findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no next page, the refresh listener is removed so pulls only show the no-more-data
        // labels. Otherwise the listener and the library's own labels for both ends are restored.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener(null);
            mListView.getLoadingLayoutProxy().setPullLabel(this.getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(this.getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(this.getResources().getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            mListView.getLoadingLayoutProxy(true, false).setPullLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_pull_label));
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_refreshing_label));
            mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_release_label));
            mListView.getLoadingLayoutProxy(false, true).setPullLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_pull_label));
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_refreshing_label));
            mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(this.getResources().getString(com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_release_label));
            // A refresh requested by OnRefresh while the view was away runs here, once.
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing the listener added in onCreate stops OnRefresh calls from reaching this
        // fragment after it is destroyed.
        super.onDestroy();
        ((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
    }

    @Override
    public void OnUserLogin() {

    }

    @Override
    public void OnUserLoginOut() {

    }

    @Override
    public void OnDeviceStatusChanged() {

    }

    @Override
    public void OnDatasTransfered() {

    }

    @Override
    public void OnRefresh() {
        // Returns the list, the hidden-item flag and the page URL to their onCreate values. The
        // fetch itself waits for onResume through mRefresh.
        clearFriendsList();
        mAdapter.hideFirstItem(true);
        mNextPagerUrl = AppServerManager.WRIST_FOLLOW_FRIENDS_PATH;
        mRefresh = true;
    }

    @Override
    public void OnPushNotification(boolean show, String msg) {

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ends the refresh animation at once when no page is left to load.
        if (StringUtils.isEmpty(mNextPagerUrl))
            mListView.onRefreshComplete();
        else
            getFollowFriends(mNextPagerUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.load_tip) {
            mListView.setRefreshing();
        }
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
            PullToRefreshBase.Mode direction) {
        // Any pull hides the reload button. It comes back only if the new request again finds
        // nothing.
        if (mReloadTipButton.getVisibility() != View.GONE)
            mReloadTipButton.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        FriendDetailInfoFragment friendinfo = new FriendDetailInfoFragment();
        Bundle args = new Bundle();
        // Positions are one ahead of mFriends indices, so position 1 maps to mFriends.get(0). Once
        // a page has loaded, mFriends holds only real friends, because the placeholder was
        // cleared.
        args.putSerializable("friend_info", mFriends.get(position - 1));
        friendinfo.setArguments(args);
        ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(friendinfo,
                true, "FriendDetailInfoFragment");
    }

    private void getFollowFriends(String nextPage) {
        AppServerManager serverManager = AppServerManager
                .getInstance((AppApplication) getSherlockActivity().getApplication());
        serverManager.getFollowFriends(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                // The response can arrive after the fragment has left its activity, and in that
                // case nothing is touched.
                if (getSherlockActivity() == null) {
                    return;
                }

                FriendsList fl = (FriendsList) datas;
                // This runs before any other check, so the refresh animation ends whether or not
                // the page had friends.
                mListView.onRefreshComplete();
                if (fl.getFriends() != null && !fl.getFriends().isEmpty()) {
                    // On the first non-empty page, clear drops the placeholder, dividers come on
                    // and pulling moves to the end, so later pulls append the following page.
                    if (mAdapter.isFirstItemHide()) {
                        mAdapter.hideFirstItem(false);
                        ((ListView) mListView.getRefreshableView()).setHeaderDividersEnabled(true);
                        ((ListView) mListView.getRefreshableView()).setFooterDividersEnabled(true);
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mFriends.clear();
                    }

                    for (FriendInfo fi : fl.getFriends()) {
                        // Each friend from this endpoint is marked as a friend before it is
                        // appended after the existing entries.
                        fi.setFriend(true);
                        mFriends.add(fi);
                    }

                    // For example, a page of 20 friends with a next-page URL appends 20 rows and
                    // keeps refresh on. An empty next page makes the block below switch refresh
                    // off.
                    mNextPagerUrl = fl.getNextPager();
                    mAdapter.notifyDataSetChanged();

                    if (StringUtils.isEmpty(mNextPagerUrl)) {
                        mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.setOnRefreshListener(null);
                    }
                } else {
                    // An empty page shows the reload button only if nothing has loaded yet. A
                    // later empty page leaves the list and the next-page URL as they were.
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void PostDataError(Object result) {
                mListView.onRefreshComplete();
                // The same rule applies on failure: the button appears only while the list still
                // holds just the placeholder.
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        }, nextPage, "Sport", null);
    }

    /**
     * Leaves exactly one entry, the placeholder named "test" with a step count of 0.
     */
    private void clearFriendsList() {
        mFriends.clear();
        FriendInfo thisuser = new FriendInfo();
        thisuser.setName("test");
        thisuser.setTotayStep(0);
        mFriends.add(thisuser);
    }

    /**
     * Starts a load only while the URL is still the first-page path, that is, before the first
     * page replaced it or after OnRefresh reset it. Any other call does nothing.
     */
    public void loadDatas() {
        // the next page url may be null once the last page has been loaded
        if (AppServerManager.WRIST_FOLLOW_FRIENDS_PATH.equals(mNextPagerUrl))
            mListView.setRefreshing();
    }

}
