// Stand-in for MPAndroidChart 1.x's BarChart (1.x is not served by any registry): draws each value of
// BarData as a bar in its x slot, series side by side.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

	/** Part of an x slot left empty between bars. */
	private static final float SLOT_SPACE = 0.15f;

	private boolean m3DEnabled;
	private boolean mDrawBarShadow;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A darker strip on each bar's right side. */
	public void set3DEnabled(boolean enabled) {
		m3DEnabled = enabled;
		invalidate();
	}

	/** A grey bar behind each bar over the whole height. */
	public void setDrawBarShadow(boolean enabled) {
		mDrawBarShadow = enabled;
		invalidate();
	}

	private float getSlotWidth() {
		return mContentRect.width() / getXValCount();
	}

	@Override
	protected float getXPos(int xIndex) {
		return mContentRect.left + (xIndex + 0.5f) * getSlotWidth();
	}

	@Override
	protected float getXLabelPos(int i) {
		return getXLabels().isCenterXLabelTextEnabled() ? getXPos(i) : mContentRect.left + i * getSlotWidth();
	}

	private float barLeft(int setIndex, int setCount, Entry e) {
		float slot = getSlotWidth();
		float barWidth = slot * (1f - SLOT_SPACE) / setCount;
		return mContentRect.left + e.getXIndex() * slot + slot * SLOT_SPACE / 2f + setIndex * barWidth;
	}

	@Override
	protected void drawData(Canvas canvas) {
		List<BarDataSet> sets = mData.getDataSets();
		float barWidth = getSlotWidth() * (1f - SLOT_SPACE) / sets.size();
		float base = getYPos(getBaseValue());
		mRenderPaint.setStyle(Paint.Style.FILL);
		for (int s = 0; s < sets.size(); s++) {
			List<BarEntry> entries = sets.get(s).getYVals();
			for (int i = 0; i < entries.size(); i++) {
				BarEntry e = entries.get(i);
				if (!isShownByPhase(e)) {
					continue;
				}
				float left = barLeft(s, sets.size(), e);
				if (mDrawBarShadow) {
					mRenderPaint.setColor(0x22000000);
					canvas.drawRect(left, mContentRect.top, left + barWidth, mContentRect.bottom, mRenderPaint);
				}
				float top = getYPos(e.getVal());
				mRenderPaint.setColor(sets.get(s).getColor(i));
				canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), mRenderPaint);
				// The 3D look in this stub is only a darker strip over the right fifth of each
				// bar, where MPAndroidChart 1.x draws skewed top and side faces.
				if (m3DEnabled) {
					mRenderPaint.setColor(0x40000000);
					canvas.drawRect(left + barWidth * 0.8f, Math.min(top, base), left + barWidth, Math.max(top, base),
							mRenderPaint);
				}
			}
		}
	}

	@Override
	protected void drawHighlight(Canvas canvas, int setIndex, Entry e) {
		float left = barLeft(setIndex, mData.getDataSets().size(), e);
		float barWidth = getSlotWidth() * (1f - SLOT_SPACE) / mData.getDataSets().size();
		float top = getYPos(e.getVal());
		float base = getYPos(getBaseValue());
		mRenderPaint.setStyle(Paint.Style.FILL);
		mRenderPaint.setColor(0x78000000);
		canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), mRenderPaint);
	}
}
