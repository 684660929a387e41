/*
 * Shows a ranked, paged list of the members of one social group, fetched with the group id and
 * sort type given in the arguments, inside a pull-to-refresh list. Until the first page arrives,
 * the list holds a dummy entry that the adapter is told to hide. The first non-empty page replaces
 * it and switches the list to pulling from the end, so later pulls fetch the next page.
 * mNextPagerUrl starts at the members path, is replaced by each page's next-pager value, and ends
 * paging once empty. onResume either acts on a pending reset from OnRefresh or calls loadDatas,
 * which starts the first load when nothing has been fetched yet.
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
import com.zalvazo.smartwatch.mobile.adapter.FollowFriendsListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;

import java.util.LinkedList;

public class SocialsMemberRankListFragment extends SherlockFragment implements OnRefreshListener<ListView>, OnClickListener,
        OnPullEventListener<ListView>, OnItemClickListener, OnSystemNotifyListenner {
    private LinkedList<FriendInfo> mFriends;
    private PullToRefreshListView mListView;
    private FollowFriendsListAdapter mAdapter;
    /**
     * Starts at the first-page members path. OnRefresh resets it to the same value, and loadDatas
     * compares against it to tell whether any page has loaded.
     */
    private String mNextPagerUrl = AppServerManager.WRIST_SOCIAL_GET_MEMBERS_PATH;
    /**
     * Set by OnRefresh and consumed by the next onResume, which restores the list's mode and
     * labels before reloading.
     */
    private boolean mRefresh = false;
    private Button mReloadTipButton;
    public static final String GROUP_ID = "group_id";
    private String mGroupId;
    public static final String SORT_TYPE = "sort_type";
    /**
     * Sort order sent with each members request, exactly as received in the arguments.
     */
    private String mSortType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFriends = new LinkedList<FriendInfo>();
        clearFriendsList();
        mAdapter = new FollowFriendsListAdapter(getSherlockActivity(), mFriends);
        // The dummy row is hidden until real data arrives, and rank display is turned on for the
        // adapter.
        mAdapter.hideFirstItem(true);
        mAdapter.showRank(true);
        ((MainActivity) getSherlockActivity()).addOnSystemNotifyListener(this);
        // Both arguments must be set. They are forwarded unchanged with every page request in
        // getSocialMembers.
        mGroupId = getArguments().getString(GROUP_ID);
        mSortType = getArguments().getString(SORT_TYPE);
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
        // Pulling from the start loads the first page; the success callback later flips this to
        // PULL_FROM_END for paging.
        mListView.setMode(Mode.PULL_FROM_START);
        // Dividers stay off while only the hidden dummy row is present.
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
        // An empty next-page URL means the last page was reached, so refreshing is detached and
        // the labels show the no-more-data text.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener(null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            // After OnRefresh the list may still be in PULL_FROM_END with the no-more-data labels
            // from an earlier last page. The mode and the normal start and end labels are restored
            // before the refresh starts.
            if (mRefresh) {
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh_pull_label));
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_refreshing_label));
                mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.pull_to_refresh_release_label));
                mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label));
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
                mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.pull_to_refresh_from_bottom_release_label));
                mListView.setRefreshing();
                mRefresh = false;
            } else {
                // On a plain resume, loadDatas starts the first load only if no page has been
                // fetched yet.
                loadDatas();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Handles a pull after paging has ended: the spinner stops and no request is sent.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
        } else {
            getSocialMembers(mNextPagerUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_tip:
                // Retry button. setRefreshing goes through onRefresh and requests mNextPagerUrl
                // again.
                mListView.setRefreshing();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
        // Any pull hides the retry button. It shows again only after a failed or empty load while
        // the dummy row is still hidden.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendDetailInfoFragment fragment = new FriendDetailInfoFragment();
        Bundle bundle = new Bundle();
        // The clicked position is one ahead of the list index, so position 1 opens
        // mFriends.get(0).
        bundle.putSerializable("friend_info", mFriends.get(position - 1));
        fragment.setArguments(bundle);
        ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(fragment, true, "FriendDetailInfoFragment");
    }

    @Override
    public void OnDatasTransfered() {
    }

    @Override
    public void OnPushNotification(boolean hasContents, String action) {
    }

    @Override
    public void OnUserLogin() {
    }

    @Override
    public void OnUserLoginOut() {
    }

    @Override
    public void OnRefresh() {
        // Restores the dummy row, the hidden first item and the first-page URL. mRefresh defers
        // the reload to onResume, which also resets the mode and labels.
        clearFriendsList();
        mAdapter.hideFirstItem(true);
        mNextPagerUrl = AppServerManager.WRIST_SOCIAL_GET_MEMBERS_PATH;
        mRefresh = true;
    }

    @Override
    public void OnDeviceStatusChanged() {
    }

    private void getSocialMembers(String path) {
        AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication());
        PostDataCallback membersCallback = new PostDataCallback() {
            @Override
            public void PostDataSucc(Object result) {
                // The reply can arrive after the fragment has left its activity. The getResources
                // calls below need an attached activity, so the callback returns early.
                if (getSherlockActivity() == null) {
                    return;
                }
                FriendsList userList = (FriendsList) result;
                mListView.onRefreshComplete();
                // An empty page shows the retry button and stops only while the dummy row is still
                // hidden. Once rows exist, an empty page falls through and still advances
                // mNextPagerUrl, which may end paging.
                if ((userList.getFriends() == null || userList.getFriends().isEmpty()) && mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                    return;
                }
                // First real page: drop the dummy entry, enable dividers and switch to pulling
                // from the end so further pulls fetch the next page.
                if (mAdapter.isFirstItemHide()) {
                    mAdapter.hideFirstItem(false);
                    mListView.getRefreshableView().setHeaderDividersEnabled(true);
                    mListView.getRefreshableView().setFooterDividersEnabled(true);
                    mListView.setMode(Mode.PULL_FROM_END);
                    mFriends.clear();
                }
                // A null list can reach this point through the fall-through case above, so it is
                // checked before iterating.
                if (userList.getFriends() != null) {
                    for (FriendInfo friendInfo : userList.getFriends()) {
                        mFriends.add(friendInfo);
                    }
                }
                // Example: if a page reports an empty next pager, the block below swaps the labels
                // to no-more-data and removes the refresh listener, so later pulls stop.
                mNextPagerUrl = userList.getNextPager();
                mAdapter.notifyDataSetChanged();
                if (StringUtils.isEmpty(mNextPagerUrl)) {
                    mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.setOnRefreshListener(null);
                }
            }

            @Override
            public void PostDataError(Object result) {
                // Same detached-fragment guard as in the success path.
                if (getSherlockActivity() == null) {
                    return;
                }
                // A failed request keeps mNextPagerUrl, so a retry asks for the same page.
                mListView.onRefreshComplete();
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // Each request carries the page URL together with the group id and sort type taken from
        // the arguments.
        appServerManager.getSocialMembers(membersCallback, path, mGroupId, mSortType);
    }

    private void clearFriendsList() {
        // The dummy entry gets a name and a zero step count before it is added as the row the
        // adapter hides.
        mFriends.clear();
        FriendInfo user = new FriendInfo();
        user.setName("test");
        user.setTotayStep(0);
        mFriends.add(user);
    }

    public void loadDatas() {
        // True only before any page has advanced mNextPagerUrl, or after OnRefresh has reset it;
        // otherwise calling this does nothing.
        if (AppServerManager.WRIST_SOCIAL_GET_MEMBERS_PATH.equals(mNextPagerUrl)) {
            mListView.setRefreshing();
        }
    }
}
