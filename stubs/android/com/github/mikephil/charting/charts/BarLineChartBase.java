// Stand-in for MPAndroidChart 1.x's shared chart base (1.x is not served by any registry): the settings
// BarChart and LineChart share, the grid, labels, legend, value selection by tap and the marker.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;

/**
 * Draws the data of T plainly in onDraw: the values map linearly into the content area, with the
 * y range from the data's lowest to highest value (taking in 0 when startAtZero is set). Sizes
 * given by the app (text, widths, legend form) are in dp. A tap selects the nearest value and tells
 * the OnChartValueSelectedListener; a tap on the selected value, or far from any, clears it.
 * Dragging and pinch zoom are accepted as settings but the chart doesn't zoom.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

	protected T mData;
	private String mNoDataText = "No chart data available.";
	private String mNoDataTextDescription;
	private String mDescription = "";
	private String mUnit = "";
	private boolean mDrawYValues = true;
	private int mMaxVisibleValueCount = 100;
	private boolean mPinchZoom;
	private boolean mDragScaleEnabled = true;
	private boolean mDrawVerticalGrid = true;
	private boolean mDrawHorizontalGrid = true;
	private boolean mDrawGridBackground = true;
	private boolean mDrawBorder = true;
	private boolean mDrawYLabels = true;
	private boolean mDrawLegend = true;
	private boolean mStartAtZero = true;
	private boolean mTouchEnabled = true;
	private int mGridColor = 0xFFD0D0D0;
	private float mGridWidth = 1f;
	private float mValueTextSize = 9f;
	private MarkerView mMarkerView;
	private OnChartValueSelectedListener mSelectionListener;
	private final XLabels mXLabels = new XLabels();
	private final YLabels mYLabels = new YLabels();
	private final Legend mLegend = new Legend();

	private float mPhaseX = 1f;
	private float mPhaseY = 1f;
	private Entry mHighlightEntry;
	private int mHighlightSetIndex = -1;
	private float mYMin;
	private float mYMax;
	protected final RectF mContentRect = new RectF();
	protected final float mDensity;
	protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mGridPaint = new Paint();

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mGridPaint.setStyle(Paint.Style.STROKE);
		mValuePaint.setTextAlign(Paint.Align.CENTER);
		mValuePaint.setColor(0xFF3F3F3F);
	}

	/** Draws every series of mData into mContentRect. */
	protected abstract void drawData(Canvas canvas);

	/** Marks the selected entry of the series at setIndex. */
	protected abstract void drawHighlight(Canvas canvas, int setIndex, Entry e);

	/** The x position of an x index in mContentRect. */
	protected abstract float getXPos(int xIndex);

	/** The x position of the x label at index i. */
	protected float getXLabelPos(int i) {
		return getXPos(i);
	}

	protected int getXValCount() {
		return Math.max(1, mData.getXVals().size());
	}

	/** The y position of a value in mContentRect, scaled by the y animation. */
	protected float getYPos(float val) {
		float range = mYMax - mYMin;
		float scaled = (val - mYMin) * mPhaseY;
		return mContentRect.bottom - scaled / range * mContentRect.height();
	}

	/** The value bars grow from: 0 when in range, else the nearer end of the range. */
	protected float getBaseValue() {
		return Math.max(mYMin, Math.min(mYMax, 0f));
	}

	/** Whether the x animation has reached the entry yet. */
	protected boolean isShownByPhase(Entry e) {
		return e.getXIndex() <= mPhaseX * getXValCount();
	}

	protected float dp(float value) {
		return value * mDensity;
	}

	public void setData(T data) {
		mData = data;
		mHighlightEntry = null;
		mHighlightSetIndex = -1;
		invalidate();
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
		invalidate();
	}

	public void setNoDataTextDescription(String text) {
		mNoDataTextDescription = text;
		invalidate();
	}

	public void setDescription(String description) {
		mDescription = description;
		invalidate();
	}

	public void setUnit(String unit) {
		mUnit = unit;
		invalidate();
	}

	public String getUnit() {
		return mUnit;
	}

	public void setDrawYValues(boolean enabled) {
		mDrawYValues = enabled;
		invalidate();
	}

	public void setMaxVisibleValueCount(int count) {
		mMaxVisibleValueCount = count;
		invalidate();
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
		invalidate();
	}

	public void setValueTypeface(Typeface typeface) {
		mValuePaint.setTypeface(typeface);
		invalidate();
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public void setDragScaleEnabled(boolean enabled) {
		mDragScaleEnabled = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setDrawVerticalGrid(boolean enabled) {
		mDrawVerticalGrid = enabled;
		invalidate();
	}

	public void setDrawHorizontalGrid(boolean enabled) {
		mDrawHorizontalGrid = enabled;
		invalidate();
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
		invalidate();
	}

	public void setDrawBorder(boolean enabled) {
		mDrawBorder = enabled;
		invalidate();
	}

	public void setGridColor(int color) {
		mGridColor = color;
		invalidate();
	}

	public void setGridWidth(float width) {
		mGridWidth = width;
		invalidate();
	}

	public void setDrawYLabels(boolean enabled) {
		mDrawYLabels = enabled;
		invalidate();
	}

	public void setDrawLegend(boolean enabled) {
		mDrawLegend = enabled;
		invalidate();
	}

	public void setStartAtZero(boolean enabled) {
		mStartAtZero = enabled;
		invalidate();
	}

	public void setMarkerView(MarkerView markerView) {
		mMarkerView = markerView;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		mSelectionListener = listener;
	}

	public XLabels getXLabels() {
		return mXLabels;
	}

	public YLabels getYLabels() {
		return mYLabels;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void animateX(int durationMillis) {
		animateXY(durationMillis, 0);
	}

	public void animateXY(int xDurationMillis, int yDurationMillis) {
		if (xDurationMillis > 0) {
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(xDurationMillis);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					mPhaseX = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}
		if (yDurationMillis > 0) {
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(yDurationMillis);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					mPhaseY = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getEntryCount() == 0) {
			drawNoData(canvas);
			return;
		}
		computeRange();
		computeContentRect();
		if (mDrawGridBackground) {
			mRenderPaint.setStyle(Paint.Style.FILL);
			mRenderPaint.setColor(0xFFF0F0F0);
			canvas.drawRect(mContentRect, mRenderPaint);
		}
		drawGrid(canvas);
		drawData(canvas);
		drawValues(canvas);
		drawXLabels(canvas);
		drawLegendAndDescription(canvas);
		if (mHighlightEntry != null) {
			drawHighlight(canvas, mHighlightSetIndex, mHighlightEntry);
			if (mMarkerView != null) {
				mMarkerView.refreshContent(mHighlightEntry, mHighlightSetIndex);
				mMarkerView.draw(canvas, getXPos(mHighlightEntry.getXIndex()), getYPos(mHighlightEntry.getVal()));
			}
		}
	}

	private void drawNoData(Canvas canvas) {
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(dp(12));
		mTextPaint.setColor(0xFF3F3F3F);
		mTextPaint.setTypeface(null);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		if (!TextUtils.isEmpty(mNoDataText)) {
			canvas.drawText(mNoDataText, x, y, mTextPaint);
		}
		if (!TextUtils.isEmpty(mNoDataTextDescription)) {
			canvas.drawText(mNoDataTextDescription, x, y + dp(16), mTextPaint);
		}
	}

	private void computeRange() {
		mYMin = mData.getYMin();
		mYMax = mData.getYMax();
		if (mStartAtZero) {
			mYMin = Math.min(0f, mYMin);
			mYMax = Math.max(0f, mYMax);
		}
		if (mYMax - mYMin <= 0f) {
			mYMax = mYMin + 1f;
		}
	}

	private String formatValue(float value) {
		return Utils.formatNumber(value, value == (int) value ? 0 : 1, true) + (mUnit != null ? mUnit : "");
	}

	private void applyLabelPaint(float textSizeDp, int color, Typeface typeface, Paint.Align align) {
		mTextPaint.setTextSize(dp(textSizeDp));
		mTextPaint.setColor(color);
		mTextPaint.setTypeface(typeface);
		mTextPaint.setTextAlign(align);
	}

	private boolean hasLegend() {
		if (!mDrawLegend) {
			return false;
		}
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			if (!TextUtils.isEmpty(set.getLabel())) {
				return true;
			}
		}
		return false;
	}

	private void computeContentRect() {
		float left = getPaddingLeft() + dp(8);
		if (mDrawYLabels) {
			applyLabelPaint(10, mYLabels.getTextColor(), mYLabels.getTypeface(), Paint.Align.RIGHT);
			left += Math.max(mTextPaint.measureText(formatValue(mYMax)), mTextPaint.measureText(formatValue(mYMin)))
					+ dp(4);
		}
		float top = getPaddingTop() + dp(8) + (mDrawYValues ? dp(mValueTextSize) : 0);
		float bottom = getHeight() - getPaddingBottom() - dp(mXLabels.getTextSize()) - dp(6);
		if (hasLegend()) {
			bottom -= dp(9) + dp(8);
		}
		if (!TextUtils.isEmpty(mDescription)) {
			bottom -= dp(12);
		}
		float right = getWidth() - getPaddingRight() - dp(8);
		mContentRect.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
	}

	private void drawGrid(Canvas canvas) {
		mGridPaint.setColor(mGridColor);
		mGridPaint.setStrokeWidth(dp(mGridWidth));
		int count = mYLabels.getLabelCount();
		applyLabelPaint(10, mYLabels.getTextColor(), mYLabels.getTypeface(), Paint.Align.RIGHT);
		// Y labels and horizontal grid lines split the exact data range into even steps, so labels
		// can show uneven numbers, where MPAndroidChart rounds the label step to a significant
		// value.
		for (int i = 0; i < count; i++) {
			float value = mYMin + i * (mYMax - mYMin) / (count - 1);
			float y = mContentRect.bottom - (float) i / (count - 1) * mContentRect.height();
			if (mDrawHorizontalGrid) {
				canvas.drawLine(mContentRect.left, y, mContentRect.right, y, mGridPaint);
			}
			if (mDrawYLabels) {
				canvas.drawText(formatValue(value), mContentRect.left - dp(4), y + mTextPaint.getTextSize() / 3f,
						mTextPaint);
			}
		}
		if (mDrawVerticalGrid) {
			int modulus = getXLabelModulus();
			for (int i = 0; i < mData.getXVals().size(); i += modulus) {
				float x = getXLabelPos(i);
				canvas.drawLine(x, mContentRect.top, x, mContentRect.bottom, mGridPaint);
			}
		}
		if (mDrawBorder) {
			canvas.drawRect(mContentRect, mGridPaint);
		}
	}

	/** Every how many x labels one is drawn, so that they don't overlap. */
	private int getXLabelModulus() {
		applyLabelPaint(mXLabels.getTextSize(), mXLabels.getTextColor(), mXLabels.getTypeface(), Paint.Align.CENTER);
		float widest = 0;
		for (String label : mData.getXVals()) {
			widest = Math.max(widest, mTextPaint.measureText(label != null ? label : ""));
		}
		float slot = mContentRect.width() / getXValCount();
		return Math.max(1, (int) Math.ceil((widest + dp(4)) / slot));
	}

	private void drawXLabels(Canvas canvas) {
		int modulus = getXLabelModulus();
		List<String> labels = mData.getXVals();
		// X labels always go below the content area in this stub, whatever position the XLabels
		// holds, where MPAndroidChart places them above the chart by default.
		float y = mContentRect.bottom + dp(4) + mTextPaint.getTextSize();
		for (int i = 0; i < labels.size(); i += modulus) {
			if (labels.get(i) != null) {
				canvas.drawText(labels.get(i), getXLabelPos(i), y, mTextPaint);
			}
		}
	}

	private void drawValues(Canvas canvas) {
		if (!mDrawYValues || mValueTextSize <= 0 || mData.getEntryCount() > mMaxVisibleValueCount) {
			return;
		}
		mValuePaint.setTextSize(dp(mValueTextSize));
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			for (Entry e : set.getYVals()) {
				if (isShownByPhase(e)) {
					canvas.drawText(formatValue(e.getVal()), getXPos(e.getXIndex()), getYPos(e.getVal()) - dp(4),
							mValuePaint);
				}
			}
		}
	}

	private void drawLegendAndDescription(Canvas canvas) {
		float bottom = getHeight() - getPaddingBottom() - dp(4);
		if (!TextUtils.isEmpty(mDescription)) {
			applyLabelPaint(9, 0xFF3F3F3F, null, Paint.Align.RIGHT);
			canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(8), bottom, mTextPaint);
			bottom -= dp(12);
		}
		if (!hasLegend()) {
			return;
		}
		applyLabelPaint(9, mLegend.getTextColor(), mLegend.getTypeface(), Paint.Align.LEFT);
		float form = dp(mLegend.getFormSize());
		float x = getPaddingLeft() + dp(8);
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			if (TextUtils.isEmpty(set.getLabel())) {
				continue;
			}
			if (form > 0) {
				mRenderPaint.setStyle(Paint.Style.FILL);
				mRenderPaint.setColor(set.getColor(0));
				// Each legend form is drawn as a circle in the first colour of its series, where
				// MPAndroidChart lets the Legend choose a square, circle or line form.
				canvas.drawCircle(x + form / 2f, bottom - dp(3), form / 2f, mRenderPaint);
				x += form + dp(4);
			}
			canvas.drawText(set.getLabel(), x, bottom, mTextPaint);
			x += mTextPaint.measureText(set.getLabel()) + dp(12);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled || mData == null || mData.getEntryCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			selectAt(event.getX());
			return true;
		default:
			return true;
		}
	}

	/** Selects the entry nearest to x, within half an x slot (at least 16dp). */
	private void selectAt(float x) {
		computeRange();
		computeContentRect();
		float tolerance = Math.max(dp(16), mContentRect.width() / getXValCount() / 2f);
		Entry nearest = null;
		int nearestSet = -1;
		float nearestDistance = tolerance;
		List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
			for (Entry e : sets.get(i).getYVals()) {
				float distance = Math.abs(getXPos(e.getXIndex()) - x);
				// Only the horizontal distance counts, and ties go to the later series, so among
				// series sharing an x index the last one is selected; MPAndroidChart also weighs
				// where the touch falls vertically to pick the series.
				if (distance <= nearestDistance) {
					nearest = e;
					nearestSet = i;
					nearestDistance = distance;
				}
			}
		}
		if (nearest == null || nearest == mHighlightEntry) {
			mHighlightEntry = null;
			mHighlightSetIndex = -1;
			invalidate();
			if (mSelectionListener != null) {
				mSelectionListener.onNothingSelected();
			}
			return;
		}
		mHighlightEntry = nearest;
		mHighlightSetIndex = nearestSet;
		invalidate();
		if (mSelectionListener != null) {
			mSelectionListener.onValueSelected(nearest, nearestSet);
		}
	}
}
