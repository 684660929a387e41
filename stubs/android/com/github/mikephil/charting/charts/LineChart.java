// Stand-in for MPAndroidChart 1.x's LineChart (1.x is not served by any registry): draws each series
// of LineData as a line through its values, with a circle at each value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each series as straight segments through the entries that isShownByPhase lets through,
 * then circles on them; MPAndroidChart's LineChart can also draw cubic curves and filled areas,
 * which this stub never does.
 */
public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float getXPos(int xIndex) {
		return mContentRect.left + xIndex * mContentRect.width() / Math.max(1, getXValCount() - 1);
	}

	@Override
	protected void drawData(Canvas canvas) {
		Path path = new Path();
		for (LineDataSet set : mData.getDataSets()) {
			path.reset();
			boolean first = true;
			for (Entry e : set.getYVals()) {
				if (!isShownByPhase(e)) {
					continue;
				}
				float x = getXPos(e.getXIndex());
				float y = getYPos(e.getVal());
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
			mRenderPaint.setStyle(Paint.Style.STROKE);
			mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
			mRenderPaint.setColor(set.getColor(0));
			canvas.drawPath(path, mRenderPaint);
			if (set.getCircleSize() > 0) {
				mRenderPaint.setStyle(Paint.Style.FILL);
				mRenderPaint.setColor(set.getCircleColor());
				for (Entry e : set.getYVals()) {
					if (isShownByPhase(e)) {
						canvas.drawCircle(getXPos(e.getXIndex()), getYPos(e.getVal()), dp(set.getCircleSize()),
								mRenderPaint);
					}
				}
			}
		}
	}

	@Override
	protected void drawHighlight(Canvas canvas, int setIndex, Entry e) {
		LineDataSet set = mData.getDataSets().get(setIndex);
		float x = getXPos(e.getXIndex());
		float y = getYPos(e.getVal());
		mRenderPaint.setStyle(Paint.Style.STROKE);
		mRenderPaint.setStrokeWidth(dp(1));
		mRenderPaint.setColor(set.getHighLightColor());
		canvas.drawLine(x, mContentRect.top, x, mContentRect.bottom, mRenderPaint);
		canvas.drawLine(mContentRect.left, y, mContentRect.right, y, mRenderPaint);
	}
}
