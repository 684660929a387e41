/*
 * Draws a trend bar chart across the view, one ChartTrend bar per value with a date text on
 * selected bars, then a baseline at three tenths of the screen height. The chart-type attribute
 * picks week mode, seven zero values labeled from TimeUtils.getLastDays, or month mode, one zero
 * value per day of the current month labeled 01, 02 and so on, so there is data to draw before
 * setData replaces it. With a second data array each bar is drawn stacked from both series;
 * otherwise a single series is colored by whether each value reaches 100.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChartViewTrend extends View {
    private static final String TimeFormatBase = "yyyy-MM-dd";
    private static final String TimeFormatDisplay = "MM.dd";
    private float[] dataScreen;
    private float[] dataScreen1;
    private String[] dataDate;
    private ChartTrend chart;
    private Paint paint;
    private float dispaly;
    private int height;
    private int width;
    private int margin;
    private Context mContext;
    /**
     * Read from the first TrendChartView attribute in initViews, default 0; any other value than 0
     * or 1 leaves the default arrays unset.
     */
    private int mChartViewType;//TODO 图表类型：0 为周，1 为月
    /**
     * Keyed by offset 0 to 6 in insertion order; only each entry's MM.dd display text feeds
     * dataDate.
     */
    private Map<Integer, TitleTimePackage> mTimeWeeks = new LinkedHashMap<Integer, TitleTimePackage>();
    /**
     * Keyed 0 to days-in-month minus 1; the labels in dataDate are built from the index, not from
     * these entries.
     */
    private Map<Integer, TitleTimePackage> mTimeMonths = new LinkedHashMap<Integer, TitleTimePackage>();

    public ChartViewTrend(Context context) {
        super(context);
        initViews(context, null);
    }

    public ChartViewTrend(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    public ChartViewTrend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // getInteger(0, 0) reads index 0 of the styleable array, so the chart type must be its
            // first declared attribute; the array is recycled right after.
            TypedArray ta =context.obtainStyledAttributes(attrs, R.styleable.TrendChartView);

            mChartViewType = ta.getInteger(0, 0);

            ta.recycle();
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        // Only the height is taken from the display; width comes from getWidth at draw time.
        this.height = display.getHeight();
        this.dispaly = DisplayUtil.display(context);
        this.mContext = context;
        this.margin = 0;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        if (mChartViewType == 0) {
            initTimeTitles();

        } else if (mChartViewType == 1) {
            initTimeMonthTitles();
        }
    }

    //TODO 传两组睡眠数据和日期
    public void setData(float[] dataScreen, float[] dataScreen1, String[] dataDate) {
        // Arrays are kept by reference; dataScreen1 must be at least as long as dataScreen and
        // dataDate must cover every index, since drawChart reads all three with the same index.
        this.dataScreen = dataScreen;
        this.dataScreen1 = dataScreen1;
        this.dataDate = dataDate;
    }

    /**
     * Leaves dataScreen1 as it was, so after a two-series call the stacked drawing stays on.
     */
    public void setData(float[] dataScreen, String[] dataDate) {
        this.dataScreen = dataScreen;
        this.dataDate = dataDate;
    }

    /**
     * Starts from 0, so an empty array or one with no positive value yields 0.
     */
    public float getMax(float[] screendata) {
        float maxmum = 0;
        for (int i = 0; i < screendata.length; i++) {
            if (screendata[i] > maxmum)
                maxmum = screendata[i];
        }
        return maxmum;
    }

    //TODO 画柱状图
    public void drawChart(Canvas canvas) {
        width = getWidth();
        // Splits the width minus 10 scaled pixels into 2n + 1 equal slots; e.g. width 1080, factor
        // 3 and 7 values give (1080 - 30) / 15 = 70. Each bar is one slot wide.
        float i = (width - dispaly * 10) / (dataScreen.length * 2 + 1);

        this.paint.setColor(-5316111);
        // j starts at the 5-pixel scaled left margin; after each bar it takes that bar's getX, and
        // every later bar is set 2 * i past it.
        float j = dispaly * 5 + 0;
        for (int k = 0; k < dataScreen.length; k++) {
            this.chart = new ChartTrend(this.mContext);
            this.chart.setStandard(100);
            // Drawing height is 3/10 of the screen height, matching the baseline level in
            // drawLine.
            this.chart.setTotal_y(this.height / 10.0F * 3.0F);

            if (k == 0) {
                this.chart.setX(i + j);
            } else {
                this.chart.setX(i * 2 + j + margin);
            }

            //TODO 一周显示每天的日期
            if (dataScreen.length == 7) {
                this.chart.setIsDate(true);
                this.chart.setText(this.dataDate[k]);
            } else {
                this.chart.setIsDate(false);
                if (k % 2 == 0)//TODO  一个月每隔一天显示
                    this.chart.setText(this.dataDate[k]);
                else
                    this.chart.setText("");
            }
            this.chart.setW(i);

            // Stacked drawing: the bar is first drawn at the sum of both values in one color, then
            // overdrawn at dataScreen1's value in another, so the lower part shows dataScreen1 and
            // the rest dataScreen. The scale maximum is the sum of both maxima, which no stacked
            // total can exceed.
            if (dataScreen1 != null) {
                // The date flag is cleared and set again only when dataScreen1 has seven entries,
                // so its length decides the label style here.
                this.chart.setIsDate(false);
                //TODO 第二组数据不为null的话，绘制叠加的睡眠条形图
                this.chart.setIsSleep(dataScreen1[k], dataScreen[k]);
                this.chart.setMaxMum(getMax(dataScreen) + getMax(dataScreen1));

                if (dataScreen1.length == 7)
                    this.chart.setIsDate(true);

                this.chart.setH(dataScreen1[k] + dataScreen[k]);
                this.chart.setColor(-5316111);
                this.chart.drawSelf(canvas, this.paint);

                this.chart.setColor(-10445874);
                this.chart.setH(dataScreen1[k]);
                this.chart.drawSelf(canvas, this.paint);
            } else {
                // Single series: values below the standard of 100 get one color, values of 100 or
                // more another.
                this.chart.setMaxMum(getMax(dataScreen));

                if (dataScreen[k] < 100)
                    this.chart.setColor(-85450);
                else
                    this.chart.setColor(-5316111);

                this.chart.setH(dataScreen[k]);
                this.chart.drawSelf(canvas, this.paint);
            }

            this.margin = 0;
            j = this.chart.getX();
        }
    }

    public void onDraw(Canvas canvas) {
        canvas.drawColor(0x80);
        // drawLine reads the width field, which only drawChart assigns, so the chart must be drawn
        // first.
        drawChart(canvas);
        drawLine(canvas);
    }

    public void drawLine(Canvas canvas) {
        this.paint.setStrokeWidth(2);
        canvas.drawLine(5 * dispaly, this.height / 10 * 3, width - dispaly * 5, this.height / 10 * 3, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getDayNum() {
        // Days in the current month from a default calendar at call time, e.g. 30 for a 30-day
        // month.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private void initTimeTitles() {
        // Seven entries for offsets 0 to 6, copied into dataDate in reverse, so entry 0 lands at
        // index 6 and entry 6 at index 0.
        mTimeWeeks.clear();

        for (int i = 0; i < 7; i++) {
            mTimeWeeks.put(i, new TitleTimePackage(
                    TimeUtils.getLastDays(i, TimeFormatBase),
                    TimeUtils.getLastDays(i, TimeFormatDisplay)));
        }

        dataDate = new String[mTimeWeeks.size()];
        dataScreen = new float[mTimeWeeks.size()];
        for (int i = 0; i < mTimeWeeks.size(); i++) {
            dataDate[mTimeWeeks.size() - i - 1] = mTimeWeeks.get(i).getTimeDisplay();
            dataScreen[mTimeWeeks.size() - i - 1] = 0;
        }
    }

    private void initTimeMonthTitles() {
        mTimeMonths.clear();

        // getDayNum is evaluated on every loop test; its count sets both array lengths, so a
        // 31-day month gives labels 01 through 31 with all values 0.
        for (int i = 0; i < getDayNum(); i++) {
            mTimeMonths.put(i, new TitleTimePackage(
                    TimeUtils.getDaysByDayOfMonth(i, TimeFormatBase),
                    i + ""));
        }

        dataDate = new String[mTimeMonths.size()];
        dataScreen = new float[mTimeMonths.size()];
        for (int i = 0; i < mTimeMonths.size(); i++) {
            dataDate[i] = String.format("%02d", i + 1);
            dataScreen[i] = 0;
        }
    }
}
