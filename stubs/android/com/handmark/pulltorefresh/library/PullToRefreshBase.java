// Stand-in for Android-PullToRefresh's PullToRefreshBase (the served 2.1.1 is only an apklib, lacks
// hideAllLoadingViews and has two setOnRefreshListener): a refreshable view with a loading row at each end.
// Its default labels are in stubs/android/res.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a refreshable view T. A pull at the end the Mode allows (a touch drag past the release
 * distance while T is scrolled to that end, or performPull) moves through PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH to REFRESHING, telling the OnPullEventListener of each state and then the
 * OnRefreshListener (with no listener the refresh ends at once). onRefreshComplete returns to
 * RESET and hides the loading row.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final int RELEASE_DISTANCE_DP = 64;

	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END
	}

	public static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private final boolean mHorizontal;
	private final T mRefreshableView;
	private final LoadingLayout mStartLayout;
	private final LoadingLayout mEndLayout;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private boolean mLoadingViewsHidden;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;
	private final int mTouchSlop;
	private final int mReleaseDistance;
	private float mDownPos;
	private float mDownCross;
	private boolean mPulling;

	protected PullToRefreshBase(Context context, AttributeSet attrs, boolean horizontal) {
		super(context, attrs);
		mHorizontal = horizontal;
		setOrientation(horizontal ? HORIZONTAL : VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = (int) (RELEASE_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
		mStartLayout = new LoadingLayout(context, R.string.pull_to_refresh_pull_label,
				R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_refreshing_label);
		mEndLayout = new LoadingLayout(context, R.string.pull_to_refresh_from_bottom_pull_label,
				R.string.pull_to_refresh_from_bottom_release_label, R.string.pull_to_refresh_from_bottom_refreshing_label);
		mRefreshableView = createRefreshableView(context, attrs);
		addRefreshableView(mRefreshableView, mStartLayout, mEndLayout);
		updateLoadingViews();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when T is scrolled to its start, so a pull from the start may begin. */
	protected abstract boolean isReadyForPullStart();

	/** True when T is scrolled to its end, so a pull from the end may begin. */
	protected abstract boolean isReadyForPullEnd();

	/** Places T between the two loading rows; the list version puts the rows inside the list. */
	protected void addRefreshableView(T refreshableView, View startLayout, View endLayout) {
		addViewInternal(startLayout, mHorizontal ? new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addRefreshableViewOnly(refreshableView);
		addViewInternal(endLayout, mHorizontal ? new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected final void addRefreshableViewOnly(T refreshableView) {
		addViewInternal(refreshableView, mHorizontal ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
				: new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	private void addViewInternal(View child, ViewGroup.LayoutParams params) {
		super.addView(child, -1, params);
	}

	/** Children from a layout file go into the refreshable view, as they would in a plain ScrollView. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("the refreshable view can't hold children");
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	/** The labels of the loading row at the start, at the end, or both. */
	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();
		if (includeStart) {
			layouts.add(mStartLayout);
		}
		if (includeEnd) {
			layouts.add(mEndLayout);
		}
		return new ILoadingLayout() {

			public void setLastUpdatedLabel(CharSequence label) {
				for (LoadingLayout layout : layouts) {
					layout.setSubLabel(label);
				}
			}

			public void setPullLabel(CharSequence pullLabel) {
				for (LoadingLayout layout : layouts) {
					layout.mPullLabel = pullLabel;
				}
				updateLoadingViews();
			}

			public void setRefreshingLabel(CharSequence refreshingLabel) {
				for (LoadingLayout layout : layouts) {
					layout.mRefreshingLabel = refreshingLabel;
				}
				updateLoadingViews();
			}

			public void setReleaseLabel(CharSequence releaseLabel) {
				for (LoadingLayout layout : layouts) {
					layout.mReleaseLabel = releaseLabel;
				}
				updateLoadingViews();
			}
		};
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	/** Starts a refresh at the end the Mode allows, as a finished pull would; DISABLED does nothing. */
	public final void setRefreshing() {
		if (isRefreshing() || mMode == Mode.DISABLED) {
			return;
		}
		mCurrentMode = mMode;
		setState(State.REFRESHING);
	}

	public final void onRefreshComplete() {
		mPulling = false;
		setState(State.RESET);
	}

	/** Keeps the loading rows hidden from now on; pulls still go through their states. */
	public void hideAllLoadingViews() {
		mLoadingViewsHidden = true;
		updateLoadingViews();
	}

	/**
	 * A pull from the given end, released past the release distance, as a touch drag would give
	 * when T is scrolled to that end. Returns false, doing nothing, when the Mode doesn't allow
	 * that end or a refresh is running.
	 */
	public final boolean performPull(Mode end) {
		if (end == Mode.DISABLED || end != mMode || isRefreshing()) {
			return false;
		}
		mCurrentMode = end;
		setState(State.PULL_TO_REFRESH);
		setState(State.RELEASE_TO_REFRESH);
		setState(State.REFRESHING);
		return true;
	}

	private void setState(State state) {
		if (state == mState) {
			return;
		}
		mState = state;
		updateLoadingViews();
		if (state != State.RESET && mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, state, mCurrentMode);
		}
		if (state == State.REFRESHING) {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			} else {
				// Nothing to refresh: the refresh ends at once.
				setState(State.RESET);
			}
		}
	}

	private void updateLoadingViews() {
		LoadingLayout active = mCurrentMode == Mode.PULL_FROM_END ? mEndLayout : mStartLayout;
		LoadingLayout other = active == mStartLayout ? mEndLayout : mStartLayout;
		other.setVisibility(View.GONE);
		if (mState == State.RESET || mLoadingViewsHidden) {
			active.setVisibility(View.GONE);
			return;
		}
		CharSequence label = mState == State.REFRESHING ? active.mRefreshingLabel
				: mState == State.RELEASE_TO_REFRESH ? active.mReleaseLabel : active.mPullLabel;
		active.show(label, mState == State.REFRESHING);
	}

	private float position(MotionEvent ev) {
		return mHorizontal ? ev.getX() : ev.getY();
	}

	private float crossPosition(MotionEvent ev) {
		return mHorizontal ? ev.getY() : ev.getX();
	}

	private boolean startPullIfReady(MotionEvent ev) {
		float diff = position(ev) - mDownPos;
		float cross = crossPosition(ev) - mDownCross;
		if (Math.abs(diff) <= mTouchSlop || Math.abs(diff) <= Math.abs(cross)) {
			return false;
		}
		if (mMode == Mode.PULL_FROM_START && diff > 0 && isReadyForPullStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
		} else if (mMode == Mode.PULL_FROM_END && diff < 0 && isReadyForPullEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
		} else {
			return false;
		}
		mPulling = true;
		setState(State.PULL_TO_REFRESH);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownPos = position(ev);
			mDownCross = crossPosition(ev);
			mPulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return mPulling || startPullIfReady(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownPos = position(ev);
			mDownCross = crossPosition(ev);
			mPulling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPulling || startPullIfReady(ev)) {
				boolean release = Math.abs(position(ev) - mDownPos) >= mReleaseDistance;
				setState(release ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling) {
				mPulling = false;
				setState(mState == State.RELEASE_TO_REFRESH ? State.REFRESHING : State.RESET);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				setState(State.RESET);
			}
			return true;
		default:
			return true;
		}
	}

	/** One loading row: a spinner while refreshing, the state's label and the last-updated label. */
	private static class LoadingLayout extends LinearLayout {

		private final ProgressBar mProgress;
		private final TextView mLabel;
		private final TextView mSubLabel;
		CharSequence mPullLabel;
		CharSequence mReleaseLabel;
		CharSequence mRefreshingLabel;

		LoadingLayout(Context context, int pullLabel, int releaseLabel, int refreshingLabel) {
			super(context);
			mPullLabel = context.getString(pullLabel);
			mReleaseLabel = context.getString(releaseLabel);
			mRefreshingLabel = context.getString(refreshingLabel);
			setGravity(Gravity.CENTER);
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(padding, padding, padding, padding);
			mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			addView(mProgress);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER);
			mLabel = new TextView(context);
			mSubLabel = new TextView(context);
			mSubLabel.setVisibility(View.GONE);
			texts.addView(mLabel);
			texts.addView(mSubLabel);
			addView(texts);
			setVisibility(View.GONE);
		}

		void show(CharSequence label, boolean refreshing) {
			mLabel.setText(label);
			mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			setVisibility(View.VISIBLE);
		}

		void setSubLabel(CharSequence label) {
			mSubLabel.setText(label);
			mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}
	}
}
