/*
 * Shows one social message (the owner's post, passed in as a ReplyInfo argument) with a paged
 * reply thread below it, and lets the signed-in user post replies. onCreate builds a list holding
 * one placeholder row that the adapter keeps hidden; onResume binds the views through initViews
 * and starts a pull-to-refresh when nothing is loaded yet and a page URL remains. getReplys
 * fetches a page from mNextPagerUrl, replaces the placeholder with the results and stores the next
 * page URL. submitReplys picks a target from the edit box hint, adds the reply to the list and
 * sends it. A scroll listener slides the top header out on forward flings and back in at the first
 * row.
 */
package com.zalvazo.smartwatch.mobile;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements its own listener interfaces, so the fragment itself is registered as the click, pull,
 * refresh, reply and global-layout handler.
 */
public class SocialMessageReplyFragment extends CustomFragment implements OnPullEventListener<ListView>,
		OnItemClickListener, OnClickListener, OnRefreshListener<ListView>, ReplyInterface, OnGlobalLayoutListener {

	/**
	 * Argument key; the arguments Bundle must hold a Serializable ReplyInfo under it before
	 * onCreate, because onCreate reads getUid() from it at once.
	 */
	public static final String USER_INFO = "user_info";

	private PullToRefreshListView mListView;
	private Button mReloadTipButton;
	private FriendReplyListAdapter mAdapter;
	/**
	 * Handed to the adapter in onCreate; the code changes this list and then calls
	 * notifyDataSetChanged, so it relies on the adapter reading this same list.
	 */
	private LinkedList<ReplyInfo> mFriends;

	/**
	 * The message being viewed; its reply id keys every page request and its uid is given to the
	 * adapter as the owner.
	 */
	private ReplyInfo mUserInfo;

	public Button mCommentButton;
	public Button mReplyButton;
	public EditText mReplyEdit;
	public RoundedImageView mFriendIcon;

	public TextView mFriendName;
	public TextView mReplyTime;
	public TextView mReplyContent;
	public TextView mReplyCount;
	public TextView mReplyTv;
	public ImageView mRouteImage;

	/**
	 * Starts at the first-page path and is replaced by each non-empty page's next-page value;
	 * empty means every page is loaded and refreshing is switched off.
	 */
	private String mNextPagerUrl = AppServerManager.WRIST_SOCIAL_GET_MESSAGES_REPLY_PATH;
	public View rootView;
	private Typeface mGothamTypeFace;

	/**
	 * The reply chosen in the list; set only by onReplyClickListener and read by submitReplys when
	 * the hint is not the owner hint.
	 */
	private ReplyInfo mReplyUserInfo = null;

	/**
	 * Header that animateHide and animateBack slide by translationY.
	 */
	private View topLayoutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGothamTypeFace = Typeface.createFromAsset(getSherlockActivity().getAssets(), "font/gotham-book.ttf");
		Bundle bundle = getArguments();
		mUserInfo = (ReplyInfo) bundle.getSerializable(USER_INFO);
		mFriends = new LinkedList<ReplyInfo>();
		// Leaves exactly one blank placeholder; with hideFirstItem(true) below, isFirstItemHide()
		// then means "no real replies shown yet", a state the whole fragment tests.
		clearFriendsList();
		mAdapter = new FriendReplyListAdapter(getSherlockActivity(), mFriends);
		mAdapter.setOnReplyClickListener(this);
		mAdapter.hideFirstItem(true);
		mAdapter.setOwnerUid(mUserInfo.getUid());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so container is not used for layout params.
		rootView = inflater.inflate(R.layout.social_message_reply_layout, null);
		mReplyTv = (TextView) rootView.findViewById(R.id.data_centre_reply);
		mCommentButton = (Button) rootView.findViewById(R.id.friend_reply_comment);
		mReplyButton = (Button) rootView.findViewById(R.id.friend_reply_button);
		mReplyEdit = (EditText) rootView.findViewById(R.id.friend_reply_edit);
		mFriendIcon = (RoundedImageView) rootView.findViewById(R.id.friend_icon);
		mFriendName = (TextView) rootView.findViewById(R.id.friend_name);
		mReplyTime = (TextView) rootView.findViewById(R.id.reply_time);
		mReplyContent = (TextView) rootView.findViewById(R.id.reply_content);
		mReplyCount = (TextView) rootView.findViewById(R.id.reply_count);
		mRouteImage = (ImageView) rootView.findViewById(R.id.route_image);

		mListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		mReloadTipButton = (Button) rootView.findViewById(R.id.load_tip);
		topLayoutView = rootView.findViewById(R.id.top_content_layout);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so listeners, adapter and header text are bound again each time.
		initViews();
		((MainActivity) getSherlockActivity()).setActionBarTitle(mUserInfo.getUserName() + " "
				+ TimeUtils.dateFromatConvert(mUserInfo.getTime(), "MM'" + getResources().getString(R.string.month) + "'dd"));
		// A resume refreshes automatically while no page is loaded yet, unless every page has
		// already been loaded.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			// With no page left, pulling only shows the no-more-data label in all three states.
			mListView.setOnRefreshListener(null);
			mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
			mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
		} else {
			mListView.setOnRefreshListener(this);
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
		// The reload tip retries by starting a refresh, which calls onRefresh.
		if (v.getId() == R.id.load_tip) {
			mListView.setRefreshing();
		} else if (v.getId() == R.id.friend_reply_comment) {
			// Restores the owner hint; submitReplys compares against exactly this text to send the
			// reply to the owner.
			mReplyEdit.setHint(getResources().getString(R.string.data_centre_reply) + "@" + mUserInfo.getUserName());
			requestEditFocuse();
		} else if (v.getId() == R.id.friend_reply_button) {
			// Nothing is sent while the edit box is empty.
			if (StringUtils.isEmpty(mReplyEdit.getText().toString())) {
				return;
			}
			submitReplys();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh can still start with no URL left, so it is just completed to stop the spinner.
		if (StringUtils.isEmpty(mNextPagerUrl)) {
			mListView.onRefreshComplete();
		} else {
			getReplys(mNextPagerUrl);
		}
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
		// Any pull hides the reload tip; it comes back only if the load leaves the list empty.
		if (mReloadTipButton.getVisibility() != View.GONE) {
			mReloadTipButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onReplyClickListener(ReplyInfo info) {
		// 回复用户时，将回复信息存储供提交时设置，因为用户可能点击“评论” ， 而提交的时候需是拥用者回复
		mReplyUserInfo = info;
		// Because this hint differs from the owner hint, submitReplys will use mReplyUserInfo; if
		// the clicked name equals the owner's name the hints match and the reply goes to the owner
		// instead.
		mReplyEdit.setHint(getResources().getString(R.string.data_centre_reply) + "@" + info.getReplyUserName());
		requestEditFocuse();
	}

	private void initViews() {
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setDividerDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.input_frame_line));
		mListView.setOnPullEventListener(this);
		mListView.setOnItemClickListener(this);
		// Pull from the top while only the placeholder exists; once data arrives the mode becomes
		// PULL_FROM_END so later pages load from the bottom.
		mListView.setMode(Mode.PULL_FROM_START);
		mListView.setOnScrollListener(onScrollListener);
		// Dividers stay off around the hidden placeholder row.
		if (mAdapter.isFirstItemHide()) {
			mListView.getRefreshableView().setHeaderDividersEnabled(false);
			mListView.getRefreshableView().setFooterDividersEnabled(false);
		}

		mReloadTipButton.setOnClickListener(this);

		// The same reply count is shown twice, under the reply and the comment labels.
		mReplyTv.setText(getResources().getString(R.string.data_centre_reply) + "(" + mUserInfo.getReplyCount() + ")");
		mReplyEdit.setHint(getResources().getString(R.string.data_centre_reply) + "@" + mUserInfo.getUserName());

		mCommentButton.setOnClickListener(this);
		mReplyButton.setOnClickListener(this);
		mFriendName.setText(mUserInfo.getUserName());
		mReplyTime.setText(formatReplyTime(mUserInfo.getTime()));
		mReplyCount.setText(getResources().getString(R.string.data_centre_comment) + "(" + mUserInfo.getReplyCount() + ")");
		mReplyContent.setText(mUserInfo.getMessage());
		// The route image is shown only when a URL exists; tapping it opens the pager on that
		// single image at index 0.
		if (!StringUtils.isEmpty(mUserInfo.getRouteImage())) {
			mRouteImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mUserInfo.getRouteImage(), mRouteImage);
		} else {
			mRouteImage.setVisibility(View.GONE);
		}
		mRouteImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imageBrower(0, new String[] { mUserInfo.getRouteImage() });
			}
		});
		// Sets the cache's target size before loading the 128 by 128 head icon.
		ImageCacheLoader.getInstance(getSherlockActivity()).setImageSize(128, 128);
		ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(mUserInfo.getHeadIcon(), mFriendIcon, 128, 128);

	}

	/**
	 * 监听软键盘的显示与隐藏
	 */
	private void listeningKeyBoardshow() {
		// Registers this fragment so onGlobalLayout runs on each layout pass of the edit box's
		// tree.
		mReplyEdit.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	private void requestEditFocuse() {

		// Focus comes first so showSoftInput has a focused view to attach the keyboard to.
		mReplyEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) mReplyEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(mReplyEdit, 0);
	}

	private void hideEditFocuse() {
		InputMethodManager inputManager = (InputMethodManager) mReplyEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the edit box's window token to close the keyboard.
		inputManager.hideSoftInputFromWindow(mReplyEdit.getWindowToken(), 0);
	}

	/**
	 * Converts seconds to hours and minutes; 3725 gives 1 hour and 2 minutes, so the hour unit and
	 * then "2" with the minute unit. When hours are shown, minutes follow even if 0, and under 60
	 * seconds the caloric_init string is returned.
	 */
	private String parseSleepTime(int time) {
		StringBuilder sleepTime = new StringBuilder();
		int hours = time / 60 / 60;
		int minutes = (time / 60) % 60;

		if (hours + minutes > 0) {

			if (hours > 0) {
				sleepTime.append(hours + getResources().getString(R.string.friend_info_unit_shi));
			}
			sleepTime.append(minutes + getResources().getString(R.string.friend_info_unit_fen));
		} else {
			sleepTime.append(getResources().getString(R.string.caloric_init));
		}

		return sleepTime.toString();
	}

	/**
	 * Opens ImagePagerActivity with the URLs under "image_urls" and the start index under
	 * "image_index".
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(getSherlockActivity(), ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		getSherlockActivity().startActivity(intent);
	}

	private void submitReplys() {
		// The host's application must be an AppApplication to get the server manager.
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication());
		if (serverManager.isLogining()) {
			// The reply target is decided from the hint text alone. If the hint equals the
			// owner's reply hint, the reply goes to the owner's message; otherwise it goes to
			// mReplyUserInfo, which onReplyClickListener stored.
			boolean fromOwner = mReplyEdit.getHint().toString()
					.equals(getResources().getString(R.string.data_centre_reply) + "@" + mUserInfo.getUserName());
			// Target fields come from the owner or the chosen reply; sender fields come from the
			// server manager's user id and the stored user name and head icon.
			ReplyInfo reply = new ReplyInfo();
			reply.setDataCentreId(fromOwner ? mUserInfo.getReplyId() : mReplyUserInfo.getDataCentreId());
			reply.setUid(fromOwner ? mUserInfo.getUid() : mReplyUserInfo.getReplyUid());
			reply.setUserName(fromOwner ? mUserInfo.getUserName() : mReplyUserInfo.getReplyUserName());
			reply.setReplyUid(serverManager.getUserId());
			reply.setReplyUserName(AppConfig.getInstance(hostActivity).getConfig("user.name"));
			reply.setReplyUserHeadIcon(AppConfig.getInstance(hostActivity).getConfig("user.headicon"));
			reply.setTime(TimeUtils.getCurrentTime());
			reply.setMessage(mReplyEdit.getText().toString());
			// If this is the first row, the list switches to loaded mode the same way getReplys
			// does, removing the placeholder so the new reply is the first row.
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
			// The reply is shown at once; the submit call gets a null callback, so the server's
			// answer never changes the list.
			mFriends.add(reply);
			mAdapter.notifyDataSetChanged();
			serverManager.submitSocialReplys(null, reply.getReplyUid(), reply.getDataCentreId(), reply.getUid(), reply.getMessage());

			// Sends a "social_reply" analytics event with the sender and receiver names.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("reply", reply.getReplyUserName());
			map.put("by reply", reply.getUserName());
			MobclickAgent.onEvent(hostActivity, "social_reply", map);
		} else {
			Toast.makeText(hostActivity, R.string.pl_login_first, Toast.LENGTH_SHORT).show();
		}
		// The edit box is cleared in both branches, including when not logged in.
		mReplyEdit.setText("");

	}

	/**
	 * Requests one page of replies at url for this message's reply id; the callback updates the
	 * list.
	 */
	private void getReplys(String url) {
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getSherlockActivity().getApplication());
		serverManager.getSocialReplyInfos(new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				// The answer can arrive after the fragment is detached; with no activity the UI
				// work is skipped.
				if (getSherlockActivity() != null) {
					ReplyInfoList list = (ReplyInfoList) datas;

					mListView.onRefreshComplete();
					// An empty page stops the spinner and leaves mNextPagerUrl as it was, so the
					// next pull asks for the same URL; the reload tip shows only if nothing is
					// loaded yet.
					if (list.getDatas() == null || list.getDatas().isEmpty()) {
						if (mAdapter.isFirstItemHide()) {
							mReloadTipButton.setVisibility(View.VISIBLE);
						}
						return;
					}
					// The first non-empty page removes the placeholder, turns dividers on and
					// moves pulling to the bottom.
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

					// An empty next-page value ends paging: the labels change and the refresh
					// listener is removed just below.
					mNextPagerUrl = list.getNextPager();

					mAdapter.notifyDataSetChanged();
					if (StringUtils.isEmpty(mNextPagerUrl)) {
						mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
						mListView.setOnRefreshListener(null);
					}

				}
			}

			@Override
			public void PostDataError(Object result) {
				// An error is handled like an empty page: stop the spinner and show the reload tip
				// only if nothing is loaded.
				if (getSherlockActivity() != null) {
					mListView.onRefreshComplete();
					if (mAdapter.isFirstItemHide()) {
						mReloadTipButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}, url, mUserInfo.getReplyId());
	}

	/**
	 * 清空列表并放入一个占位项
	 */
	private void clearFriendsList() {
		mFriends.clear();
		ReplyInfo test = new ReplyInfo();
		mFriends.add(test);
	}

	/**
	 * Gives elapsed time in whole minutes as text. Up to 1 minute, or a time in the future, gives
	 * the "just" string; 90 minutes gives 90/60 = 1 with the hour unit; 3000 minutes gives
	 * 3000/1440 = 2 with the day unit. Division truncates.
	 */
	private String formatReplyTime(String time) {
		if (StringUtils.isEmpty(time)) {
			return "";
		}
		long nowTime = System.currentTimeMillis();
		long lastTime = TimeUtils.getTimeStamp(time);
		long differTime = (nowTime - lastTime) / 1000 / 60;

		StringBuilder showStr = new StringBuilder();

		if (differTime <= 1) {
			showStr.append(getResources().getString(R.string.last_sync_note_just));
		} else if (differTime < 60) {
			showStr.append(String.valueOf(differTime));
			showStr.append(getResources().getString(R.string.last_sync_note_fen));
		} else if (differTime < 60 * 24) {
			showStr.append(String.valueOf(differTime / 60));
			showStr.append(getResources().getString(R.string.last_sync_note_shi));
		} else {
			showStr.append(String.valueOf(differTime / 60 / 24));
			showStr.append(getResources().getString(R.string.last_sync_note_day));
		}

		return showStr.toString();
	}

	@Override
	public void onGlobalLayout() {
		// Compares the visible window height with the root view height minus the status bar; a gap
		// of 100 px or less counts as the keyboard being closed, and the hint returns to the
		// owner, so the next reply targets the owner.
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);

		int screenHeight = rootView.getRootView().getHeight();
		int heightDifference = screenHeight - (r.bottom - r.top);

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			heightDifference -= getResources().getDimensionPixelSize(resourceId);

		}
		if (heightDifference <= 100)
			mReplyEdit.setHint(getResources().getString(R.string.data_centre_reply) + "@" + mUserInfo.getUserName());

	}

	/**
	 * Both sets are kept so each animation can cancel the other one while it runs.
	 */
	AnimatorSet backAnimatorSet;
	AnimatorSet hideAnimatorSet;

	/**
	 * Cancels a running hide and ignores the call while a slide back is already running, then
	 * animates from the current offset to 0 over 300 ms.
	 */
	private void animateBack() {
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			hideAnimatorSet.cancel();
		}
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			return;
		}
		backAnimatorSet = new AnimatorSet();
		ObjectAnimator headerAnimator = ObjectAnimator
				.ofFloat(topLayoutView, "translationY", topLayoutView.getTranslationY(), 0);
		// Set after the cancel above: cancelling an Animator also calls onAnimationEnd, whose
		// listener makes the header GONE, so this line shows it again.
		topLayoutView.setVisibility(View.VISIBLE);
		ArrayList<Animator> animators = new ArrayList<Animator>();
		animators.add(headerAnimator);
		backAnimatorSet.setDuration(300);

		backAnimatorSet.playTogether(animators);
		backAnimatorSet.start();

	}

	/**
	 * Mirror of animateBack: slides the header up by its own height over 200 ms and makes it GONE
	 * when it ends.
	 */
	private void animateHide() {
		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			backAnimatorSet.cancel();
		}
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			return;
		}
		hideAnimatorSet = new AnimatorSet();

		ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(topLayoutView, "translationY", topLayoutView.getTranslationY(),
				-topLayoutView.getHeight());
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
				topLayoutView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * Holds the first visible row from the last onScroll call, used to tell forward scrolling from
	 * backward.
	 */
	private int lastPosition = 0;
	/**
	 * Holds the latest scroll state, so onScroll can tell a fling from a drag.
	 */
	private int state;
	OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			state = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Whenever row 0 is visible the header slides back.
			if (firstVisibleItem == 0) {
				animateBack();
			}
			// Hides only when moving forward past row 0 during a fling; slow drags leave the
			// header in place.
			if (firstVisibleItem > 0 && firstVisibleItem > lastPosition && state == SCROLL_STATE_FLING) {
				animateHide();
			}
			lastPosition = firstVisibleItem;

		}
	};
}
