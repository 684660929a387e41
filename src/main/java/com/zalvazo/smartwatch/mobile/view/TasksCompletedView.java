package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A ring showing how much of a goal is done: a light full circle with an arc in the ring colour
 * over it, starting at 12 o'clock and running clockwise. The progress is given in degrees, 0 to
 * 360, which is what the review screens publish while they animate the ring; 360 closes it.
 */
public class TasksCompletedView extends View {

	private static final String TAG = "TasksCompletedView";
	private static final int MAX_PROGRESS = 360;
	private static final int DEFAULT_RING_COLOR = 0xFF5BA544;
	private static final int DEFAULT_CIRCLE_COLOR = 0xFFE5E5E5;
	private static final float STROKE_WIDTH_DP = 8f;

	private Paint mCirclePaint;
	private Paint mRingPaint;
	private final RectF mOval = new RectF();
	private int mProgress;

	public TasksCompletedView(Context context) {
		this(context, null);
	}

	public TasksCompletedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TasksCompletedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float strokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(strokeWidth);
		mCirclePaint.setColor(DEFAULT_CIRCLE_COLOR);

		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(strokeWidth);
		mRingPaint.setStrokeCap(Paint.Cap.ROUND);
		mRingPaint.setColor(DEFAULT_RING_COLOR);
	}

	/**
	 * @param progress degrees of the ring to fill, clamped to 0..360
	 */
	public void setProgress(Integer progress) {
		int value = progress == null ? 0 : progress.intValue();
		mProgress = Math.max(0, Math.min(MAX_PROGRESS, value));
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * @param color a colour string as Color.parseColor reads it, e.g. "#28a1e6"
	 */
	public void setRingColor(String color) {
		try {
			mRingPaint.setColor(Color.parseColor(color));
			postInvalidate();
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "bad ring colour " + color);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		// Half a stroke is kept clear so the ring is not clipped at the edges.
		float half = mCirclePaint.getStrokeWidth() / 2f;
		float radius = Math.min(width, height) / 2f - half;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		canvas.drawCircle(cx, cy, radius, mCirclePaint);
		if (mProgress > 0) {
			canvas.drawArc(mOval, -90, mProgress, false, mRingPaint);
		}
	}
}
