/*
 * Draws a horizontal progress bar whose percentage label rides just after the filled part.
 * setProgress clamps the value and schedules a redraw; onDraw then splits the width into a filled
 * line, the label and an unfilled line. onMeasure asks for enough height for the taller of the
 * text and the thicker stroke.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with its percentage drawn on the bar, just after the filled part:
 * filled line, "42%", unfilled line. Progress runs from 0 to 100. setProgress may be called from
 * any thread.
 */
public class NumberProgressBar extends View {

	private static final int MAX_PROGRESS = 100;
	private static final int REACHED_COLOR = 0xFF40B1F3;
	private static final int UNREACHED_COLOR = 0xFFCCCCCC;
	private static final float REACHED_HEIGHT_DP = 2.5f;
	private static final float UNREACHED_HEIGHT_DP = 1.5f;
	private static final float TEXT_SIZE_SP = 12f;
	private static final float TEXT_OFFSET_DP = 4f;

	private Paint mReachedPaint;
	private Paint mUnreachedPaint;
	private Paint mTextPaint;
	private float mTextOffset;
	/**
	 * Kept in 0..100 by setProgress and read by onDraw on each redraw.
	 */
	private int mProgress;

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mReachedPaint.setColor(REACHED_COLOR);
		mReachedPaint.setStrokeWidth(REACHED_HEIGHT_DP * density);

		mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mUnreachedPaint.setColor(UNREACHED_COLOR);
		mUnreachedPaint.setStrokeWidth(UNREACHED_HEIGHT_DP * density);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(REACHED_COLOR);
		mTextPaint.setTextSize(TEXT_SIZE_SP * scaledDensity);

		mTextOffset = TEXT_OFFSET_DP * density;
	}

	/**
	 * @param progress percent done, clamped to 0..100
	 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
		// postInvalidate queues the redraw on the UI thread, which is what lets setProgress be
		// called from any thread.
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	public int getMax() {
		return MAX_PROGRESS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textHeight = (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent());
		int barHeight = (int) Math.ceil(Math.max(mReachedPaint.getStrokeWidth(), mUnreachedPaint.getStrokeWidth()));
		int wantedHeight = Math.max(textHeight, barHeight) + getPaddingTop() + getPaddingBottom();
		// The wanted width is four widths of the widest label, "100%", plus padding; resolveSize
		// may still shrink it.
		int wantedWidth = (int) mTextPaint.measureText("100%") * 4 + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		String text = mProgress + "%";
		float textWidth = mTextPaint.measureText(text);
		// The text and its gaps take their room out of the bar, so 100% still fits at the end.
		float barLength = right - left - textWidth - mTextOffset * 2;
		if (barLength < 0) {
			barLength = 0;
		}
		// The filled length is a share of barLength, not of the whole width. For example, with 300
		// px inside the padding, a 30 px label "50%" and an 8 px offset: barLength = 300 - 30 - 16
		// = 254, so the fill ends 127 px from left.
		float reachedEnd = left + barLength * mProgress / MAX_PROGRESS;
		if (mProgress > 0) {
			canvas.drawLine(left, centerY, reachedEnd, centerY, mReachedPaint);
		}

		// At 0% no filled line is drawn, so the label starts at the left edge with no leading gap.
		float textStart = mProgress > 0 ? reachedEnd + mTextOffset : left;
		// ascent is negative, so this shifts the baseline to put the text's vertical centre on
		// centerY.
		float baseline = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(text, textStart, baseline, mTextPaint);

		float unreachedStart = textStart + textWidth + mTextOffset;
		// When the view is too narrow, the label can run up to or past the right edge; then the
		// unfilled line is skipped.
		if (unreachedStart < right) {
			canvas.drawLine(unreachedStart, centerY, right, centerY, mUnreachedPaint);
		}
	}
}
