package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.zalvazo.smartwatch.mobile.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel. It shows setVisibleItems rows of its adapter's items with the current
 * item in the middle, drawn larger and in the value colour, and the rows above and below it in
 * the item colour, fading towards the edges. A finger drags the rows; a fling keeps them moving
 * and they then settle on the nearest item. A tap above or below the middle moves one item.
 * A cyclic wheel wraps from the last item back to the first.
 *
 * Sizes given to the setters are in pixels. setIsRoll(false) makes the wheel ignore touches.
 */
public class WheelView extends View {

	private static final String TAG = "WheelView";

	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final float DEF_TEXT_SIZE_SP = 18f;
	private static final float DEF_VALUE_TEXT_SIZE_SP = 22f;
	private static final int DEF_ITEM_TEXT_COLOR = 0xFF7A7A7A;
	private static final int DEF_VALUE_TEXT_COLOR = 0xFF000000;
	private static final int LINE_COLOR = 0xFFCCCCCC;
	private static final int DEF_ADDITIONAL_ITEM_HEIGHT = 15;
	private static final int SETTLE_DURATION = 400;
	private static final int MIN_WIDTH_DP = 48;
	private static final int TEXT_SIDE_PADDING_DP = 10;

	private static final int MODE_NONE = 0;
	private static final int MODE_FLING = 1;
	private static final int MODE_SETTLE = 2;

	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = DEF_VISIBLE_ITEMS;
	private boolean mCyclic;
	private boolean mIsRoll = true;
	private boolean mIsLine;
	private int mAdditionItemHeightOffset = DEF_ADDITIONAL_ITEM_HEIGHT;

	private TextPaint mItemPaint;
	private TextPaint mValuePaint;
	private Paint mLinePaint;
	private float mDensity;

	// How far the rows are moved from rest, in pixels; positive moves them down, towards the
	// items before the current one. Always less than one item height.
	private float mScrollingOffset;
	private boolean mIsScrollingPerformed;

	private GestureDetector mGestureDetector;
	private Scroller mFlingScroller;
	private Scroller mSettleScroller;
	private int mAnimationMode = MODE_NONE;
	private int mLastScrollY;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		mItemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mItemPaint.setTextSize(DEF_TEXT_SIZE_SP * scaledDensity);
		mItemPaint.setColor(DEF_ITEM_TEXT_COLOR);

		mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mValuePaint.setTextAlign(Paint.Align.CENTER);
		mValuePaint.setTextSize(DEF_VALUE_TEXT_SIZE_SP * scaledDensity);
		mValuePaint.setColor(DEF_VALUE_TEXT_COLOR);
		mValuePaint.setFakeBoldText(true);

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(LINE_COLOR);
		mLinePaint.setStrokeWidth(Math.max(1f, mDensity));

		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		mFlingScroller = new Scroller(context);
		mSettleScroller = new Scroller(context);
	}

	// ---- adapter and current item ----

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Replaces the items. The current index is kept (brought into range), so an adapter may be
	 * swapped for another of the same size without moving the wheel.
	 */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		int count = getItemsCount();
		if (count > 0 && (mCurrentItem < 0 || mCurrentItem >= count)) {
			mCurrentItem = mCyclic ? wrap(mCurrentItem, count) : Math.max(0, Math.min(count - 1, mCurrentItem));
		}
		mScrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners if it changed. Out of range
	 * indexes wrap on a cyclic wheel and are clamped otherwise. Before an adapter is set the index
	 * is just stored.
	 */
	public void setCurrentItem(int index) {
		stopAnimation();
		mScrollingOffset = 0;
		int count = getItemsCount();
		if (count > 0 && (index < 0 || index >= count)) {
			index = mCyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
		}
		changeCurrentItem(index);
		finishScrolling();
	}

	private void changeCurrentItem(int index) {
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (int i = 0; i < mChangingListeners.size(); i++) {
			mChangingListeners.get(i).onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		int result = index % count;
		return result < 0 ? result + count : result;
	}

	// ---- listeners ----

	/**
	 * Adding a listener that is already added does nothing, so it is told only once per change.
	 */
	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null && !mChangingListeners.contains(listener)) {
			mChangingListeners.add(listener);
		}
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null && !mScrollingListeners.contains(listener)) {
			mScrollingListeners.add(listener);
		}
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.remove(listener);
	}

	// ---- look ----

	public void setVisibleItems(int count) {
		mVisibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public int getVisibleItems() {
		return mVisibleItems;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public boolean isCyclic() {
		return mCyclic;
	}

	/**
	 * @param isRoll false makes the wheel ignore touches; setCurrentItem still works
	 */
	public void setIsRoll(boolean isRoll) {
		mIsRoll = isRoll;
	}

	/**
	 * @param isLine true draws a line above and below the middle row
	 */
	public void setIsLine(boolean isLine) {
		mIsLine = isLine;
		invalidate();
	}

	/**
	 * Sets the wheel's background drawable from a resource id.
	 */
	public void SetWheel_bg(int resId) {
		setBackgroundResource(resId);
	}

	/** Colour of the middle (current) row. */
	public void setValue_text_color(int color) {
		mValuePaint.setColor(color);
		invalidate();
	}

	/** Colour of the other rows. */
	public void setItemTextColor(int color) {
		mItemPaint.setColor(color);
		invalidate();
	}

	/** Text size of the other rows, in pixels. */
	public void setTextSize(int size) {
		mItemPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	/** Text size of the middle row, in pixels. */
	public void setTextSizeVal(int size) {
		mValuePaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	/** Extra height of each row beyond its text, in pixels. */
	public void setAdditionItemHeightOffset(int offset) {
		mAdditionItemHeightOffset = Math.max(0, offset);
		requestLayout();
		invalidate();
	}

	/**
	 * The curve of the settle movement that ends every scroll; an overshooting one makes the
	 * rows swing past the item and back.
	 */
	public void setInterpolator(Interpolator interpolator) {
		mSettleScroller.forceFinished(true);
		mSettleScroller = new Scroller(getContext(), interpolator);
	}

	private int getItemHeight() {
		float textHeight = Math.max(mItemPaint.descent() - mItemPaint.ascent(),
				mValuePaint.descent() - mValuePaint.ascent());
		return Math.max(1, (int) Math.ceil(textHeight) + mAdditionItemHeightOffset);
	}

	// ---- measure and draw ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
		float textWidth = Math.max(1, maxLength) * Math.max(mValuePaint.measureText("0"), mValuePaint.measureText("W") * 0.7f);
		int wantedWidth = (int) Math.ceil(textWidth) + (int) (2 * TEXT_SIDE_PADDING_DP * mDensity);
		wantedWidth = Math.max(wantedWidth, (int) (MIN_WIDTH_DP * mDensity)) + getPaddingLeft() + getPaddingRight();
		int wantedHeight = getItemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = top + (bottom - top) / 2f;

		if (count > 0) {
			canvas.save();
			canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom);
			float halfHeight = Math.max(1f, (bottom - top) / 2f);
			int rowsEachSide = (bottom - top) / itemHeight / 2 + 2;
			for (int i = -rowsEachSide; i <= rowsEachSide; i++) {
				int index = mCurrentItem + i;
				if (mCyclic) {
					index = wrap(index, count);
				} else if (index < 0 || index >= count) {
					continue;
				}
				String text = mAdapter.getItem(index);
				if (text == null) {
					continue;
				}
				float rowCenter = centerY + i * itemHeight + mScrollingOffset;
				float distance = Math.abs(rowCenter - centerY);
				boolean isValueRow = distance < itemHeight / 2f;
				TextPaint paint = isValueRow ? mValuePaint : mItemPaint;
				int baseColorAlpha = paint.getAlpha();
				// Rows fade towards the top and bottom edges, down to a quarter of their alpha.
				float fade = 1f - Math.min(1f, distance / halfHeight) * 0.75f;
				paint.setAlpha((int) (baseColorAlpha * fade));
				float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2f;
				canvas.drawText(text, centerX, baseline, paint);
				paint.setAlpha(baseColorAlpha);
			}
			canvas.restore();
		}

		if (mIsLine) {
			float lineTop = centerY - itemHeight / 2f;
			float lineBottom = centerY + itemHeight / 2f;
			canvas.drawLine(getPaddingLeft(), lineTop, getWidth() - getPaddingRight(), lineTop, mLinePaint);
			canvas.drawLine(getPaddingLeft(), lineBottom, getWidth() - getPaddingRight(), lineBottom, mLinePaint);
		}
	}

	// ---- touch and scrolling ----

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsRoll || !isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mAnimationMode == MODE_NONE) {
			settle();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A finger stops any movement; the rows stay where they are until it lifts.
			stopAnimation();
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll(-distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			mLastScrollY = 0;
			mFlingScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			startAnimation(MODE_FLING);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int itemHeight = getItemHeight();
			float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
			float fromCenter = e.getY() - centerY;
			if (Math.abs(fromCenter) > itemHeight / 2f) {
				// Rows move up, bringing the next item, for a tap below the middle.
				int items = (int) ((Math.abs(fromCenter) + itemHeight / 2f) / itemHeight);
				int delta = (fromCenter > 0 ? -items : items) * itemHeight - (int) mScrollingOffset;
				startScrolling();
				mLastScrollY = 0;
				mSettleScroller.startScroll(0, 0, 0, delta, SETTLE_DURATION);
				startAnimation(MODE_SETTLE);
			}
			performClick();
			return true;
		}
	};

	/**
	 * Moves the rows by delta pixels, passing through items as whole item heights go by.
	 */
	private void doScroll(float delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		mScrollingOffset += delta;
		int steps = (int) (mScrollingOffset / itemHeight);
		int position = mCurrentItem - steps;
		float offset = mScrollingOffset - steps * itemHeight;
		if (mCyclic) {
			position = wrap(position, count);
		} else {
			// A plain wheel stops at its first and last items.
			if (position < 0 || (position == 0 && offset > 0)) {
				position = 0;
				offset = 0;
			} else if (position > count - 1 || (position == count - 1 && offset < 0)) {
				position = count - 1;
				offset = 0;
			}
		}
		mScrollingOffset = offset;
		changeCurrentItem(position);
		invalidate();
	}

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (int i = 0; i < mScrollingListeners.size(); i++) {
				mScrollingListeners.get(i).onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mScrollingOffset = 0;
		invalidate();
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (int i = 0; i < mScrollingListeners.size(); i++) {
				mScrollingListeners.get(i).onScrollingFinished(this);
			}
		}
	}

	/**
	 * Brings the rows to rest on the nearest item.
	 */
	private void settle() {
		int itemHeight = getItemHeight();
		float offset = mScrollingOffset;
		float target;
		if (offset > itemHeight / 2f) {
			target = itemHeight;
		} else if (offset < -itemHeight / 2f) {
			target = -itemHeight;
		} else {
			target = 0;
		}
		int delta = Math.round(target - offset);
		if (delta == 0) {
			finishScrolling();
			return;
		}
		startScrolling();
		mLastScrollY = 0;
		mSettleScroller.startScroll(0, 0, 0, delta, SETTLE_DURATION);
		startAnimation(MODE_SETTLE);
	}

	private void startAnimation(int mode) {
		removeCallbacks(mAnimationStep);
		mAnimationMode = mode;
		postOnAnimation(mAnimationStep);
	}

	private void stopAnimation() {
		removeCallbacks(mAnimationStep);
		mFlingScroller.forceFinished(true);
		mSettleScroller.forceFinished(true);
		mAnimationMode = MODE_NONE;
	}

	private final Runnable mAnimationStep = new Runnable() {

		@Override
		public void run() {
			Scroller scroller = mAnimationMode == MODE_FLING ? mFlingScroller : mSettleScroller;
			boolean running = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - mLastScrollY;
			mLastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (mAnimationMode == MODE_FLING && !mCyclic && atEnd(delta)) {
				// A plain wheel that reached its end needs no more fling.
				scroller.forceFinished(true);
				running = false;
			}
			if (running && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (mAnimationMode == MODE_FLING) {
				mAnimationMode = MODE_NONE;
				settle();
			} else {
				mAnimationMode = MODE_NONE;
				if (Math.abs(mScrollingOffset) >= getItemHeight() / 2f) {
					// Rounding left the rows just short of a whole item; settle the rest.
					settle();
				} else {
					finishScrolling();
				}
			}
		}
	};

	private boolean atEnd(int delta) {
		int count = getItemsCount();
		return mScrollingOffset == 0
				&& ((delta > 0 && mCurrentItem == 0) || (delta < 0 && mCurrentItem == count - 1));
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		if (mIsScrollingPerformed) {
			Log.d(TAG, "detached while scrolling");
			finishScrolling();
		}
		super.onDetachedFromWindow();
	}
}
