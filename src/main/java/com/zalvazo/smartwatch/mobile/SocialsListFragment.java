/*
 * Shows a paged list of social entries fetched from the server path given in the arguments, inside
 * a pull-to-refresh list. Until the first page arrives, the list holds one dummy entry and the
 * adapter is told to hide its first item. The first non-empty page clears that entry, turns
 * dividers on and switches the list from pulling at the start to pulling at the end, so later
 * pulls fetch the next page. mNextPagerUrl holds the URL of the next request, and once it is empty
 * further refreshes are disabled. A system OnRefresh callback resets this state, and the following
 * onResume starts a new load.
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
import com.zalvazo.smartwatch.mobile.adapter.SocialsListAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SocialList;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;

import java.util.LinkedList;

public class SocialsListFragment extends SherlockFragment implements OnRefreshListener<ListView>, OnClickListener, OnPullEventListener<ListView>, OnItemClickListener, OnSystemNotifyListenner {
    private LinkedList<SocialInfo> mFriends;
    private PullToRefreshListView mListView;
    private SocialsListAdapter mAdapter;
    /**
     * URL of the next page to request. It starts as mPath and is replaced by each page's
     * next-pager value; an empty value means there are no more pages.
     */
    private String mNextPagerUrl;
    /**
     * Set by OnRefresh so that the next onResume starts a reload, and cleared as soon as that
     * reload is triggered.
     */
    private boolean mRefresh = false;
    private Button mReloadTipButton;
    private String mPath;
    public static final String PATH = "path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry PATH. mPath picks the server list, and it also decides where an
        // item click leads and whether entries are marked as joined.
        mPath = getArguments().getString(PATH);
        mNextPagerUrl = mPath;
        mFriends = new LinkedList<SocialInfo>();
        // Seeds the list with one dummy entry so the adapter has a first row to hide; the first
        // non-empty page removes it.
        clearFriendsList();
        mAdapter = new SocialsListAdapter(getSherlockActivity(), mFriends);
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
        // Pulling from the start loads the first page; once that page arrives, the mode flips to
        // PULL_FROM_END for paging.
        mListView.setMode(Mode.PULL_FROM_START);
        // Dividers stay off while only the hidden dummy row is present.
        if (mAdapter.isFirstItemHide()) {
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }
        mReloadTipButton = (Button) rootView.findViewById(R.id.load_tip);
        mReloadTipButton.setText(R.string.data_centre_load_err_tip);
        mReloadTipButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty next-page URL means the last page was reached, so refreshing is detached and
        // all three labels show the no-more-data text.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener(null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            // A pending reset from OnRefresh is handled here, once the view exists, by starting a
            // refresh, which calls onRefresh.
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Handles a pull after paging has ended: the spinner is stopped and no request is sent.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
        } else {
            getSocials(mNextPagerUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_tip:
                // Retry button. setRefreshing goes through onRefresh, so it asks for mNextPagerUrl
                // again.
                mListView.setRefreshing();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
        // Any pull hides the retry button. It reappears only when a load fails, or returns
        // nothing, while the dummy row is still hidden.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Recommended entries open a SocialDetailFragment and every other path opens a
        // SocialTrendFragment; both use the same back-stack tag.
        if (!mPath.equals(AppServerManager.WRIST_SOCIAL_RECOMMEND_PATH)) {
            SocialTrendFragment trendFragment = new SocialTrendFragment();
            Bundle bundle = new Bundle();
            // The clicked position is one ahead of the list index, so position 1 maps to
            // mFriends.get(0).
            bundle.putSerializable("social_info", mFriends.get(position - 1));
            trendFragment.setArguments(bundle);
            ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(trendFragment, true, "SocialDetailFragment");
        } else {
            SocialDetailFragment detailFragment = new SocialDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("social_info", mFriends.get(position - 1));
            detailFragment.setArguments(bundle);
            ((MainActivity) getSherlockActivity()).switchHomeAsUpFragment(detailFragment, true, "SocialDetailFragment");
        }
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
        // Restores the state onCreate left: the dummy row, the hidden first item and the
        // first-page URL. mRefresh defers the actual reload to onResume.
        clearFriendsList();
        mAdapter.hideFirstItem(true);
        mNextPagerUrl = mPath;
        mRefresh = true;
    }

    @Override
    public void OnDeviceStatusChanged() {
    }

    private void getSocials(String path) {
        AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication());
        PostDataCallback getSocials = new PostDataCallback() {
            @Override
            public void PostDataSucc(Object result) {
                SocialList socialList = (SocialList) result;
                mListView.onRefreshComplete();
                // An empty page returns here without changing mNextPagerUrl, so the next pull
                // requests the same URL again. The retry button shows only if nothing has loaded
                // yet.
                if (socialList.getDatas() == null || socialList.getDatas().isEmpty()) {
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // First real page: drop the dummy entry, enable dividers and switch to pulling
                // from the end so further pulls load the following page.
                if (mAdapter.isFirstItemHide()) {
                    mAdapter.hideFirstItem(false);
                    mListView.getRefreshableView().setHeaderDividersEnabled(true);
                    mListView.getRefreshableView().setFooterDividersEnabled(true);
                    mListView.setMode(Mode.PULL_FROM_END);
                    mFriends.clear();
                }
                for (SocialInfo info : socialList.getDatas()) {
                    // Entries fetched from WRIST_MY_SOCIAL_PATH are marked as joined before they
                    // are added.
                    if (mPath.equals(AppServerManager.WRIST_MY_SOCIAL_PATH)) {
                        info.setJoin(true);
                    }
                        mFriends.add(info);
                }
                // Example: when a page reports an empty next pager, the block below swaps the
                // labels to no-more-data and removes the refresh listener, so later pulls do
                // nothing.
                mNextPagerUrl = socialList.getNextPager();
                mAdapter.notifyDataSetChanged();
                if (getSherlockActivity() != null && StringUtils.isEmpty(mNextPagerUrl)) {
                    mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                    mListView.setOnRefreshListener(null);
                }
            }

            @Override
            public void PostDataError(Object result) {
                // A failed request only stops the spinner. mNextPagerUrl is kept, so a retry asks
                // for the same page.
                mListView.onRefreshComplete();
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // The request goes through the shared AppServerManager instance, and the reply arrives in
        // one of the two callback methods above.
        appServerManager.getSocials(getSocials, path, "");
    }

    private void clearFriendsList() {
        mFriends.clear();
        SocialInfo user = new SocialInfo();
        user.setName("test");
        mFriends.add(user);
    }

    public void loadDatas() {
        // Starts a load only while still on the first page, that is before any page has advanced
        // mNextPagerUrl or after OnRefresh has reset it; otherwise it does nothing.
        if (mPath.equals(mNextPagerUrl)) {
            mListView.setRefreshing();
        }
    }

}
