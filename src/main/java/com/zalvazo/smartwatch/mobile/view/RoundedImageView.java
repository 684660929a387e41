package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to a circle (an avatar). The image is scaled to cover
 * the largest circle that fits inside the padding, whatever the scale type. Any drawable works;
 * drawables other than bitmaps are first rendered into a bitmap.
 *
 * setTouchable(false) makes the view ignore touches, so a list row or a parent layout under it
 * gets the click instead. While touchable and pressed, the circle is drawn darkened.
 */
public class RoundedImageView extends ImageView {

	private static final String TAG = "RoundedImageView";
	private static final int PRESSED_COLOR = 0x40000000;

	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();
	private boolean mTouchable = true;

	// Reused to render drawables that are not bitmaps.
	private Bitmap mCachedBitmap;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPressedPaint.setColor(PRESSED_COLOR);
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
		if (!touchable) {
			setPressed(false);
		}
	}

	public boolean isTouchable() {
		return mTouchable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchable) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		Bitmap bitmap = getBitmap(drawable, contentWidth, contentHeight);
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}

		float radius = Math.min(contentWidth, contentHeight) / 2.0f;
		float cx = getPaddingLeft() + contentWidth / 2.0f;
		float cy = getPaddingTop() + contentHeight / 2.0f;

		// Centre-crop the bitmap onto the circle's bounding square.
		float diameter = radius * 2;
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		mShaderMatrix.reset();
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2.0f, cy - bitmap.getHeight() * scale / 2.0f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		mBitmapPaint.setColorFilter(getColorFilter());
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);

		if (mTouchable && isPressed()) {
			canvas.drawCircle(cx, cy, radius, mPressedPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
			return null;
		}
		// Other drawables (colours, fade-in transitions) are rendered again on every draw, so a
		// drawable that changes over time shows each frame. Only the bitmap is reused.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		try {
			if (mCachedBitmap == null || mCachedBitmap.getWidth() != w || mCachedBitmap.getHeight() != h) {
				mCachedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} else {
				mCachedBitmap.eraseColor(Color.TRANSPARENT);
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "no memory to render the drawable", e);
			mCachedBitmap = null;
			return null;
		}
		Canvas canvas = new Canvas(mCachedBitmap);
		// The drawable's bounds belong to the ImageView, so they are put back afterwards.
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		return mCachedBitmap;
	}
}
