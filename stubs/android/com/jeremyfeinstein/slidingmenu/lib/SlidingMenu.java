// Stand-in for SlidingMenu (not served by any registry): a left behind view under the content view
// that a swipe or a call shows, hides and toggles. Written from the app's calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends android.view.ViewGroup {

	private static final String TAG = "SlidingMenu";

	public static final int LEFT = 0;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Width of the left edge that starts a swipe in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_WIDTH_DP = 48;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mBehindFrame;
	private final FrameLayout mAboveFrame;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private int mBehindOffset;
	private float mBehindScrollScale;
	private float mFadeDegree;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private OnOpenListener mOnOpenListener;
	private OnClosedListener mOnClosedListener;

	private boolean mMenuShowing;
	/** Left edge of the above view: 0 when closed, the behind width when open. */
	private int mAboveLeft;
	private final int mTouchSlop;
	private final int mMarginWidth;
	private float mDownX, mDownY;
	private int mDragStartLeft;
	private boolean mTouchAllowed;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		mBehindFrame = new FrameLayout(context);
		mAboveFrame = new FrameLayout(context);
		mBehindFrame.setVisibility(View.INVISIBLE);
		addView(mBehindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** The content (above) view; set by SlidingFragmentActivity.setContentView. */
	public void setContent(View view) {
		mAboveFrame.removeAllViews();
		mAboveFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The menu (behind) view; set by SlidingFragmentActivity.setBehindContentView. */
	public void setMenu(View view) {
		mBehindFrame.removeAllViews();
		mBehindFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		// Any mode but LEFT is logged and ignored in this stub, unlike SlidingMenu, which also
		// accepts RIGHT and LEFT_RIGHT.
		if (mode != LEFT) {
			Log.w(TAG, "only LEFT is supported, mode " + mode + " ignored");
			return;
		}
		mMode = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOnOpenListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	/**
	 * The menu opens or closes at once, with no slide animation, unlike SlidingMenu, whose
	 * showMenu and showContent animate by default.
	 */
	private void setMenuShowing(boolean show) {
		boolean changed = show != mMenuShowing;
		mMenuShowing = show;
		mAboveLeft = show ? getBehindWidth() : 0;
		mBehindFrame.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
		invalidate();
		if (changed) {
			if (show && mOnOpenListener != null) {
				mOnOpenListener.onOpen();
			} else if (!show && mOnClosedListener != null) {
				mOnClosedListener.onClosed();
			}
		}
	}

	private int getBehindWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = Math.max(0, width - mBehindOffset);
		mBehindFrame.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mAboveFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behindWidth = Math.max(0, width - mBehindOffset);
		if (mMenuShowing && !mDragging) {
			mAboveLeft = behindWidth;
		}
		mAboveLeft = Math.min(mAboveLeft, behindWidth);
		// The behind view moves in by the scroll scale as the above view slides out.
		int behindLeft = (int) (-(behindWidth - mAboveLeft) * mBehindScrollScale);
		mBehindFrame.layout(behindLeft, 0, behindLeft + behindWidth, height);
		mAboveFrame.layout(mAboveLeft, 0, mAboveLeft + width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mAboveLeft <= 0) {
			return;
		}
		int behindWidth = getBehindWidth();
		if (mFadeDegree > 0 && behindWidth > 0) {
			float closed = 1f - (float) mAboveLeft / behindWidth;
			int alpha = (int) (255 * mFadeDegree * closed);
			if (alpha > 0) {
				canvas.save();
				canvas.clipRect(0, 0, mAboveLeft, getHeight());
				canvas.drawColor(alpha << 24);
				canvas.restore();
			}
		}
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(mAboveLeft - mShadowWidth, 0, mAboveLeft, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragStartLeft = mAboveLeft;
			mDragging = false;
			if (mMenuShowing) {
				// A touch on the visible part of the content closes the menu.
				mTouchAllowed = mDownX >= mAboveLeft;
				return mTouchAllowed;
			}
			mTouchAllowed = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mMarginWidth;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mTouchAllowed && startsDrag(ev)) {
				mDragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		return mMenuShowing ? dx < 0 : dx > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !mTouchAllowed) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && startsDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				int left = mDragStartLeft + (int) (ev.getX() - mDownX);
				mAboveLeft = Math.max(0, Math.min(getBehindWidth(), left));
				mBehindFrame.setVisibility(mAboveLeft > 0 ? View.VISIBLE : View.INVISIBLE);
				requestLayout();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				setMenuShowing(mAboveLeft > getBehindWidth() / 2);
			} else if (mMenuShowing) {
				showContent();
			}
			mTouchAllowed = false;
			return true;
		default:
			return true;
		}
	}
}
