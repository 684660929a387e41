/*
 * Shows one user's daily activity summary (steps, distance, calories, sleep times and an optional
 * route image) above a paged list of replies, and lets the logged-in user post a reply to the
 * owner or to a chosen replier. onCreate reads the user record from the arguments and seeds the
 * shared reply list with a hidden placeholder row. onResume starts a pull refresh, which reaches
 * getReplys through onRefresh. Each loaded page replaces the placeholder, appends rows and
 * advances mNextPagerUrl. The adapter's first-item-hidden flag is the shared "nothing loaded yet"
 * state that onResume, getReplys and submitReplys all check, and the scroll listener slides the
 * top layout out of view and back.
 */
package com.zalvazo.smartwatch.mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.FriendReplyListAdapter;
import com.zalvazo.smartwatch.mobile.adapter.FriendReplyListAdapter.ReplyInterface;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfoList;
import com.zalvazo.smartwatch.mobile.data.mode.UserDataCentreInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class FriendReplyFragment extends CustomFragment implements OnPullEventListener<ListView>,
        OnItemClickListener, OnClickListener, OnRefreshListener<ListView>, ReplyInterface,
        OnGlobalLayoutListener {
    /**
     * Argument key for the UserDataCentreInfo. onCreate dereferences the result at once, so the
     * fragment must be given arguments holding a serializable under this key.
     */
    public static final String USER_INFO = "user_info";

    private PullToRefreshListView mListView;

    /**
     * Backing list shared with the adapter. While the first item is hidden, it holds only the
     * placeholder from clearFriendsList, and the first real page or local reply clears it.
     */
    private LinkedList<ReplyInfo> mFriends;

    private FriendReplyListAdapter mAdapter;

    private Button mReloadTipButton;

    public TextView mStepTv;

    public TextView mMilTv;

    public TextView mCalorieTv;

    public TextView mReplyTv;

    public TextView mSleepTimeTv;

    public TextView mLightSleepTimeTv;

    public TextView mDeepSleepTimeTv;

    public ImageView mRouteMapView;

    public View contentView;

    public View topLayoutView;

    public View rootView;

    public EditText mReplyEdit;

    public Button mReplyButton;

    public Button mCommentButton;

    private Typeface mGothamTypeFace;

    private UserDataCentreInfo mUserInfo;

    /**
     * URL of the next page to load. It starts at the replies path and is replaced by each page's
     * getNextPager(). An empty value means no more pages, and pull refresh is then detached from
     * this fragment.
     */
    private String mNextPagerUrl = AppServerManager.WRIST_USER_DATA_CENTRE_REPLYS_PATH;

    /**
     * Reply chosen in onReplyClickListener. submitReplys reads it only when the edit hint is not
     * the owner hint.
     */
    private ReplyInfo mReplyUserInfo = null;

    /**
     * Minimum vertical move in pixels for the touch tracker. initViews replaces it with 90% of the
     * system's scaled touch slop, for example a slop of 24 gives (int) 21.6 = 21.
     */
    private int touchSlop = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance and applied in initViews to the six numeric text
        // views.
        mGothamTypeFace = Typeface.createFromAsset(getSherlockActivity().getAssets(),
                "font/gotham-book.ttf");
        mUserInfo = (UserDataCentreInfo) getArguments().getSerializable(USER_INFO);
        mFriends = new LinkedList<ReplyInfo>();
        // Placeholder row plus hideFirstItem(true) together mark the "no replies loaded" state
        // that isFirstItemHide() reports elsewhere.
        clearFriendsList();
        mAdapter = new FriendReplyListAdapter(getSherlockActivity(), mFriends);
        mAdapter.setOnReplyClickListener(this);
        mAdapter.hideFirstItem(true);
        mAdapter.setOwnerUid(mUserInfo.getUserId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Kept in a field because onGlobalLayout measures the visible window frame through it.
        rootView = inflater.inflate(R.layout.friend_reply_layout, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getSherlockActivity()).setActionBarTitle(new StringBuilder(String.valueOf(mUserInfo
                .getUserName())).append(" ").append(TimeUtils.dateFromatConvert(mUserInfo.getTime(),
                "MM'" + getResources().getString(R.string.month) + "'dd")).toString());
        // With no next page, all three pull labels read no-more-data and pulling has no listener.
        // Otherwise a refresh starts at once while no page is loaded yet, so the first page loads
        // through onRefresh.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener(null);
            mListView.getLoadingLayoutProxy().setPullLabel(
                    getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(
                    getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(
                    getResources().getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            // Refreshes only while the placeholder state holds, so a resume after data has loaded
            // does not reload the first page.
            if (mAdapter.isFirstItemHide()) {
                mListView.setRefreshing();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The reload tip appears only after an empty or failed first load, and tapping it starts a
        // refresh that ends in onRefresh.
        if (v.getId() == R.id.load_tip) {
            mListView.setRefreshing();
        } else if (v.getId() == R.id.friend_reply_comment) {
            mReplyEdit.setHint(new StringBuilder(getResources().getString(R.string.data_centre_reply))
                    .append("@").append(mUserInfo.getUserName()).toString());
            requestEditFocuse();
        } else if (v.getId() == R.id.friend_reply_button) {
            // Empty text is ignored, so no local row and no request are created.
            if (!StringUtils.isEmpty(mReplyEdit.getText().toString())) {
                submitReplys();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // No pages remain, so the indicator is closed at once instead of issuing a request.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
            return;
        }
        getReplys(mNextPagerUrl);
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
        // Any pull hides the reload tip, which getReplys shows again if the load comes back empty
        // or fails.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onReplyClickListener(ReplyInfo info) {
        // Stored before the hint changes. The non-owner hint that submitReplys detects is set only
        // here.
        mReplyUserInfo = info;
        mReplyEdit.setHint(new StringBuilder(getResources().getString(R.string.data_centre_reply))
                .append("@").append(info.getReplyUserName()).toString());
        requestEditFocuse();
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // Height hidden from the visible frame, for example root 1920 with frame top 72 and bottom
        // 1920 gives 72.
        int heightDifference = screenHeight - (r.bottom - r.top);

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height is subtracted when the platform dimension exists, so with the
        // keyboard hidden the example above gives 72 - 72 = 0. 100 pixels then separates that from
        // a keyboard that takes several hundred.
        if (resourceId > 0) {
            heightDifference -= getResources().getDimensionPixelSize(resourceId);
        }
        // Soft keyboard is hidden: reset the hint to reply to the owner
        if (heightDifference <= 100) {
            mReplyEdit.setHint(new StringBuilder(getResources().getString(R.string.data_centre_reply))
                    .append("@").append(mUserInfo.getUserName()).toString());
        }
    }

    private void initViews(View view) {
        mStepTv = (TextView) view.findViewById(R.id.data_centre_step);
        mMilTv = (TextView) view.findViewById(R.id.data_centre_mileage);
        mCalorieTv = (TextView) view.findViewById(R.id.data_centre_calorie);
        mSleepTimeTv = (TextView) view.findViewById(R.id.data_centre_sleeptime);
        mDeepSleepTimeTv = (TextView) view.findViewById(R.id.data_centre_deep_sleeptime);
        mLightSleepTimeTv = (TextView) view.findViewById(R.id.data_centre_light_sleeptime);
        mRouteMapView = (ImageView) view.findViewById(R.id.data_centre_route_map);
        mReplyTv = (TextView) view.findViewById(R.id.data_centre_reply);
        mCommentButton = (Button) view.findViewById(R.id.friend_reply_comment);
        mReplyButton = (Button) view.findViewById(R.id.friend_reply_button);
        mReplyEdit = (EditText) view.findViewById(R.id.friend_reply_edit);
        topLayoutView = view.findViewById(R.id.top_layout);
        contentView = view.findViewById(R.id.content_layout);
        mListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // The adapter goes on the inner ListView, and pull handling stays on the wrapper.
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.getRefreshableView().setDivider(
                getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
        mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(
                R.drawable.input_frame_line));
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        mListView.getRefreshableView().setOnScrollListener(onScrollListener);
        // While nothing is loaded, pulling from the start triggers the first load. After that,
        // pulling from the end loads the next page, which getReplys appends at the bottom.
        mListView.setMode(mAdapter.isFirstItemHide() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END);
        if (mAdapter.isFirstItemHide()) {
            // Dividers stay off while only the hidden placeholder row is in the list, and they are
            // turned back on when real rows arrive.
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }
        mReloadTipButton = (Button) view.findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);

        mStepTv.setTypeface(mGothamTypeFace);
        mMilTv.setTypeface(mGothamTypeFace);
        mCalorieTv.setTypeface(mGothamTypeFace);
        mSleepTimeTv.setTypeface(mGothamTypeFace);
        mDeepSleepTimeTv.setTypeface(mGothamTypeFace);
        mLightSleepTimeTv.setTypeface(mGothamTypeFace);

        // Numbers are turned into strings first, because setText with a bare int would be read as
        // a string resource id.
        mStepTv.setText(new StringBuilder().append(mUserInfo.getStep()).toString());
        mMilTv.setText(new StringBuilder().append(mUserInfo.getDistance()).toString());
        mCalorieTv.setText(new StringBuilder().append(mUserInfo.getCalorie()).toString());
        mSleepTimeTv.setText(parseSleepTime(mUserInfo.getSleepTime()));
        mDeepSleepTimeTv.setText(parseSleepTime(mUserInfo.getDeepSleepTime()));
        mLightSleepTimeTv.setText(parseSleepTime(mUserInfo.getLightSleepTime()));
        mReplyTv.setText(new StringBuilder(getResources().getString(R.string.data_centre_reply))
                .append("(").append(mUserInfo.getReplyCount()).append(")").toString());
        mReplyEdit.setHint(new StringBuilder(getResources().getString(R.string.data_centre_reply))
                .append("@").append(mUserInfo.getUserName()).toString());

        // With no route URL the image view is removed, and otherwise ImageLoader fills it
        // asynchronously.
        if (StringUtils.isEmpty(mUserInfo.getRouteImage())) {
            mRouteMapView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(mUserInfo.getRouteImage(), mRouteMapView);
        }

        mRouteMapView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the image pager at index 0 with the single route URL.
                imageBrower(0, new String[] {
                        mUserInfo.getRouteImage()
                });
            }
        });

        mCommentButton.setOnClickListener(this);
        mReplyButton.setOnClickListener(this);
        // Scaled to the device density through ViewConfiguration, so the threshold matches the
        // platform's own drag detection.
        touchSlop = (int) (ViewConfiguration.get(hostActivity).getScaledTouchSlop() * 0.9);
    }

    private void listeningKeyBoardshow() {
        mReplyEdit.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void requestEditFocuse() {
        // Focus is requested before showSoftInput, which acts on the focused view.
        mReplyEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mReplyEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mReplyEdit, 0);
    }

    private void hideEditFocuse() {
        InputMethodManager inputManager = (InputMethodManager) mReplyEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mReplyEdit.getWindowToken(), 0);
    }

    /**
     * Takes seconds and splits them into whole hours and remaining minutes, dropping leftover
     * seconds. For example 27000 gives 7 hours 30 minutes, and 7200 gives 2 hours 0 minutes, with
     * minutes shown even when zero. Under 60 seconds both parts are zero and the caloric_init
     * string is returned.
     */
    private String parseSleepTime(int time) {
        StringBuilder sleepTime = new StringBuilder();
        int hours = time / 60 / 60;
        int minutes = (time / 60) % 60;
        if (hours + minutes > 0) {

            if (hours > 0) {
                sleepTime.append(new StringBuilder().append(hours).append(
                        getResources().getString(R.string.friend_info_unit_shi)).toString());
            }
            sleepTime
                    .append(new StringBuilder().append(minutes)
                            .append(getResources().getString(R.string.friend_info_unit_fen))
                            .toString());
        } else
            sleepTime.append(getResources().getString(R.string.caloric_init));
        return sleepTime.toString();
    }

    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(getSherlockActivity(), ImagePagerActivity.class);
        // The pager receives the URL array and the start index under these two extra keys.
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        getSherlockActivity().startActivity(intent);
    }

    private void submitReplys() {
        AppServerManager serverManager = AppServerManager
                .getInstance((AppApplication) getSherlockActivity().getApplication());
        // Without a login nothing is built or sent, and only a toast is shown. The input is still
        // cleared at the end in both branches.
        if (serverManager.isLogining()) {
            // The hint equals the owner's reply hint unless a reply to another user was selected
            boolean fromOwner = mReplyEdit.getHint().toString().equals(getResources().getString(
                    R.string.data_centre_reply) + "@" + mUserInfo.getUserName());
            ReplyInfo reply = new ReplyInfo();
            // In the non-owner case the target data-centre id, uid and name all come from the
            // chosen reply. The current user is always the replier, via the server user id and the
            // stored name and head icon.
            reply.setDataCentreId(fromOwner ? mUserInfo.getId() : mReplyUserInfo.getDataCentreId());
            reply.setUid(fromOwner ? mUserInfo.getUserId() : mReplyUserInfo.getReplyUid());
            reply.setUserName(fromOwner ? mUserInfo.getUserName() : mReplyUserInfo
                    .getReplyUserName());
            reply.setReplyUid(serverManager.getUserId());
            reply.setReplyUserName(AppConfig.getInstance(hostActivity).getConfig("user.name"));
            reply.setReplyUserHeadIcon(AppConfig.getInstance(hostActivity).getConfig(
                    "user.headicon"));
            reply.setTime(TimeUtils.getCurrentTime());
            reply.setMessage(mReplyEdit.getText().toString());
            // Same placeholder-to-loaded switch as in getReplys. It clears the placeholder so the
            // local reply becomes the first real row, and it switches pulling to the end.
            if (mAdapter.isFirstItemHide()) {
                mAdapter.hideFirstItem(false);
                mListView.getRefreshableView().setHeaderDividersEnabled(true);
                mListView.getRefreshableView().setFooterDividersEnabled(true);
                mListView.setMode(Mode.PULL_FROM_END);
                mFriends.clear();

                if (mReloadTipButton.getVisibility() != View.GONE) {
                    mReloadTipButton.setVisibility(View.GONE);
                }
            }
            // The row is added and shown before the request is sent, so it appears whatever the
            // server later returns.
            mFriends.add(reply);
            mAdapter.notifyDataSetChanged();
            serverManager.submitReplys(null, reply.getReplyUid(), reply.getDataCentreId(),
                    reply.getUid(), reply.getMessage());
            // Analytics event keyed by the replier's name and the target's name.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("reply", reply.getReplyUserName());
            map.put("by reply", reply.getUserName());
            MobclickAgent.onEvent(hostActivity, "data_centre_reply", map);
        } else {
            Toast.makeText(hostActivity, R.string.pl_login_first, Toast.LENGTH_SHORT).show();
        }
        mReplyEdit.setText("");
    }

    private void getReplys(String url) {
        AppServerManager serverManager = AppServerManager
                .getInstance((AppApplication) getSherlockActivity().getApplication());
        // Asynchronous fetch of one page at the given URL for this data-centre record, and the
        // results arrive in the callback below.
        serverManager.getReplyInfos(new PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {

                // The answer can arrive after the fragment has left its activity, and then it is
                // dropped without touching the views.
                if (getSherlockActivity() != null) {
                    ReplyInfoList list = (ReplyInfoList) datas;
                    // The refresh indicator is closed before the page is processed, so every
                    // success path ends the refresh.
                    mListView.onRefreshComplete();
                    if (list.getDatas() != null && !list.getDatas().isEmpty()) {

                        // First non-empty page: this drops the placeholder and switches to bottom
                        // paging before the rows are appended.
                        if (mAdapter.isFirstItemHide()) {
                            mAdapter.hideFirstItem(false);
                            mListView.getRefreshableView().setHeaderDividersEnabled(true);
                            mListView.getRefreshableView().setFooterDividersEnabled(true);
                            mListView.setMode(Mode.PULL_FROM_END);
                            mFriends.clear();
                        }

                        for (ReplyInfo info : list.getDatas()) {
                            mFriends.add(info);
                        }

                        // The next page comes from the server. When it is empty, the labels below
                        // are set to no-more-data and the listener is removed, so later pulls no
                        // longer reach onRefresh.
                        mNextPagerUrl = list.getNextPager();

                        mAdapter.notifyDataSetChanged();
                        if (StringUtils.isEmpty(mNextPagerUrl)) {
                            mListView.getLoadingLayoutProxy().setPullLabel(
                                    getResources().getString(R.string.refresh_no_more_datas));
                            mListView.getLoadingLayoutProxy().setRefreshingLabel(
                                    getResources().getString(R.string.refresh_no_more_datas));
                            mListView.getLoadingLayoutProxy().setReleaseLabel(
                                    getResources().getString(R.string.refresh_no_more_datas));
                            mListView.setOnRefreshListener(null);
                        }
                    } else {
                        // An empty page shows the reload tip only in the placeholder state. Once
                        // rows exist, an empty page changes nothing and mNextPagerUrl keeps its
                        // value, so the next pull requests the same URL again.
                        if (mAdapter.isFirstItemHide()) {
                            mReloadTipButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void PostDataError(Object result) {
                mListView.onRefreshComplete();
                // Failure shows the reload tip only while nothing has loaded, and loaded rows stay
                // as they are.
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        }, url, mUserInfo.getId());
    }

    /**
     * Leaves one empty ReplyInfo, which the adapter keeps out of view while hideFirstItem is true.
     */
    private void clearFriendsList() {
        mFriends.clear();
        ReplyInfo test = new ReplyInfo();
        mFriends.add(test);
    }

    OnTouchListener onTouchListener = new OnTouchListener() {

        float lastY = 0;

        float currentY = 0;

        int lastDirection = 0;

        int currentDirection = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY();
                    currentY = event.getY();
                    lastDirection = 0;
                    currentDirection = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (((ListView) mListView.getRefreshableView()).getFirstVisiblePosition() > 0) {
                        float tmpCurrentY = event.getY();
                        if (Math.abs(tmpCurrentY - lastY) > touchSlop) {
                            currentY = event.getY();
                            currentDirection = (int) (currentY - lastY);
                            if (lastDirection != currentDirection) {
                                if (currentDirection < 0) {
                                    animateHide();
                                } else {
                                    ((ListView) mListView.getRefreshableView())
                                            .getFirstVisiblePosition();
                                }
                            }
                            lastY = currentY;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastDirection = 0;
                    currentDirection = 0;
                    break;

            }
            return false;
        }
    };

    /**
     * Attached to the inner ListView in initViews. It restores the top layout whenever the first
     * row is visible, and hides it when the list flings forward past the first row.
     */
    OnScrollListener onScrollListener = new OnScrollListener() {

        int lastPosition = 0;

        int state = SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Remembers the scroll state so onScroll can tell a fling from a slow drag.
            state = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (firstVisibleItem == 0) {
                // Called on every scroll callback at the top, and animateBack ignores repeats
                // while its own set is running.
                animateBack();
            }

            if (firstVisibleItem > 0) {
                // Hides only on a forward move during a fling, comparing against the previous
                // callback's first visible row.
                if (firstVisibleItem > lastPosition && state == SCROLL_STATE_FLING) {
                    animateHide();
                }
                if (firstVisibleItem < lastPosition) {
                    ;

                }
            }
            // Updated on every callback, so direction is judged between consecutive callbacks.
            lastPosition = firstVisibleItem;
        }
    };

    /**
     * One set per direction. Each animate method cancels the other's running set so the two never
     * drive translationY at once.
     */
    AnimatorSet backAnimatorSet;

    AnimatorSet hideAnimatorSet;

    private void animateBack() {
        // Cancelling an animator also delivers onAnimationEnd, so the hide set's listener sets
        // GONE here. The VISIBLE below runs after that and keeps the layout shown.
        if (hideAnimatorSet != null && hideAnimatorSet.isRunning())
            hideAnimatorSet.cancel();

        // A running back set is left alone, and a new one starts from the current translationY, so
        // an interrupted hide reverses from where it stopped.
        if (backAnimatorSet == null || !backAnimatorSet.isRunning()) {
            backAnimatorSet = new AnimatorSet();
            ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(topLayoutView, "translationY",
                    topLayoutView.getTranslationY(), 0);
            topLayoutView.setVisibility(View.VISIBLE);
            ArrayList<Animator> animators = new ArrayList<Animator>();
            animators.add(headerAnimator);
            backAnimatorSet.setDuration(300);
            backAnimatorSet.playTogether(animators);
            backAnimatorSet.start();
        }
    }

    private void animateHide() {
        if (backAnimatorSet != null && backAnimatorSet.isRunning())
            backAnimatorSet.cancel();
        if (hideAnimatorSet == null || !hideAnimatorSet.isRunning()) {
            hideAnimatorSet = new AnimatorSet();
            ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(topLayoutView, "translationY",
                    topLayoutView.getTranslationY(), -topLayoutView.getHeight());
            ArrayList<Animator> animators = new ArrayList<Animator>();
            animators.add(headerAnimator);
            hideAnimatorSet.setDuration(200);
            hideAnimatorSet.playTogether(animators);
            hideAnimatorSet.start();
            // Registered right after start(). When the slide ends, the layout becomes GONE, and
            // animateBack makes it VISIBLE again before sliding it back.
            hideAnimatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    topLayoutView.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        }
    }

}
