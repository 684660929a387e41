/*
 * Draws a ring-shaped progress indicator: a full background circle, a colored arc placed by
 * mProgress and the selected ProgressType, optional centered text and a multi-line title below the
 * ring. The constructor calls start(), so the view animates by default. Each onDraw schedules the
 * next redraw and advances mProgress by one, wrapping from 99 to 0, until stop() clears the flag.
 * Text size and baseline depend on the view's width and height, so they are recomputed in onLayout
 * and whenever the text or typeface changes. Stroke widths and font sizes are given in
 * density-independent units and scaled by the display density.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BlueRingProgressView extends View {
    /**
     * Bounds for the automatic text sizing, in density-independent units; calcTextFontSize
     * multiplies them by mDensity.
     */
    public static final int MAX_FONT_SIZE = 25;
    public static final int MIN_FONT_SIZE = 5;

    private Paint mCirclePaint;
    /**
     * Delay between animation frames in milliseconds, one hundredth of the duration given to
     * start(long).
     */
    private long mAnimationDuration;
    private boolean mInAnimation;
    private float mDensity;
    private Paint mProgressPaint;
    private int mProgress;
    private String mText;
    private TextPaint mTextPaint;
    private ProgressType mType;
    private float mTextCenterY;
    /**
     * Ring bounds set through setOvalSize; when both stay 0 the ring fills the view instead.
     */
    private int mOvalHeight = 0;
    private int mOvalWidth = 0;
    private String mTitle;

    protected int mProgressColor;
    protected int mCircleColor;

    public BlueRingProgressView(Context context) {
        this(context, null);
    }

    public BlueRingProgressView(Context context, AttributeSet attrs) {
        // Defaults to a blue progress arc over a light gray background circle.
        this(context, attrs, 0, 0xff40b1f3, 0xffd3d3d3);
    }

    public BlueRingProgressView(Context context, AttributeSet attrs,
                                int defStyle, int progressColor, int circleColor) {
        super(context, attrs, defStyle);
        mProgressColor = progressColor;
        mCircleColor = circleColor;
        // Colors must be assigned before initialize(), which copies them into the paints.
        initialize();
    }

    private void calcTextCenterY() {
        if (!TextUtils.isEmpty(mText)) {
            Rect mBounds = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), mBounds);
            // Puts the baseline a third of the glyph height below the vertical middle, so the text
            // looks centered; it reads getHeight(), so the value is only meaningful after layout.
            mTextCenterY = getHeight() / 2.0f + mBounds.height() / 3f;
        }
    }

    private void calcTextFontSize() {
        if (!TextUtils.isEmpty(mText)) {
            //calc the font size
            mTextPaint.setTextSize(MAX_FONT_SIZE * mDensity);
            // Text may use the view width minus four background stroke widths; starting from the
            // maximum size, the loop shrinks the size by one pixel until the text fits or the
            // minimum is reached.
            float realTextWidth = getWidth() - mCirclePaint.getStrokeWidth() * 4;
            do{
                float len = mTextPaint.measureText(mText);

                if (len <= realTextWidth) {
                    break;
                }else {
                    mTextPaint.setTextSize(mTextPaint.getTextSize() - 1);
                }
            } while (mTextPaint.getTextSize() > mDensity * MIN_FONT_SIZE);
            // Example at density 2.625: the size starts at 65.625 px with a floor of 13.125 px;
            // one-pixel steps go from 13.625 to 12.625, the loop stops below the floor, and this
            // clamp raises the size back to 13.125.
            if (mTextPaint.getTextSize() < mDensity * MIN_FONT_SIZE) {
                mTextPaint.setTextSize(mDensity * MIN_FONT_SIZE);
            }
        }
    }

    /**
     * Also runs from setText and setTypeface; calls made before the first layout see zero width
     * and height, so the text drops to the minimum size until onLayout recalculates it.
     */
    private void calcTextProperty() {
        calcTextFontSize();
        calcTextCenterY();
    }

    private void drawProgress(Canvas canvas) {
        // Half the background stroke width; the bounds are inset by it so the stroke, drawn
        // centered on the path, stays inside the view or oval.
        float mStrokeWidth = mCirclePaint.getStrokeWidth() / 2.0f;
        // Centers an mOvalWidth by mOvalHeight box in the view: a 200 px view with a 160 px oval
        // and a 2 px half stroke gives left 22 and right 178.
        RectF rectF = new RectF((getWidth() - mOvalWidth) / 2 + mStrokeWidth, (getHeight() - mOvalHeight) / 2 + mStrokeWidth, (getWidth() + mOvalWidth) / 2 - mStrokeWidth, (getHeight() + mOvalHeight) / 2 - mStrokeWidth);

        // No oval size set: the ring uses the whole view, inset by the half stroke.
        if (mOvalWidth == 0 && mOvalHeight == 0) {
            rectF = new RectF(mStrokeWidth, mStrokeWidth, getWidth() - mStrokeWidth, getHeight() - mStrokeWidth);
        }

        switch (mType) {
            case Progress:
            default:
                // A fixed 45-degree segment starts at mProgress * 3.6 degrees, so the animation
                // moves it once around the ring per 100 steps; mProgress 25 starts it at 90
                // degrees, the bottom.
                canvas.drawArc(rectF, 0, 360, false, mCirclePaint);
                canvas.drawArc(rectF, 360 * (mProgress / 100.0f), 45, false, mProgressPaint);
                break;
            case PullToRefreshLeft:
                canvas.drawArc(rectF, 0, 360, false, mCirclePaint);
                // The arc starts 1.8 * mProgress degrees before 270 and sweeps 3.6 * mProgress, so
                // it grows evenly around the top of the ring; at mProgress 50 it runs from 180 to
                // 360, the upper half.
                canvas.drawArc(rectF, 270 + (-mProgress / 100.0f) * 180, 360 * (mProgress / 100.0f), false, mProgressPaint);
                break;
            case PullToRefreshUp:
                canvas.drawArc(rectF, 0, 360, false, mCirclePaint);
                // Same geometry as the left type, centered on the top of the ring.
                canvas.drawArc(rectF, 270 + (-mProgress / 100.0f) * 180, 360 * (mProgress / 100.0f), false, mProgressPaint);
                break;
            case PullToRefreshRight:
                canvas.drawArc(rectF, 0, 360, false, mCirclePaint);
                // Same growth, centered on 180 degrees, the left side of the ring.
                canvas.drawArc(rectF, 180 + (-mProgress / 100.0f) * 180, 360 * (mProgress / 100.0f), false, mProgressPaint);
                break;
            case PullToRefreshDown:
                canvas.drawArc(rectF, 0, 360, false, mCirclePaint);
                // Same growth, centered on 90 degrees, the bottom of the ring.
                canvas.drawArc(rectF, 90 + (-mProgress / 100.0f) * 180, 360 * (mProgress / 100.0f), false, mProgressPaint);
                break;
        }
    }

    private void initialize() {
        mType = ProgressType.Progress;

        mDensity = getContext().getResources().getDisplayMetrics().density;

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStrokeWidth(2.4f * mDensity);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeWidth(2.4f * mDensity);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text starts fully transparent; onDraw sets its alpha on every frame.
        mTextPaint.setColor(Color.argb(0, 255, 255, 255));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(MAX_FONT_SIZE * mDensity);

        start();
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public ProgressType getType() {
        return mType;
    }

    public boolean isInAnimation() {
        return mInAnimation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
        if (!TextUtils.isEmpty(mText)) {
            // Text alpha follows progress using integer math: mProgress 40 gives 40 * 255 / 100 =
            // 102.
            mTextPaint.setColor(Color.argb(Math.round(mProgress * 255 / 100), 255, 255, 255));
            // While animating, the text is drawn fully opaque rather than fading with the cycling
            // progress.
            if (mInAnimation) {
                mTextPaint.setColor(Color.argb(255, 255, 255, 255));
            }
            canvas.drawText(mText, getWidth() / 2.0f, mTextCenterY, mTextPaint);
        }
        if (!TextUtils.isEmpty(mTitle)) {
            // A new layout and title view are built on every draw and rendered straight onto this
            // canvas without being added to the view hierarchy.
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextViewMultilineEllipse childView = new TextViewMultilineEllipse(linearLayout.getContext());
            childView.setVisibility(View.VISIBLE);
            childView.setText(mTitle);
            childView.setSingleLine(false);
            childView.setMaxLines(3);
            childView.setTextSize(14.0f);
            childView.setGravity(Gravity.CENTER_HORIZONTAL);
            childView.setPadding(0,5,0,0);
            // Title alpha follows mProgress even while animating, unlike the text above.
            childView.setTextColor(Color.argb(Math.round(mProgress * 255 / 100), 255, 255, 255));
            childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.addView(childView);
            // Moves the origin to the bottom edge of the oval, or to the view's vertical middle
            // when no oval size is set, so the title is drawn below that line.
            canvas.translate(0, (getHeight() + mOvalHeight)/2);
            int width = getWidth();
            // The title layout is measured as a square the width of the view.
            int height = getWidth();
            linearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            linearLayout.layout(0, 0, width, height);
            linearLayout.draw(canvas);
        }
        if (mInAnimation) {
            // Schedules the next frame and advances the progress; the modulo wraps 99 back to 0,
            // so the animation never shows 100.
            postInvalidateDelayed(mAnimationDuration);
            mProgress++;
            mProgress = mProgress % 100;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Width and height are final here, so font size and baseline are recomputed against them.
        calcTextProperty();
    }

    /**
     * Set the background paint color
     * @param color
     */
    public void setCirclePaintColor(int color) {
        mCirclePaint.setColor(color);
    }

    /**
     * Set the oval size of the paint
     * @param width
     * @param height
     */
    public void setOvalSize(int width, int height) {
        // No redraw is requested; the new bounds take effect on the next draw.
        mOvalWidth = width;
        mOvalHeight = height;
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(int i) {
        // Both 0 and 100 are accepted.
        if (i < 0 || i > 100) {
            throw new IllegalArgumentException("progress should be between 0 and 100");
        }
        mProgress = i;
        invalidate();
    }

    /**
     * Set the progress paint color of the paint
     * @param color
     */
    public void setProgressPaintColor(int color) {
        mProgressPaint.setColor(color);
    }

    /**
     * Set the strokeWidth of the paint
     */
    public void setStrokeWidth(float backgroundStroke, float progressStroke) {
        // Values are in density-independent units; the background stroke also sets the text area
        // width and the ring inset.
        mCirclePaint.setStrokeWidth(mDensity * backgroundStroke);
        mProgressPaint.setStrokeWidth(mDensity * progressStroke);
    }

    /**
     * Set the text in the progress bar
     * @param text the text to show
     */
    public void setText(String text) {
        mText = text;
        calcTextProperty();
        invalidate();
    }

    public void setTitle(String Title){
        // Only stores the title; it appears on the next draw.
        mTitle = Title;
    }
    /**
     * Set the current progress to the specified type
     * @param type the name of the type progress
     */
    public void setType(ProgressType type) {
        mType = type;
    }

    /**
     * Set the typeface to be used in the text. note that not all Typeface
     * families actually have visible differences.
     * @param typeface the typeface to set.
     */
    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        calcTextProperty();
        invalidate();
    }

    public void start() {
        start(1000);
    }

    public void start(long duration) {
        mInAnimation = true;
        // Each duration is split into 100 frames: 1000 ms gives 10 ms per step, and durations
        // under 100 ms give a delay of 0.
        mAnimationDuration = duration / 100;
        postInvalidateDelayed(mAnimationDuration);
    }

    public void stop() {
        // mProgress keeps its last animated value; the invalidate draws one more frame without
        // scheduling another.
        mInAnimation = false;
        mAnimationDuration = 0;
        invalidate();
    }

    public static enum ProgressType {
        Progress(0),
        PullToRefreshLeft(1),
        PullToRefreshUp(2),
        PullToRefreshRight(3),
        PullToRefreshDown(4);

        /**
         * Integer code for each type, 0 to 4.
         */
        int mValue;

        ProgressType(int value) {
            mValue = value;
        }
    }
}
