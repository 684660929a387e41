/*
 * Draws one bar of a bar chart onto a canvas and paint supplied by the caller. The caller sets the
 * position, the width and either a fixed band index or a value through setH, then calls drawSelf.
 * An optional time label is drawn slanted beneath the bar. Vertical positions are in
 * density-scaled pixels, and the bar's bottom edge is fixed at 149 units.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class Chart {
    private float x;
    private float w;
    private double h;
    private float index;
    private float total_y = 307;
    private Context context;
    private int color;
    private boolean drawTime = false;
    private String showTimeStr = null;
    private float displayPx;

    public Chart(Context context) {
        this.context = context;
        displayPx = DisplayUtil.display(context);
    }

    public float getX() {
        return x;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setW(float w) {
        this.w = w;
    }

    public void setIndex(float index) {
        this.index = index;
    }

    public void SetTotal_y(float togal) {
        this.total_y = togal;
    }

    public void setX(float x) {
        this.x = x;
    }

    public double getH() {
        return h;
    }

    public void setDrawTime(boolean drawTime, String time) {
        this.drawTime = drawTime;
        this.showTimeStr = time;
    }

    public void setH(double d) {
        // Example with total_y 307 at density 2: d 0.5 gives 307 - 100 * 1.5 * 2 = 7, the bar's
        // top edge in pixels.
        this.h = total_y - 100 * (1 + d) * DisplayUtil.display(context);  //总高度减去空白，再按比例算出数值
    }

    public void drawSelf(Canvas canvas, Paint paint) {
        float left = x;
        float right = left + w;
        float top;
        float bottom = 149 * DisplayUtil.display(context);

        // Indexes 0, 1, 2 and 4 select a fixed color and top edge; any other index uses h and the
        // paint's current color, since the color field is not applied here.
        if (index == 0) {
            paint.setColor(0xfffeb236);
            top = 100 * displayPx;
        } else if (index == 1) {
            paint.setColor(0xffaee1f1);
            top = 50 * displayPx;
        } else if (index == 2) {
            paint.setColor(0xff609bce);
            top = 0 * displayPx;
        } else if (index == 4) {
            paint.setColor(0x00000000);
            top = 150 * displayPx;
        }else {
            top = (float) h;
        }
        canvas.drawRect(left, top, right, bottom, paint);
        if (drawTime) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(10 * displayPx);
            canvas.save();
            // Shifts the label 10 px left when x allows it, and otherwise keeps it at x so it does
            // not start left of the canvas origin.
            if (x >= 10) {
                canvas.translate(x - 10, 180 * DisplayUtil.display(context));
            } else {
                canvas.translate(x, 180 * DisplayUtil.display(context));
            }
            // Rotating by -65 degrees slants the label upward to the right.
            canvas.rotate(-65);
            canvas.drawText(showTimeStr, 0, 0, paint);
            canvas.restore();
        }
    }

}
