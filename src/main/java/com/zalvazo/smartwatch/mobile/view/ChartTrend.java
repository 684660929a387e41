/*
 * Draws one bar of a trend chart onto a canvas and paint supplied by the caller, with a value
 * label at its top and a date label under its base. The scale puts a value equal to maxNum 25
 * density units below the top of the canvas. After setIsSleep, the label shows sleep data from the
 * light and deep durations, and its position comes from their sum rather than from h. setIsDate
 * chooses between a horizontal centered label and a small label rotated to run up the bar's right
 * edge.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

public class ChartTrend {
    private float x, w = 40;
    private float h;
    private float total_y;
    private float standard;
    private float maxNum;
    private int color;
    private String date_title;
    private float light, deep;// 深睡轻睡时长
    private boolean isSleep; // 是否为睡眠图片
    private Context context;
    private boolean isDate;

    public ChartTrend(Context context) {
        this.context = context;
    }

    public void setIsSleep(float light, float deep) {
        this.light = light;
        this.deep = deep;
        isSleep = true;
    }

    public void setMaxMum(float maxNum) {// 需要传递的Y坐标最大值
        this.maxNum = maxNum;
    }

    public void setTotal_y(float total_y) {
        this.total_y = total_y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getX() {
        return x;
    }

    public void setIsDate(boolean isDate) {
        this.isDate = isDate;
    }

    public void setText(String title) {
        this.date_title = title;
    }

    public void setW(float w) {
        this.w = w;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public void setH(float h) {
        this.h = h;
    }

    public void drawSelf(Canvas canvas, Paint paint) {
        float density = DisplayUtil.display(context);
        paint.setColor(color);
        float top;
        float shitop;// 睡眠
        // Height available to the bars: total_y minus 25 density units, the space a value equal to
        // maxNum fills.
        float display = total_y - 25 * DisplayUtil.display(context);

        float text_h = 0;
        if (h > 0) {// 默认保留一位小数
            // Rounds to one decimal: 7.46 becomes 75 / 10 = 7.5; values of 0 or below stay 0 and
            // get an empty label.
            text_h = Math.round(h * 10) / 10f;
        }
        // Example with total_y 300 and display 250: h 5 and maxNum 10 give a top of 175, or 237.5
        // when standard exceeds maxNum and the height is halved.
        if (maxNum < standard) {// 如果最大值小于标准值则需要多减去一个比列。
            top = total_y - h * display / maxNum / 2;// 趋势图片
            shitop = total_y - (light + deep) * display / maxNum / 2;// 睡眠图片
        } else {
            top = total_y - h * display / maxNum;// 趋势图片
            shitop = total_y - (light + deep) * display / maxNum;// 睡眠图片
        }

        float left;
        float right;
        float bottom = total_y;
        left = x;
        right = x + w;
        canvas.drawRect(left, top, right, bottom, paint);
        // isSleep is only ever set to true, by setIsSleep.
        if (isSleep) {
            if (isDate) {
                if (light > 0 || deep > 0) {
                    paint.setTextSize(14 * density);
                    // Light sleep as a truncated whole percentage of total sleep: light 90 and
                    // deep 30 give "75%".
                    String shuifen = (int) ((light / (light + deep)) * 100) + "%";
                    float temp = x + w / 2 - paint.measureText(shuifen + "") / 2;
                    canvas.drawText(shuifen, temp, shitop - 5 * density, paint);
                }
            } else {
                if (light > 0 || deep > 0) {
                    paint.setColor(0xfffb940b);
                    paint.setTextSize(8 * density);
                    // Total minutes as hours and minutes: 150 gives "2h30'".
                    String h = (int) (light + deep) / 60 + "h" + ((int) (light + deep) % 60) + "'";
                    float x2 = x + w;
                    canvas.save();
                    canvas.translate(x2, shitop - 1 * density);
                    // Rotating by -90 degrees about the bar's top-right corner makes the text run
                    // upward along the right edge.
                    canvas.rotate(-90);
                    canvas.drawText(h, 0, 0, paint);
                    canvas.restore();
                }
            }

        } else {
            paint.setColor(0xfffb940b);
            if (isDate) {
                paint.setTextSize(14 * density);
                // A zero value draws an empty label.
                String str = text_h == 0 ? "" : text_h + "";
                float y = x + w / 2 - paint.measureText(str + "") / 2;
                canvas.drawText(str + "", y, top - 5 * density, paint);
            } else {
                paint.setTextSize(8 * density);
                canvas.save();
                String h1 = text_h == 0 ? "" : text_h + "";
                float x2 = x + w;
                canvas.translate(x2, top - 1 * density);
                canvas.rotate(-90);
                canvas.drawText(h1 + "", 0, 0, paint);
                canvas.restore();
            }
        }
        // 日期
        paint.setColor(Color.GRAY);
        paint.setTextSize(12 * density);
        // The date is centered under the bar, 12 density units below its base.
        float temp = x + w / 2 - paint.measureText(date_title) / 2;
        canvas.drawText(date_title, temp, total_y + 12 * density, paint);
    }
}
