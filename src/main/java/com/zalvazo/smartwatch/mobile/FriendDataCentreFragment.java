/*
 * Shows a data-centre screen for either the signed-in user or a friend. The screen has a header
 * with step, calorie and distance totals for a chosen period, and a pull-to-refresh list of
 * data-centre entries loaded page by page. The launch mode read from the arguments decides whose
 * uid is queried, how the action bar, sliding menu and back key behave, and what onDestroy
 * restores. onClosed starts the first list load and a stats request, and in friend mode onResume
 * calls it. onRefresh follows mNextPagerUrl until a page returns an empty next-pager value, then
 * pulling is disabled. Scroll callbacks slide the header out of view and back.
 */
package com.zalvazo.smartwatch.mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwatch.mobile.adapter.DataCentreAdapter;
import com.zalvazo.smartwatch.mobile.common.CustomFragmentOnKeyDown;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.DataCentreList;
import com.zalvazo.smartwatch.mobile.data.mode.DataStats;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserDataCentreInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One instance serves as its own pull, refresh, item-click, click, key and radio-group listener,
 * so initView and onCreate register it directly with the views and the host activity.
 */
public class FriendDataCentreFragment extends OriginalFragment
		implements
		PullToRefreshBase.OnPullEventListener<ListView>,
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>,
		CustomFragmentOnKeyDown, RadioGroup.OnCheckedChangeListener {
	private View view;
	/**
	 * Minimum vertical movement, in pixels, that onTouchListener needs before it judges a
	 * direction; a move of 10 or less is ignored.
	 */
	private int touchSlop = 10;
	private ProgressBar caloric_num_pro, step_num_pro, distance_num_pro;
	private TextView friend_data_error_tv;

	/** 以下启动模式 */
	/** 单纯作为一个Fragment并没有启动使用 */
	public final static int START_FROM_NAVIGATION = 1;
	/** 好友列表等跳转 */
	public final static int START_FROM_OTHER = 2;
	/** Fragment启动模式 */
	public final static String START_MODE = "start_mode";
	/** Fragment中使用的FriendInfo */
	public static final String ARGUMENTS_FRIEND_INFO = "friend_info";
	/** 当前启动模式 */
	private int mLaunchMode;
	/**
	 * Set only in START_FROM_OTHER mode, and read only when the mode is not START_FROM_NAVIGATION,
	 * for the action-bar title and the queried uid.
	 */
	private FriendInfo mInfo;
	private static final int MENU_TREND = 2;

	/**
	 * Shared with mAdapter, which is given this same list in onCreate, so every change here must
	 * be followed by notifyDataSetChanged to show on screen.
	 */
	private LinkedList<UserDataCentreInfo> mDataCentres;
	private PullToRefreshListView mListView;
	private DataCentreAdapter mAdapter;
	private Button mReloadTipButton;
	/**
	 * Starts at the first-page path; onClosed compares against it to tell whether anything has
	 * loaded yet. Each page replaces it with that page's next-pager value, and an empty value
	 * means no further pages.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_USER_DATA_CENTRE_PATH;
	/**
	 * Passed to getUserDatasStats; true only for the first stats request after the fragment is
	 * created, and setStepIndex sets it false afterwards.
	 */
	private boolean isRefresh = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch mode must be present in the arguments bundle; everything mode-dependent below
		// reads mLaunchMode.
		mLaunchMode = getArguments().getInt(START_MODE);
		// SlidingMenu的模式
		if (mLaunchMode == START_FROM_OTHER) {
			// Friend mode registers for key events so onKeyDown sees back presses and locks the
			// sliding menu; onDestroy undoes both.
			hostActivity.setCustomFragmentListener(this);
			hostActivity.getSupportActionBar().setLogo(R.drawable.ic_back);
			SlidingMenu sm = hostActivity.getSlidingMenu();
			sm.setSlidingEnabled(false);
			mInfo = (FriendInfo) getArguments().getSerializable(
					ARGUMENTS_FRIEND_INFO);
		} else {
			hostActivity.getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_MARGIN);
		}
		setHasOptionsMenu(true);
		mDataCentres = new LinkedList<UserDataCentreInfo>();
		// Seeds the list with one empty placeholder entry, which the adapter hides; while the
		// first item is hidden, the load callbacks treat it as "no real page loaded yet".
		clearFriendsList();
		mAdapter = new DataCentreAdapter(getSherlockActivity(), mDataCentres);
		mAdapter.hideFirstItem(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loaded before initView because initView applies it to the three number views.
		mTf = Typeface.createFromAsset(hostActivity.getAssets(),
				"font/gotham-book.ttf");
		view = inflater.inflate(R.layout.friend_data_centre_layout, null);
		initView();
		return view;
	}

	private LinearLayout topLayoutView, top_index_liner;
	private TextView step_num_tv, caloric_num_tv, distance_num_tv;
	private Typeface mTf;

	private void initView() {
		step_num_tv = (TextView) view
				.findViewById(R.id.friend_data_step_num_tv);
		caloric_num_tv = (TextView) view
				.findViewById(R.id.friend_data_caloric_num_tv);
		distance_num_tv = (TextView) view
				.findViewById(R.id.friend_data_distance_num_tv);
		step_num_tv.setTypeface(mTf);
		caloric_num_tv.setTypeface(mTf);
		distance_num_tv.setTypeface(mTf);
		topLayoutView = (LinearLayout) view.findViewById(R.id.friend_top_linear);
		friend_data_error_tv = (TextView) view.findViewById(R.id.friend_data_error_tv);
		caloric_num_pro = (ProgressBar) view.findViewById(R.id.friend_data_caloric_num_pro);
		step_num_pro = (ProgressBar) view.findViewById(R.id.friend_data_step_num_pro);
		distance_num_pro = (ProgressBar) view.findViewById(R.id.friend_data_distance_num_pro);
		top_index_liner = (LinearLayout) view.findViewById(R.id.friend_data_top_index_liner);
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.friend_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mAdapter.setListView(mListView.getRefreshableView());
		mListView.getRefreshableView().setDivider(null);
		mListView.setDividerDrawable(null);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pulling starts from the top for the first page; after the first non-empty page the mode
		// switches to PULL_FROM_END, so later pages are requested by pulling at the bottom.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.getRefreshableView().setOnScrollListener(onScrollListener);

		mReloadTipButton = (Button) view.findViewById(R.id.load_tip);
		mReloadTipButton.setOnClickListener(this);
		if (mLaunchMode == START_FROM_NAVIGATION) {
			hostActivity.setActionBarTitle(R.string.data_centre);
			hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
		} else {
			hostActivity.setActionBarTitle(mInfo.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 不能再刷新的时候，禁止刷新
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
		}

		if (mLaunchMode == START_FROM_NAVIGATION) {
			hostActivity.setBottomPanelVisibility(View.GONE);
		} else {
			// onClosed reloads page one only while mNextPagerUrl still holds the first-page path,
			// but it re-requests the stats on every resume.
			onClosed();
		}

		MobclickAgent.onPageStart(getString(R.string.navigate_data_core));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.navigate_data_core));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the bottom panel and full-screen sliding in navigation mode, or re-enables
		// sliding and drops the key listener otherwise, undoing onCreate and onResume.
		if (mLaunchMode == START_FROM_NAVIGATION) {
			hostActivity.setBottomPanelVisibility(View.VISIBLE);
			hostActivity.getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			SlidingMenu sm = hostActivity.getSlidingMenu();
			sm.setSlidingEnabled(true);
			hostActivity.setCustomFragmentListener(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The trend item is added only when opened from navigation; a friend's screen has no trend
		// menu.
		if (mLaunchMode == START_FROM_NAVIGATION) {
			menu.add(0, MENU_TREND, 0, "trend").setIcon(R.drawable.ic_tread)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// The home button toggles the sliding menu from navigation and pops this fragment off
			// the back stack in friend mode.
			if (mLaunchMode == START_FROM_NAVIGATION) {
				hostActivity.toggle();
			} else {
				hostActivity.getSupportFragmentManager().popBackStack();
			}
			break;
		}
		case MENU_TREND:
			hostActivity.switchHomeAsUpFragment(new TrendFragment(), true,
					"TrendFragment");
			break;
		default:
			break;
		}
		// Always returns the superclass result, even when a case above has handled the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			PullToRefreshBase.State state,
			PullToRefreshBase.Mode direction) {

		// Any pull gesture hides the reload tip, so it does not stay visible while a new load
		// runs.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no next page left, finish the refresh indicator at once instead of calling the
		// server.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			getUserDataCentre(mNextPagerUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In friend mode the first back press (repeat count 0) is consumed by returning true;
		// every other key, repeat, or navigation-mode press returns false.
		if (mLaunchMode == START_FROM_OTHER && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * 分页获取数据中心列表.
	 */
	private void getUserDataCentre(String url) {

		// Fetches one page from url for the user's own id in navigation mode, or for the friend's
		// uid otherwise, then merges it into mDataCentres in the callback.
		final AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());
		serverManager.getUserDataCentre(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {

				final DataCentreList list = (DataCentreList) datas;
				mListView.onRefreshComplete();
				// A non-empty page is appended. If it is the first page, the placeholder is
				// cleared first: for example, [placeholder] plus 5 entries gives 5 rows, and a
				// following page of 5 gives 10.
				if (list.getDatas() != null && !list.getDatas().isEmpty()) {
					if (mAdapter.isFirstItemHide()) {
						mAdapter.hideFirstItem(false);
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mDataCentres.clear();
					}

					for (UserDataCentreInfo info : list.getDatas()) {
						mDataCentres.add(info);
					}
					mNextPagerUrl = list.getNextPager();
					mAdapter.notifyDataSetChanged();
					// Returns before getResources because the fragment may no longer be attached
					// when the callback arrives, and getResources needs an attached fragment.
					if (getSherlockActivity() == null) {
						return;
					}

					if (StringUtils.isEmpty(mNextPagerUrl)) {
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
						// Last page reached: the labels switch to "no more data" and the refresh
						// listener is removed, matching what onResume does in the same state.
						mListView.setOnRefreshListener(null);
					}
				} else {
					// An empty page shows the reload tip only if nothing real has loaded yet;
					// later empty pages leave the list as it is.
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void PostDataError(Object result) {
				mListView.onRefreshComplete();
				// On a failed load, the refresh indicator always stops, and the reload tip appears
				// only before the first page.
				if (mAdapter.isFirstItemHide()) {
					mReloadTipButton.setVisibility(View.VISIBLE);
				}
			}
		}, url, mLaunchMode == START_FROM_NAVIGATION ? serverManager
				.getUserId() : mInfo.getUid());
	}

	/**
	 * Leaves exactly one default UserDataCentreInfo in the list, the placeholder that the adapter
	 * hides.
	 */
	private void clearFriendsList() {
		mDataCentres.clear();
		UserDataCentreInfo test = new UserDataCentreInfo();
		mDataCentres.add(test);
	}

	@Override
	public void onClosed() {
		super.onClosed();
		if (AppServerManager.WRIST_USER_DATA_CENTRE_PATH.equals(mNextPagerUrl)) {
			mListView.setRefreshing();
		}
		hostActivity.notifyPushNotification(false, "ReplyDataCenter");
		// If no period is checked, today's stats ("SingleDay") are requested directly; otherwise
		// the checked button's handler is replayed, which also shows the progress bars.
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.friend_radioGroup);
		if (radioGroup.getCheckedRadioButtonId() == View.NO_ID) {
			setStepIndex("SingleDay");
		} else {
			onCheckedChanged(radioGroup, radioGroup.getCheckedRadioButtonId());
		}
	}

	AnimatorSet hideAnimatorSet;
	AnimatorSet backAnimatorSet;

	/**
	 * Tracks the finger's vertical movement and only judges a direction once the list has scrolled
	 * past its first item. For example, lastY 300 and a move to 285 gives a delta of -15 (beyond
	 * 10), so the header hides and lastY becomes 285; a further move to 280 (delta 5) is ignored.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		float lastY = 0f;

		float currentY = 0f;

		int lastDirection = 0;

		int currentDirection = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				currentY = event.getY();
				currentDirection = 0;
				lastDirection = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				currentDirection = 0;
				lastDirection = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mListView.getRefreshableView().getFirstVisiblePosition() > 0) {
					float tmpCurrentY = event.getY();
					// 移动距离超过touchSlop才判断方向
					if (Math.abs(tmpCurrentY - lastY) > touchSlop) {
						currentY = tmpCurrentY;
						currentDirection = (int) (currentY - lastY);
						// lastDirection is only ever reset to 0, so this test passes for any
						// non-zero movement past the slop.
						if (lastDirection != currentDirection) {
							// 手指上滑时隐藏顶部栏
							if (currentDirection < 0) {
								animateHide();
							} else {
								mListView.getRefreshableView().getFirstVisiblePosition();
							}
						}
						lastY = currentY;
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		int lastPosition = 0;

		int state = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			state = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Seeing the top item always brings the header back.
			if (firstVisibleItem == 0) {
				animateBack();
			}
			if (firstVisibleItem > 0) {

				// 如果序号增大为下滑，则隐藏
				if (firstVisibleItem > lastPosition && state == 2) {
					animateHide();

				}

				// 如果序号变小为上滑
				if (firstVisibleItem < lastPosition) {

				}
			}

			// Remembered so the next callback can compare indexes and tell which way the list
			// moved.
			lastPosition = firstVisibleItem;

		}

	};

	private void animateBack() {
		// Cancelling the hide animation runs its onAnimationEnd, which sets the header GONE, so
		// the VISIBLE call below must come after this cancel.
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			hideAnimatorSet.cancel();
		}
		// A running back animation is left alone; otherwise a new 300 ms animation slides from the
		// current translation to 0.
		if (backAnimatorSet == null || !backAnimatorSet.isRunning()) {
			backAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator
					.ofFloat(topLayoutView, "translationY", topLayoutView
							.getTranslationY(), 0);
			topLayoutView.setVisibility(View.VISIBLE);
			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			backAnimatorSet.setDuration(300);
			backAnimatorSet.playTogether(animators);
			backAnimatorSet.start();
		}
	}

	/**
	 * Mirror of animateBack. It cancels any return animation and, unless a hide is already
	 * running, slides the header in 200 ms from its current offset to minus its height; for
	 * example, a 120 px header at 0 moves to -120.
	 */
	private void animateHide() {
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			backAnimatorSet.cancel();
		}
		if (hideAnimatorSet == null || !hideAnimatorSet.isRunning()) {
			hideAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(topLayoutView,
					"translationY",
					topLayoutView.getTranslationY(),
					-topLayoutView.getHeight());

			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			hideAnimatorSet.setDuration(200);
			hideAnimatorSet.playTogether(animators);
			hideAnimatorSet.start();
			hideAnimatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {

					// Once fully slid out, the header is set GONE so it stops taking up layout
					// space.
					topLayoutView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});

		}
	}

	/**
	 * Swaps the three progress bars for the number views and shows the stats values as plain
	 * decimal strings.
	 */
	private void setIndex(DataStats data) {
		caloric_num_pro.setVisibility(View.GONE);
		step_num_pro.setVisibility(View.GONE);
		distance_num_pro.setVisibility(View.GONE);
		distance_num_tv.setVisibility(View.VISIBLE);
		caloric_num_tv.setVisibility(View.VISIBLE);
		step_num_tv.setVisibility(View.VISIBLE);
		distance_num_tv.setText(data.getDistance() + "");
		caloric_num_tv.setText(data.getCalorie() + "");
		step_num_tv.setText(data.getStep() + "");
	}

	/**
	 * Requests totals for the period type ("SingleDay", "ThisWeek", "ThisMonth" or "ALL") for the
	 * same uid choice as the list. The isRefresh flag sent here is cleared right after the first
	 * request.
	 */
	private void setStepIndex(String type) {

		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());
		serverManager.getUserDatasStats(mLaunchMode == START_FROM_NAVIGATION ? serverManager
				.getUserId() : mInfo.getUid(), type, isRefresh,
				new AppServerManager.PostDataCallback() {

					@Override
					public void PostDataSucc(Object datas) {

						// A null success result leaves the header as it is, with progress bars
						// still showing if ViewVisibility ran before.
						if (datas != null) {
							if (top_index_liner.getVisibility() == View.GONE) {
								top_index_liner.setVisibility(View.VISIBLE);
							}
							if (top_index_liner.getVisibility() == View.VISIBLE) {
								friend_data_error_tv.setVisibility(View.GONE);
							}
							setIndex((DataStats) datas);
						}
					}

					@Override
					public void PostDataError(Object result) {
						// A failed stats request hides the whole numbers row and shows the error
						// text instead.
						top_index_liner.setVisibility(View.GONE);
						friend_data_error_tv.setVisibility(View.VISIBLE);
					}
				});
		isRefresh = false;
	}

	/**
	 * Loading state for the numbers: the progress bars are shown and the values hidden until
	 * setIndex reverses this.
	 */
	private void ViewVisibility() {
		caloric_num_pro.setVisibility(View.VISIBLE);
		step_num_pro.setVisibility(View.VISIBLE);
		distance_num_pro.setVisibility(View.VISIBLE);
		distance_num_tv.setVisibility(View.GONE);
		caloric_num_tv.setVisibility(View.GONE);
		step_num_tv.setVisibility(View.GONE);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each period button puts the numbers into the loading state and requests that period's
		// type string; unknown ids do nothing.
		switch (checkedId) {
		case R.id.friend_today_max:
			ViewVisibility();
			setStepIndex("SingleDay");
			break;
		case R.id.friend_this_week_max:
			ViewVisibility();
			setStepIndex("ThisWeek");
			break;
		case R.id.friend_this_month_max:
			ViewVisibility();
			setStepIndex("ThisMonth");
			break;
		case R.id.friend_history_max:
			ViewVisibility();
			setStepIndex("ALL");
			break;

		default:
			break;
		}

	}
}
