/*
 * Draws a sleep chart: a gray baseline, a legend row of three labels with colored swatches, one
 * Chart bar per value, and slanted start and end time labels. setData and setTime supply parallel
 * value and time-string arrays. onDraw resets the label-spacing state, then runs drawLine,
 * drawLegend, drawChart and drawTitle in that order. drawChart treats the value 4 as a gap and,
 * from the runs of gaps around each bar, decides where to attach an hour:minute label cut from the
 * time strings by getDateTime.
 */
package com.zalvazo.smartwatch.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartView extends View {
	/**
	 * Half of this, scaled by px, is the reference height for the legend row in drawLegend.
	 */
	private static final int DISTANCE = 340;
	/**
	 * Scale factor from DisplayUtil.display, multiplied into most coordinates and sizes below.
	 */
	private float px;
	private float[] dataScreen;
	private String[] dataTime = null;
	private int width;
	private int height;
	/**
	 * Bars start at x = 20 and span width_sum, so they end 20 pixels before the right edge of the
	 * screen width.
	 */
	private int width_sum;
	private Chart chart;
	private Paint paint;

    /**
     * Index of the last bar given a time label in the current pass, used to keep labels apart.
     */
    private int preDrawPosition;
	
	private Context mContext;
	
	/**
	 * Matches any character, a word character, a colon, any character and a word character; e.g.
	 * "T08:30:15" gives "08:30" as the first match.
	 */
	private Pattern pattern = Pattern.compile(".\\w:.\\w");
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		px = DisplayUtil.display(context);
		
		this.width = display.getWidth();
		
		this.height = display.getHeight();
		this.width_sum = this.width - 40;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
	}

	/**
	 * The array is kept by reference and read on every draw, so its length sets the bar count;
	 * dataTime must have at least as many entries because labels index it by bar index.
	 */
	public void setData(float[] screen) {
		this.dataScreen = screen;
	}

	public void setTime(String[] dataTime) {
		this.dataTime = dataTime;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Centers the launcher icon on x + 30 with its top at y, decoding the bitmap from resources on
	 * every call.
	 */
	public void drawUp(Canvas canvas, int x, int y) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		canvas.drawBitmap(bitmap, x + 30
				- bitmap.getWidth() / 2, y, this.paint);
	}

	// TODO 获取数组的总和
	public int getIndexSum(int[] values) {
		// Returns the sum of all values, 0 for an empty array; the int sum wraps on overflow.
		int j = 0;
		for (int i = 0;; i++) {
			if (i >= values.length)
				return j;
			j += values[i];
		}
	}

	// TODO 画睡眠柱状图
	public void drawChart(Canvas canvas) {
		this.paint.setColor(Color.rgb(237, 232, 223));
		float j = 0.0F + 20.0F;

		if (this.dataScreen != null) {
            // offset is how many bars fit in 20 pixels, truncated; e.g. width_sum 1040 and 520
            // values give bar width 2 and offset 10. Two time labels must be more than offset bars
            // apart.
            int offset = (int)(20.0f/((float) this.width_sum / this.dataScreen.length));
      	  // Bar width; bar k sits at x = 20 + i * k, so the k == 0 branch below gives the same
      	  // position.
      	  float i =  ((float) this.width_sum / this.dataScreen.length);
            for (int k = 0; k < dataScreen.length; k++) {
                // A fresh Chart per bar keeps settings made for one bar from carrying over to the
                // next.
                this.chart = new Chart(this.mContext);
                this.chart.SetTotal_y(this.px * 250.0F);
                this.chart.setW(i);
                this.chart.setH(dataScreen[k]);

                if (k == 0)
                    this.chart.setX(j);
                else
                    this.chart.setX(i * k + j);
                // A gap gets a label only when it starts a run of at least three gaps after a
                // non-gap bar; the label shows that preceding bar's time. A gap followed by fewer
                // than two gaps takes the previous bar's value as its index. For the last two bars
                // setIndex is not called.
                if (dataScreen[k] == 4)//TODO 如果等于空值，在找到下一个值，画时间
                {
                    if (k < dataScreen.length - 2)//TODO 后面至少还有两个值
                    {
                        if (dataScreen[k + 1] == 4 && dataScreen[k + 2] == 4)//TODO 后两个也是空值，才需要画时间
                        {
                            this.chart.setIndex(dataScreen[k]);
                            if (k > 0 && dataScreen[k - 1] != 4 && (k - 1 - preDrawPosition > offset || k - 1 - preDrawPosition < 0)) {
                                this.chart.setDrawTime(true, getDateTime(this.dataTime[k - 1]));
                                preDrawPosition = k - 1;//TODO 记录上次画时间的位置，避免时间挨得太近
                            }
                        } else {
                            if (k > 0)
                                this.chart.setIndex(dataScreen[k - 1]);
                            else
                                this.chart.setIndex(dataScreen[k]);
                        }
                    }
                } else//如果不等于空值，前两个值都为空的话，才需要画时间
                {
                    // A non-gap bar after at least two gaps is labeled only if k > 2, the bar
                    // offset positions back is also a gap (or k <= offset), and the last label is
                    // more than offset bars behind. With offset 3 and no earlier label, bar 5
                    // after gaps at 2, 3 and 4 qualifies, since 5 - (-1) = 6 > 3.
                    this.chart.setIndex(dataScreen[k]);
                    //TODO 如果前面第 offset 个值不为空，那么不画时间
                    if (k > 2 && dataScreen[k - 1] == 4 && dataScreen[k - 2] == 4
                            && (k <= offset || dataScreen[k - offset] == 4)
                            && (k - preDrawPosition > offset || k - preDrawPosition < 0)) {
                        this.chart.setDrawTime(true, getDateTime(this.dataTime[k]));
                        preDrawPosition = k;//TODO 记录上次画时间的位置，避免时间挨得太近
                    }

                }
                this.chart.drawSelf(canvas, this.paint);
            }
            this.chart.getX();
        }
	}

	public void onDraw(Canvas canvas) {

        // Reset before drawChart so the spacing test compares only against labels from this pass.
        this.preDrawPosition = -1;
        drawLine(canvas);

		drawLegend(canvas);

        // Bars need dataTime and its first entry, since labels read it; drawTitle needs only
        // dataTime and reads its first and last entries.
        if(this.dataTime != null && this.dataTime[0] != null)
			drawChart(canvas);
		if(this.dataTime != null)
			drawTitle(canvas);
	}

	//TODO 画横线
	private void drawLine(Canvas canvas)
	{
		paint.setStrokeWidth(2 * px);
		paint.setColor(Color.GRAY);

		canvas.drawLine(10,  150 * px, width - 10, 150 * px, paint);
	}

	//TODO 画最大最小的时间
	private void drawTitle(Canvas canvas) {

		paint.setColor(Color.GRAY);

		paint.setTextSize(10 * px);
		canvas.save();

		// Each end label is drawn at the origin of a canvas moved to the label spot and turned 65
		// degrees counter-clockwise; save and restore keep these transforms away from later
		// drawing.
		canvas.translate(16, 180 * px);
		canvas.rotate(-65);
		if(dataTime.length==1)//TODO 只有一个时间时，起始时间取前 300 秒
		{
			canvas.drawText(getDateTime(TimeUtils.getLastTimeSec(dataTime[0], 300)), 0, 0, paint);
		}else
		{
			canvas.drawText(getDateTime(dataTime[0]), 0, 0, paint);
		}
		canvas.restore();
		canvas.save();

		// The end label sits 30 pixels left of the right edge, at the same height as the start
		// label.
		canvas.translate(width - 30, 180 * px);
		canvas.rotate(-65);

		canvas.drawText(getDateTime(dataTime[dataTime.length-1]), 0, 0,
				paint);
        canvas.restore();
	}

	private void drawLegend(Canvas canvas) {
		// Labels go left to right, each after the measured width of the previous one plus a gap of
		// 20 or 30 scaled pixels; each swatch is a 15-pixel scaled square ending a few scaled
		// pixels before its label.
		paint.setTextSize(DisplayUtil.sp2px(getContext(), 16));
		paint.setStrokeWidth(5);
		paint.setColor(Color.GRAY);

		float target = 30 * px;
		canvas.drawText(getContext().getString(R.string.sleep_deep), target,
				DISTANCE * px / 2 + 25 * px, paint);
		float lightTarget = paint.measureText(getContext().getString(R.string.sleep_deep)) + target + 20 * px;
		canvas.drawText(getContext().getString(R.string.sleep_light), lightTarget,
				DISTANCE * px / 2 + 25 * px, paint);
		float rouseTarget = paint.measureText(getContext().getString(R.string.sleep_light)) + lightTarget + 30 * px;
		canvas.drawText(getContext().getString(R.string.rouse), rouseTarget, DISTANCE * px / 2
				+ 25 * px, paint);

		paint.setColor(-10445874);

		canvas.drawRect(10 * px, DISTANCE * px / 2 +13 * px,
				25 * px, DISTANCE * px/ 2 +28 * px, paint);

		paint.setColor(-5316111);

		canvas.drawRect(lightTarget - 18 * px, DISTANCE * px / 2 +13 * px,
				lightTarget - 3 * px, DISTANCE * px/ 2 +28 * px, paint);

		paint.setColor(-85450);

		canvas.drawRect(rouseTarget - 18 * px,	DISTANCE * px / 2 +13 * px,
				rouseTarget - 3 * px,	DISTANCE * px/ 2 +28 * px, paint);

	}

	// TODO 拆分对方发过来的Time
	public String getDateTime(String time) {
		// Returns the first match of the pattern in time, or an empty string when time is null or
		// nothing matches.
		String str = "";

		if (time == null)
			return "";
		else {
			Matcher matcher = this.pattern.matcher(time);
			if (matcher.find())
				str = matcher.group().toString();
		}
		return str;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
