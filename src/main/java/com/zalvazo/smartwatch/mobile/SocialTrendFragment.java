/*
 * Shows one social group's header, its top-ranked members and a paged list of its messages, with
 * the group passed in through the fragment arguments under SOCIAL_INFO. onResume fills the header,
 * requests the member ranking and, while a next-page path remains, triggers the pull-to-refresh
 * list whose onRefresh loads each page through getReplys. mFriends starts with a single
 * placeholder entry, and the adapter's hidden-first-item flag marks that no page has arrived; the
 * first non-empty page clears both, and later pages are appended. Scrolling slides the header off
 * screen on downward flings and back when the top is reached, and clicks on the header icon,
 * member strip or messages open other fragments.
 */
package com.zalvazo.smartwatch.mobile;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.smartwatch.mobile.adapter.SocialMessageListAdapter;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfoList;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager.PostDataCallback;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.ArrayList;
import java.util.LinkedList;

public class SocialTrendFragment extends CustomFragment implements
		OnPullEventListener<ListView>, OnItemClickListener,
		OnClickListener, OnRefreshListener<ListView> {

	public View rootView;
	private RoundedImageView mIcon;
	private TextView mSocialName;
	private TextView mSocialDes;
	private TextView mSocialTime;
	private TextView mSocialMembers;
	private RoundedImageView mUserIcon1;
	private RoundedImageView mUserIcon2;
	private RoundedImageView mUserIcon3;
	private RoundedImageView mUserIcon4;
	private TextView mUserName1;
	private TextView mUserName2;
	private TextView mUserName3;
	private TextView mUserName4;

	private View mSocialMemberLayout;

	private Button mReloadTipButton;

	private Typeface mGothamTypeFace;

	private PullToRefreshListView mListView;
	private SocialMessageListAdapter mAdapter;

	private SocialInfo mInfo;
	/**
	 * Path of the next message page to request. It starts at the first-page path and is replaced
	 * by each page's next-pager value, so an empty value means nothing is left to load and pulling
	 * is switched off.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_SOCIAL_GET_MESSAGES_PATH;

	public static final String SOCIAL_INFO = "social_info";
	/**
	 * Rows given to the adapter. Before the first page it holds only the placeholder added by
	 * clearFriendsList; afterwards it holds only received replies, in arrival order.
	 */
	private LinkedList<ReplyInfo> mFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must carry a SocialInfo under SOCIAL_INFO, because every later method
		// reads mInfo without a null check.
		mInfo = (SocialInfo) getArguments().get(SOCIAL_INFO);

		mGothamTypeFace = Typeface.createFromAsset(getSherlockActivity()
				.getAssets(), "font/gotham-book.ttf");

		// The placeholder row plus hideFirstItem(true) keeps the list from showing a real row
		// until data arrives. isFirstItemHide then doubles as the nothing-loaded-yet test in
		// onResume, initViews and getReplys.
		mFriends = new LinkedList<ReplyInfo>();
		clearFriendsList();
		mAdapter = new SocialMessageListAdapter(getSherlockActivity(), mFriends);
		mAdapter.hideFirstItem(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.social_trend_layout, null);

		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_refresh_list);

		mReloadTipButton = (Button) rootView.findViewById(R.id.load_tip);

		mIcon = (RoundedImageView) rootView.findViewById(R.id.social_icon);
		mSocialName = (TextView) rootView.findViewById(R.id.social_name);
		mSocialDes = (TextView) rootView.findViewById(R.id.social_des);
		mSocialTime = (TextView) rootView.findViewById(R.id.social_time);
		mSocialMembers = (TextView) rootView.findViewById(R.id.social_member);
		mUserIcon1 = (RoundedImageView) rootView
				.findViewById(R.id.social_user1_icon);
		mUserIcon2 = (RoundedImageView) rootView
				.findViewById(R.id.social_user2_icon);
		mUserIcon3 = (RoundedImageView) rootView
				.findViewById(R.id.social_user3_icon);
		mUserIcon4 = (RoundedImageView) rootView
				.findViewById(R.id.social_user4_icon);
		mUserName1 = (TextView) rootView.findViewById(R.id.soical_user1_name);
		mUserName2 = (TextView) rootView.findViewById(R.id.soical_user2_name);
		mUserName3 = (TextView) rootView.findViewById(R.id.soical_user3_name);
		mUserName4 = (TextView) rootView.findViewById(R.id.soical_user4_name);
		
		mSocialMemberLayout = rootView.findViewById(R.id.socials_member_layout);
		
		// topContentView is the header block that the scroll listener slides out of view and back.
		topContentView = rootView.findViewById(R.id.top_content_layout);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// initViews runs on every resume, so it must stay repeatable; it sets the adapter and
		// listeners through setters, which replace rather than add.
		initViews();

		// The member ranking is requested again on each resume. showMembers resets the name
		// colours first, so repeated loads keep no stale highlight.
		getSocialMembers();

		// With no next page, pulling is disabled and every label reads no-more-data; otherwise
		// setRefreshing triggers onRefresh, which loads the first page while none is loaded yet.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>)null);
			mListView.getLoadingLayoutProxy().setPullLabel(
					getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(
					getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(
					getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>)this);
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
		// The reload tip only appears while nothing has loaded, so tapping it retries the first
		// page through onRefresh.
		if (v.getId() == R.id.load_tip) {
			mListView.setRefreshing();
		} else if (v.getId() == R.id.socials_member_layout) {
			SocialMemberRankFragment fragment = new SocialMemberRankFragment();
			Bundle bundler = new Bundle();
			bundler.putSerializable(SOCIAL_INFO,
					mInfo);
			fragment.setArguments(bundler);
			hostActivity.switchHomeAsUpFragment(
					fragment, true, "SocialMemberRankFragment");
		} else if (v.getId() == R.id.social_icon) {
			SocialDetailFragment fragment = new SocialDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("social_info",
					mInfo);
			// start_mode 1 is added only when the signed-in user's id equals the group's creator
			// id; otherwise the bundle carries just the group.
			if(AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication()).getUserId().equals(mInfo.getCreateUid()))
				bundle.putInt("start_mode", 1);
			fragment.setArguments(bundle);
			hostActivity.switchHomeAsUpFragment(
					fragment, true, "SocialDetailFragment");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty path means no page remains, so the refresh indicator is closed instead of
		// sending a request, and the list does not stay in its loading state.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else
			getReplys(mNextPagerUrl);
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			State state, Mode direction) {
		// Any pull hides the reload tip; getReplys shows it again if the retry also yields
		// nothing.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SocialMessageReplyFragment fragment = new SocialMessageReplyFragment();
		Bundle bundle = new Bundle();
		// The position is reduced by one before indexing mFriends, so a click reported at position
		// 1 opens mFriends.get(0).
		bundle.putSerializable("user_info",
				mFriends.get(position - 1));
		fragment.setArguments(bundle);
		hostActivity.switchHomeAsUpFragment(
				fragment, true, "SocialMessageReplyFragment");
	}

	/**
	 * Binds mInfo to the header widgets and wires the list. The member icons are made
	 * non-touchable, and only the group icon, member strip and reload tip get this fragment as
	 * their click handler.
	 */
	private void initViews() {

		mSocialName.setText(mInfo.getName());
		mSocialDes.setText(mInfo.getDescription());
		mSocialTime.setText(getResources().getString(
				R.string.socials_detail_create_time)
				+ mInfo.getCreateTime());
		mSocialMembers.setText(mInfo.getMembers()
				+ getResources().getString(R.string.socials_member_unit));

		ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(
				mInfo.getIcon(), mIcon, 128, 128);

		mUserIcon1.setTouchable(false);
		mUserIcon2.setTouchable(false);
		mUserIcon3.setTouchable(false);
		mUserIcon4.setTouchable(false);

		mUserName1.setTypeface(mGothamTypeFace);
		mUserName2.setTypeface(mGothamTypeFace);
		mUserName3.setTypeface(mGothamTypeFace);
		mUserName4.setTypeface(mGothamTypeFace);

		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pulling only from the end makes the gesture a request for the next page at the bottom of
		// the list.
		mListView.setMode(Mode.PULL_FROM_END);
		mListView.getRefreshableView().setOnScrollListener(onScrollListener);
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}

		mReloadTipButton.setOnClickListener(this);
		mSocialMemberLayout.setOnClickListener(this);
		mIcon.setOnClickListener(this);
		
		hostActivity.setActionBarTitle(mInfo.getName());
	}

	/**
	 * Requests one page of group messages from url. The callbacks run later, so each first checks
	 * getSherlockActivity and skips all view work once the fragment has no activity.
	 */
	private void getReplys(String url) {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());
		serverManager.getSocialMessages(new PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				if (getSherlockActivity() != null) {
					ReplyInfoList list = (ReplyInfoList) datas;
					// The refresh indicator is closed on every success, before the empty-page
					// check can return.
					mListView.onRefreshComplete();
					// An empty page while nothing is loaded shows the reload tip. An empty later
					// page leaves the list and mNextPagerUrl unchanged, so the next pull asks for
					// the same path.
					if (list.getDatas() == null || list.getDatas().isEmpty()) {
						if (mAdapter.isFirstItemHide()) {
							mReloadTipButton.setVisibility(View.VISIBLE);
						}
						return;
					}

					// On the first non-empty page, revealing the first item and clearing mFriends
					// drops the placeholder, so only real replies remain.
					if (mAdapter.isFirstItemHide()) {
						mAdapter.hideFirstItem(false);
						((ListView) mListView.getRefreshableView())
								.setHeaderDividersEnabled(false);
						((ListView) mListView.getRefreshableView())
								.setFooterDividersEnabled(false);
						mListView.setMode(Mode.PULL_FROM_END);
						mFriends.clear();
					}

					for (ReplyInfo info : list.getDatas()) {
						mFriends.add(info);
					}

					// Example: a page with three replies and a next-pager value appends three rows
					// and stores that value for the next onRefresh. An empty value instead
					// triggers the block below.
					mNextPagerUrl = list.getNextPager();
					mAdapter.notifyDataSetChanged();

					if (StringUtils.isEmpty(mNextPagerUrl)) {
						mListView.getLoadingLayoutProxy().setPullLabel(
								getResources().getString(
										R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy()
								.setRefreshingLabel(
										getResources()
												.getString(
														R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy()
								.setReleaseLabel(
										getResources()
												.getString(
														R.string.refresh_no_more_datas));
						// Detaching the listener stops further onRefresh calls; the labels set
						// above tell the user why pulling now does nothing.
						mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>)null);
					}
				}
			}

			@Override
			public void PostDataError(Object result) {
				if (getSherlockActivity() != null) {
					mListView.onRefreshComplete();
					// An error after some pages have loaded keeps the list as it is and shows no
					// tip; the user can simply pull again.
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}
			}

		}, url, mInfo.getId());

	}

	/**
	 * Fills up to four member slots from the ranking list, prefixing each name with its rank, and
	 * colours the slot that holds the signed-in user's id. Slots beyond the list size keep
	 * whatever they showed before.
	 */
	private void showMembers(FriendsList lists) {

		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());

		// Records whether the signed-in user already appears in the first three slots, which
		// decides what slot four shows.
		boolean selfDispaly = false;

		// Highlights from an earlier load are cleared before the current user is marked again.
		int defaultColor = getResources().getColor(R.color.text_primary);
		mUserName1.setTextColor(defaultColor);
		mUserName2.setTextColor(defaultColor);
		mUserName3.setTextColor(defaultColor);
		mUserName4.setTextColor(defaultColor);

		if (lists.getFriends().size() > 0) {
			ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(
					lists.getFriends().get(0).getIcon(), mUserIcon1,
					128, 128);
			if (serverManager.getUserId().equals(
					lists.getFriends().get(0).getUid())) {
				mUserName1.setTextColor(getResources().getColor(
						R.color.soical_member_text_color));
				selfDispaly = true;
			}
			mUserName1.setText("1# " + lists.getFriends().get(0).getName());
		}

		if (lists.getFriends().size() > 1) {
			ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(
					lists.getFriends().get(1).getIcon(), mUserIcon2,
					128, 128);
			if (serverManager.getUserId().equals(
					lists.getFriends().get(1).getUid())) {
				mUserName2.setTextColor(getResources().getColor(
						R.color.soical_member_text_color));
				selfDispaly = true;
			}
			mUserName2.setText("2# " + lists.getFriends().get(1).getName());
		}

		if (lists.getFriends().size() > 2) {
			ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(
					lists.getFriends().get(2).getIcon(), mUserIcon3,
					128, 128);
			if (serverManager.getUserId().equals(
					lists.getFriends().get(2).getUid())) {
				mUserName3.setTextColor(getResources().getColor(
						R.color.soical_member_text_color));
				selfDispaly = true;
			}
			mUserName3
					.setText("3# " + lists.getFriends().get(2).getName());
		}

		// The fourth slot is filled only when at least four members were returned.
		if (lists.getFriends().size() > 3) {
			FriendInfo info = lists.getFriends().get(3);
			// setRanking(4) changes that FriendInfo object itself, so its label reads 4# unless it
			// is replaced below.
			info.setRanking(4);
			// Show the current user in the fourth slot when ranked below the top three
			if (lists.getMyRanking().getRanking() > 3 && !selfDispaly) {
				// Example: a user ranked 9 and absent from slots one to three makes slot four show
				// 9# with their name, highlighted; a user ranked 2 leaves the fourth member in
				// place.
				info = lists.getMyRanking();
			}
			ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(
					info.getIcon(), mUserIcon4, 128, 128);
			if (serverManager.getUserId().equals(info.getUid())) {
				mUserName4.setTextColor(getResources().getColor(
						R.color.soical_member_text_color));
			}
			mUserName4.setText(info.getRanking() + "# " + info.getName());
		}
	}

	/**
	 * Requests the group's member ranking with the fixed category argument Sport. Failures are
	 * ignored, so the member strip stays as it was.
	 */
	private void getSocialMembers() {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getSherlockActivity()
						.getApplication());
		serverManager.getSocialMembers(new PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				if (getSherlockActivity() != null) {
					FriendsList lists = (FriendsList) datas;
					if (lists != null) {
						showMembers(lists);
					}
				}
			}

			@Override
			public void PostDataError(Object result) {
			}

		}, AppServerManager.WRIST_SOCIAL_GET_MEMBERS_PATH,
				mInfo.getId(), "Sport");
	}

	/**
	 * Resets mFriends to a single empty ReplyInfo, the placeholder that the adapter hides while
	 * isFirstItemHide is true.
	 */
	private void clearFriendsList() {
		mFriends.clear();
		ReplyInfo test = new ReplyInfo();
		mFriends.add(test);
	}
	
	/**
	 * Keeps the last first-visible index and the current scroll state. A fling that moves the
	 * first visible item forward hides the header, and reaching item 0 restores it. Example: first
	 * visible going from 2 to 3 during a fling calls animateHide, while a slow drag from 2 to 3
	 * does not.
	 */
	OnScrollListener onScrollListener = new OnScrollListener() {
		int lastPosition = 0;
		int state = OnScrollListener.SCROLL_STATE_IDLE;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			state = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem == 0) {
				animateBack();
			}
			if (firstVisibleItem > 0 && firstVisibleItem > lastPosition
					&& state == OnScrollListener.SCROLL_STATE_FLING) {
				animateHide();
			}
			// lastPosition is updated on every callback, so direction is always measured against
			// the previous event.
			lastPosition = firstVisibleItem;
		}
	};
	
	

	/**
	 * Only one of these runs at a time, because each animate method cancels the other before
	 * starting.
	 */
	AnimatorSet hideAnimatorSet;
	AnimatorSet backAnimatorSet;
	private View topContentView;

	/**
	 * Slides the header from its current offset back to 0 over 200 ms. A back animation that is
	 * already running is left alone, so repeated scroll events at the top do not restart it.
	 */
	private void animateBack() {
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			// Cancelling the hide animation also ends it, and its end listener sets the header
			// GONE. The VISIBLE call below runs afterwards and undoes that.
			hideAnimatorSet.cancel();
		}
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {

		} else {
			backAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(
					topContentView,
					"translationY",
					topContentView.getTranslationY(), 0);
			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			backAnimatorSet.setDuration(200);
			backAnimatorSet.playTogether(animators);
			backAnimatorSet.start();
			topContentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the header up by its own height, starting from its current offset, over 200 ms, and
	 * sets it GONE when the animation ends. A hide that is already running is not restarted.
	 */
	private void animateHide() {
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			backAnimatorSet.cancel();
		}
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {

		} else {
			hideAnimatorSet = new AnimatorSet();
			ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(
					topContentView,
					"translationY",
					topContentView.getTranslationY(), -topContentView
							.getHeight());
			ArrayList<Animator> animators = new ArrayList<Animator>();
			animators.add(headerAnimator);
			hideAnimatorSet.setDuration(200);
			hideAnimatorSet.playTogether(animators);
			hideAnimatorSet.start();
			hideAnimatorSet.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// GONE frees the header's space in the layout, which a translation alone does
					// not.
					topContentView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}
}
