// Stand-in for MPAndroidChart 1.x's MarkerView (1.x is not served by any registry): a layout a chart
// draws at the selected value, filled by refreshContent.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends FrameLayout {

	private float mXOffset;
	private float mYOffset;

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
		// Measured now, so the caller can size its offsets from getMeasuredWidth/Height.
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		measureAndLayout();
	}

	/** Fills the layout for the entry of the given series before it is drawn. */
	public abstract void refreshContent(Entry e, int dataSetIndex);

	public void setOffsets(float xOffset, float yOffset) {
		mXOffset = xOffset;
		mYOffset = yOffset;
	}

	/** Draws the marker with its offsets from the point (posX, posY). */
	public void draw(Canvas canvas, float posX, float posY) {
		measureAndLayout();
		canvas.save();
		canvas.translate(posX + mXOffset, posY + mYOffset);
		draw(canvas);
		canvas.restore();
	}

	private void measureAndLayout() {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
}
