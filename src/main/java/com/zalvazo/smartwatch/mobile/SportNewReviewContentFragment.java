/*
 * Shows one day's activity review: totals of calories, distance and steps, a ring that fills
 * toward a calorie goal, an hourly calorie chart in a WebView, a timeline of runs of rows with the
 * same sport mode, and a food-equivalent popup. onResume and OnDatasTransfered post UPDATE_VIEWS.
 * MainHandler then shows the action bar spinner and starts a worker thread. Holding mRefreshLock,
 * that thread reads the SQLite sports table for currentTime and posts progress, list-height (or
 * hide) and chart messages back to the main thread. The totals, the hourly array and
 * currentListViewShowItem are shared by that worker, the pull-to-refresh task and the handler. The
 * arrow buttons move the parent ViewPager one page at a time.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Superb.Util.SportAmount;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.adapter.FootAdapter;
import com.zalvazo.smartwatch.mobile.adapter.SportTimeLineAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.JSinterface;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FootInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SportTimeLineInfo;
import com.zalvazo.smartwatch.mobile.view.TasksCompletedView;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动回顾主界面
 */
public final class SportNewReviewContentFragment extends SherlockFragment implements OnSystemNotifyListenner, View.OnClickListener {

    /**
     * Message codes handled by MainHandler. UPDATE_PROGRESS carries the day's calorie total as a
     * Float in obj and starts the ring animation.
     */
    public final static int UPDATE_PROGRESS = 0;

    /**
     * UPDATE_CHART carries in obj the JSON string built by getSportChartData.
     */
    public final static int UPDATE_CHART = 1;

    /**
     * Only hides the spinner; it is sent when the timeline adapter is missing or has no rows.
     */
    public final static int UPDATE_HIDE_DIALOG = 2;

    /**
     * Starts a full reload on a worker thread. It is posted with a 500 ms delay from onResume and
     * OnDatasTransfered and removed in onPause.
     */
    public final static int UPDATE_VIEWS = 3;

    /**
     * Carries the summed row height in arg1 for resizing the timeline ListView.
     */
    public final static int UPDATE_LISTVIEWS_HEIGHT = 4;

    /**
     * Opaque ARGB colours passed to the span helpers.
     */
    private final static int TextColorGray = 0xFF666666;

    private final static int TextColorHeavy = 0xFF666666;

    private final static int TextColorLight = 0xFF666666;

    /**
     * Rows added to the measured timeline height by each call of setListViewHeightBasedOnChildren.
     */
    private final static int ITEM_COUNT_REFRESH = 10;

    /**
     * Keys looked up in the map returned by SportAmount.getConsumeCalorie. Each must be present
     * there, because the Float lookup is unboxed and a missing key would throw a
     * NullPointerException.
     */
    private static String[] FoodCategorys = {"rice", "ice_cream", "chicken", "chips", "egg", "hamburger", "cuke", "apple"};

    private View view;

    private TextView mCalorieGogalText;

    private TextView mTotalCalorieText;

    private TextView mSportMileage;

    private TextView mSportFoot;

    private TasksCompletedView mTasksCompletedView;

    private WebView mSportTodayChart;

    private SportTimeLineAdapter mSportTimeLineAdapter;

    private ListView mSportTimeLineViews;

    private PullToRefreshScrollView mScrollView;

    /**
     * Backing list of the timeline adapter; only applySportTimeLine replaces its contents, and it
     * does so on the main thread.
     */
    private List<SportTimeLineInfo> sportTimeLineList = new ArrayList<SportTimeLineInfo>();

    /**
     * Held by the updateViews worker and by GetMoreListItemTask, so a reload and a pull-to-refresh
     * never interleave their cursor work and row counting.
     */
    private final Object mRefreshLock = new Object();

    private ImageButton mLeftImageButton, mRightImageButton;

    private MainHandler mHandler;

    private ProgressDialog mDataLoadDialog;

    /**
     * Page index in the parent pager. In initView, 0 disables the left arrow and 9, the default,
     * disables the right one.
     */
    public int mCurrentPosition = 9;

    private PopupWindow mFoodPopWindow;

    private ImageView mFoodImageView;

    private TextView mFoodTextView;

    private LinearLayout linear_sport_consume;

    /**
     * Popup toggle. The popup's dismiss listener resets it, so a dismissal that bypasses the tap
     * handler keeps it in step.
     */
    private boolean isOpenPop = false;

    /**
     * Day totals. calculateSportDataByTime resets and sums them on the worker thread; updateChart
     * and the handler read them.
     */
    float totalCaloric = 0;

    float totalDistance = 0;

    int totalStep = 0;

    private float calorie;

    /**
     * Daily calorie goal, 500 unless the app config holds a value; it is the divisor for the ring
     * angle.
     */
    float goalCaloric;

    /**
     * Number of timeline rows already counted into the list height. It grows by ITEM_COUNT_REFRESH
     * per call, is capped at the adapter count, and is reset only when the view is created.
     */
    private int currentListViewShowItem;

    /**
     * Calories for each hour of the day, index 0 for hour 00 through 23, filled by
     * calculateSportCaloricByTime.
     */
    float[] calorics = new float[24];

    /**
     * Day string passed to the sports-table queries; the hourly query appends a space and a
     * two-digit hour to it.
     */
    private String currentTime;

    /**
     * Stores the day and page index in fields rather than in the arguments Bundle, so they are set
     * only on instances built here.
     */
    public static SportNewReviewContentFragment newInstance(String currentTime,int position) {
        SportNewReviewContentFragment newFragment = new SportNewReviewContentFragment();
        newFragment.setCurrentTime(currentTime);
        newFragment.mCurrentPosition = position;
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so its messages run there and worker code can post UI work
        // through it.
        mHandler = new MainHandler();
        // Runs before onCreateView so that initView can already show the goal.
        initGoalCaloric();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sport_review_content_layout, null);
        // Order matters: initView looks up the WebView, the popup anchor and the scroll view that
        // the next three calls configure.
        initView();
        initChart();
        initFoodPopWindow();
        initPullToRefreshView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getSherlockActivity()).addOnSystemNotifyListener(this);
        // Because of the 500 ms delay, onPause can still cancel the reload if the fragment leaves
        // first.
        mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a queued reload; a worker thread that has already started keeps running.
        mHandler.removeMessages(UPDATE_VIEWS);
        ((MainActivity) getSherlockActivity()).removeOnSystemNotifyListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initGoalCaloric() {
        String goal = AppConfig.getInstance(getSherlockActivity()).getConfig("application_goal_caloric");
        // An empty config value falls back to 500; a non-numeric value makes Float.parseFloat
        // throw NumberFormatException.
        if (StringUtils.isEmpty(goal)) {
            goalCaloric = 500;
        } else {
            goalCaloric = Float.parseFloat(goal);
        }
    }

    public void initFoodPopWindow() {
        // Each tap on the consumption area opens or closes the food popup.
        linear_sport_consume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFoodPopWindow(v);
            }
        });
    }

    public void showFoodPopWindow(View v) {
        // The toggle flips first, so the popup is open after an odd number of taps and closed
        // after an even number.
        isOpenPop = !isOpenPop;
        if (isOpenPop == true) {
            showFoodView(v);
        } else {
            if (mFoodPopWindow != null)
                mFoodPopWindow.dismiss();
        }

    }

    private void setCaloric(float caloric) {
        calorie = caloric;
    }

    private float getCaloric() {
        return calorie;
    }

    /**
     * Stores the total for the popup and shows one randomly chosen food with the number of
     * portions the calories equal. A null map leaves the previous food display unchanged.
     */
    private void updateConsume(float caloric) {
        setCaloric(caloric);
        // The total is truncated to int before the lookup, so 249.9 kcal is looked up as 249.
        Map<String, Float> consume = SportAmount.getConsumeCalorie((int) caloric);
        if (consume != null) {
            Random random = new Random();
            int foodSize = FoodCategorys.length;
            String food = FoodCategorys[random.nextInt(foodSize)];
            float count = consume.get(food);
            mFoodImageView.setImageResource(getFoodDrawable(food));
            mFoodTextView.setText("x" + count);
        }
    }

    /**
     * Builds one row per food category in array order, each with its drawable and an "x"-prefixed
     * count. Returns null when SportAmount gives no map.
     */
    public List<FootInfo> getFoots(float caloric) {
        Map<String, Float> consume = SportAmount.getConsumeCalorie((int) caloric);
        if (consume != null) {
            List<FootInfo> foots = new ArrayList<FootInfo>();
            for (int i = 0; i < FoodCategorys.length; i++) {
                FootInfo foot = new FootInfo();
                String food = FoodCategorys[i];
                float count = consume.get(food);
                foot.setFoot_image(getFoodDrawable(food));
                foot.setFoot_num("x" + count);
                foots.add(foot);
            }
            return foots;
        }
        return null;
    }

    private void showFoodView(View parent) {
        // The popup is built only on the first show, so its list keeps the counts for the calorie
        // value stored at that moment; later shows reuse it.
        float caloric = getCaloric();
        final float density = getActivity().getResources().getDisplayMetrics().density;
        // The popup is 150 by 200 dp, converted to pixels with the screen density.
        final int width = (int) (150 * density);
        final int height = (int) (200 * density);
        if (mFoodPopWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.food_new_popwindow_view, null);
            ListView list = (ListView) v.findViewById(R.id.pop_list);
            FootAdapter myAdapter = new FootAdapter(getActivity().getApplicationContext(), getFoots(caloric));
            list.setAdapter(myAdapter);
            list.setItemsCanFocus(false);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setOnItemClickListener(listClickListener);
            mFoodPopWindow = new PopupWindow(v);
            mFoodPopWindow.setWidth(width);
            mFoodPopWindow.setHeight(height);
            mFoodPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
            mFoodPopWindow.setFocusable(true);
            mFoodPopWindow.setOutsideTouchable(false);
            mFoodPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    isOpenPop = false;
                }
            });
            mFoodPopWindow.update();
        }


        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Places the popup to the left of the anchor. x is the anchor's left edge minus the width
        // and 8 dp; y centres the popup on a point 16 dp below the anchor's top. With density 2
        // and the anchor at (600, 400): width 300, height 400, x = 600 - 300 - 16 = 284, y = 400 -
        // 200 + 32 = 232.
        int offsetX = (int) (location[0] - width - 8 * density);
        int offsetY = (int) (location[1] - (height / 2) + 16 * density);
        // NO_GRAVITY makes showAtLocation use the computed x and y directly from the top-left.
        mFoodPopWindow.showAtLocation(getSherlockActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, offsetX, offsetY);
    }

    private void initView() {
        //获取所有的view实例对象
        mTasksCompletedView = (TasksCompletedView) view.findViewById(R.id.tasksCompletedView);
        mTotalCalorieText = (TextView) view.findViewById(R.id.TotalCalorieText);
        mCalorieGogalText = (TextView) view.findViewById(R.id.CalorieGogalText);
        mSportMileage = (TextView) view.findViewById(R.id.sport_mileage);
        mSportFoot = (TextView) view.findViewById(R.id.sport_foot);
        mSportTimeLineViews = (ListView) view.findViewById(R.id.sport_timeline_list);
        mFoodImageView = (ImageView) view.findViewById(R.id.food_image);
        mFoodTextView = (TextView) view.findViewById(R.id.food_text);
        //初始化数据
        Typeface gothamTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/gotham-book.ttf");
        mTotalCalorieText.setTypeface(gothamTypeFace);
        mSportMileage.setTypeface(gothamTypeFace);
        mSportFoot.setTypeface(gothamTypeFace);
        mSportTodayChart = (WebView) view.findViewById(R.id.sport_today_chart);
        linear_sport_consume = (LinearLayout) view.findViewById(R.id.linear_sport_consume);
        mSportTimeLineViews.setDivider(null);
        mSportTimeLineViews.setFocusable(false);
        mSportTimeLineAdapter = new SportTimeLineAdapter(getSherlockActivity(), sportTimeLineList);
        mSportTimeLineViews.setAdapter(mSportTimeLineAdapter);
        mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sportReviewScrollView);
        mLeftImageButton = (ImageButton) view.findViewById(R.id.sport_view_left_arrow);
        mRightImageButton = (ImageButton) view.findViewById(R.id.sport_view_right_arrow);
        mLeftImageButton.setOnClickListener(this);
        mRightImageButton.setOnClickListener(this);
        //修改string的不同显示文本大小颜色等
        combineStringOpposite(getSherlockActivity().getResources().getString(R.string.sport_gogal) + " ", goalCaloric + "", TextColorGray,
                TextColorHeavy, mCalorieGogalText);
        // Shows the current totals, which are zero on first creation; updateTextViews replaces
        // them once data has loaded.
        combineString(String.format("%.1f", totalDistance), getSherlockActivity().getResources().getString(R.string.mileage_result), TextColorGray,
                TextColorHeavy, mSportMileage);
        combineString(totalStep+"", getSherlockActivity().getResources().getString(R.string.foot_num), TextColorGray,
                TextColorHeavy, mSportFoot);

        // Only the two end pages lose an arrow; position 4, for example, keeps both enabled.
        if (mCurrentPosition == 0) {
            mLeftImageButton.setEnabled(false);
        } else if (mCurrentPosition == 9) {
            mRightImageButton.setEnabled(false);
        }
    }

    private void initPullToRefreshView() {
        // Each new view counts timeline rows from zero again, so the first height update covers at
        // most ten rows.
        currentListViewShowItem = 0;
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The current date and time become the last-updated label.
                String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                new GetMoreListItemTask().execute();
            }
        });
    }

    /**
     * Any name not matched below falls back to the rice drawable.
     */
    private int getFoodDrawable(String food) {
        int id = R.drawable.food_mf;
        if (food.equals("rice")) {
            id = R.drawable.food_mf;
        } else if (food.equals("coke")) {
            id = R.drawable.food_kl;
        } else if (food.equals("ice_cream")) {
            id = R.drawable.food_bql;
        } else if (food.equals("chicken")) {
            id = R.drawable.food_kj;
        } else if (food.equals("chips")) {
            id = R.drawable.food_st;
        } else if (food.equals("egg")) {
            id = R.drawable.food_jd;
        } else if (food.equals("hamburger")) {
            id = R.drawable.food_hb;
        } else if (food.equals("cuke")) {
            id = R.drawable.food_hg;
        } else if (food.equals("apple")) {
            id = R.drawable.food_pg;
        }
        return id;
    }

    private void initChart() {
        WebSettings webSettings = mSportTodayChart.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript is required because UPDATE_CHART delivers the data through a javascript: URL
        // that calls setContactInfo in the loaded page.
        webSettings.setJavaScriptEnabled(true);
        mSportTodayChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Exposes JSinterface to the page under the name SmartWristJS.
        mSportTodayChart.addJavascriptInterface(new JSinterface(getSherlockActivity()), "SmartWristJS");
        mSportTodayChart.loadUrl("file:///android_asset/chart/sport_today_chart.html");
    }


    /**
     * Runs off the main thread. It inflates and measures the first min(shown + 10, count) rows
     * through the adapter, records that count and posts the summed height to the handler, which
     * resizes the list. With 25 rows, successive calls measure 10, 20, 25, then 25 again. A
     * missing or empty adapter only hides the spinner.
     */
    private void setListViewHeightBasedOnChildren(ListView listview) {
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null || listAdapter.getCount() == 0) {
            mHandler.sendEmptyMessage(UPDATE_HIDE_DIALOG);
            return;
        }
        int totalHeight = 0;
        int len = currentListViewShowItem + ITEM_COUNT_REFRESH;
        if (len >= listAdapter.getCount()) {
            len = listAdapter.getCount();
        }
        for (int i = 0; i < len; i++) {
            View listItem = listAdapter.getView(i, null, listview);
            if (listItem != null) {
                // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports the size it
                // wants.
                listItem.measure(0, 0); //计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
            }
        }
        // Stored before posting so that the handler's divider term uses the same count.
        currentListViewShowItem = len;
        Message msg = mHandler.obtainMessage();
        msg.arg1 = totalHeight;
        msg.what = UPDATE_LISTVIEWS_HEIGHT;
        mHandler.sendMessage(msg);
    }

    /**
     * 计算当天的运动汇总数据和每小时的卡路里
     */
    private void updateData() {
        calculateSportDataByTime(currentTime);
        calculateSportCaloricByTime();
    }

    private void updateViews() {
        // A new thread starts for each call; the lock queues overlapping reloads so they run one
        // after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mRefreshLock) {
                    // The data step must finish first, because the progress, list and chart steps
                    // read the totals, timeline and hourly array it fills.
                    updateData();
                    updateCircleProgress();
                    updateSportTimeLineList();
                    updateChart();
                }
            }
        }).start();
    }

    private void updateTextViews() {
        SherlockFragmentActivity activity = getSherlockActivity();
        // A zero total leaves the calorie text as it was laid out.
        if (totalCaloric != 0) {
            mTotalCalorieText.setText(String.format("%.1f", totalCaloric));
        }
        // Skipped after the fragment is detached, since the text needs the activity's resources.
        if (activity != null) {
            // Distances under 1000 are shown with the mileage_result string; larger ones are
            // divided by 1000 and use the km string, so 2345 becomes "2.3".
            if (totalDistance < 1000) {
                combineString(String.format("%.1f", totalDistance), activity.getResources().getString(R.string.mileage_result), TextColorGray,
                        TextColorHeavy, mSportMileage);
            } else {
                combineString(String.format("%.1f", totalDistance / 1000.0), activity.getResources().getString(R.string.mileage_result_km), TextColorGray,
                        TextColorHeavy, mSportMileage);
            }
            combineString(totalStep+"", activity.getResources().getString(R.string.foot_num), TextColorGray,
                    TextColorHeavy, mSportFoot);
            // With no calories, pull-to-refresh is switched off; otherwise pulling from the bottom
            // loads more timeline rows.
            if (totalCaloric == 0) {
                mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                if (mScrollView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END) {
                    mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            }
        }
    }


    private void updateCircleProgress() {
        // The total is boxed into the message when it is sent, so later changes to the field do
        // not alter this message.
        Message msg = Message.obtain();
        msg.what = UPDATE_PROGRESS;
        msg.obj = totalCaloric;
        mHandler.sendMessageDelayed(msg, 100);
    }

    private void updateChart() {
        // A day with all three totals zero sends the single-value series [0] instead of the 24
        // hourly values.
        if (totalCaloric == 0 && totalDistance == 0 && totalStep == 0) {
            Message msg = Message.obtain();
            msg.what = UPDATE_CHART;
            msg.obj = getSportChartData(new float[]{0});
            mHandler.sendMessageDelayed(msg, 1000);
        } else {
            Message msg = Message.obtain();
            msg.what = UPDATE_CHART;
            msg.obj = getSportChartData(calorics);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    private void updateSportTimeLineList() {
        setListViewHeightBasedOnChildren(mSportTimeLineViews);
    }

    /**
     * 根据传入的cursor 计算同一运动模式连续运动的数据集
     */
    private void calculateSportTimeLineData(Cursor cursor) {

        // Expects rows with sportMode, time, step and caloric columns. The position on entry does
        // not matter because moveToFirst rewinds the cursor, and the cursor is closed here.
        if (cursor != null) {
            List<SportTimeLineInfo> timeLine = new ArrayList<SportTimeLineInfo>();
            int sportMode = 0;
            int count = 0;
            boolean flag = true;
            SportTimeLineInfo sportInfo;
            if (cursor.moveToFirst()) {
                sportMode = cursor.getInt(cursor.getColumnIndex("sportMode"));
            } else {
                flag = false;
            }
            // Each outer pass handles one run of rows with the same sportMode. The do-loop counts
            // the run and leaves the cursor on the next run's first row, or past the end when flag
            // is false. For modes 1,1,0,2 the runs are mode 1 (two rows), mode 0 (skipped) and
            // mode 2 (one row).
            while (flag) {
                do {
                    count++;
                    flag = cursor.moveToNext();
                } while (flag && sportMode == cursor.getInt(cursor.getColumnIndex("sportMode")));

                // 运动模式为0的数据段不加入时间线
                if (sportMode != 0) {
                    sportInfo = new SportTimeLineInfo();
                    // Steps back over the counted rows to the run's first row; this works from the
                    // next run's start and from the past-the-end position alike.
                    cursor.move(-count);
                    int step = 0;
                    float caloric = 0;
                    String fromTime = cursor.getString(cursor.getColumnIndex("time"));
                    String toTime = cursor.getString(cursor.getColumnIndex("time"));
                    step = cursor.getInt(cursor.getColumnIndex("step"));
                    caloric = cursor.getFloat(cursor.getColumnIndex("caloric"));
                    // The first row is already read, so count-1 rows remain. The loop tests
                    // moveToNext before count, so it stops one row further on, at the next run's
                    // start, where the do-loop had left the cursor.
                    count--;
                    while (cursor.moveToNext() && count > 0) {
                        count--;
                        step += cursor.getInt(cursor.getColumnIndex("step"));
                        caloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
                        toTime = cursor.getString(cursor.getColumnIndex("time"));
                    }
                    sportInfo.setCaloric(caloric);
                    sportInfo.setStep(step);
                    sportInfo.setSportMode(sportMode);
                    fromTime = TimeUtils.getLastTimeSec(fromTime, 8);
                    // Keeps the part after the first space of each time and joins them as
                    // start-end; each time must contain a space, or the [1] index throws.
                    sportInfo.setDurationTime(fromTime.split(" ")[1] + "-" + toTime.split(" ")[1]);
                    timeLine.add(sportInfo);
                }
                // Reads the next run's mode from the row the cursor now stands on.
                if (flag) {
                    sportMode = cursor.getInt(cursor.getColumnIndex("sportMode"));
                }
                count = 0;
            }
            cursor.close();
            // Reverses the cursor order, so the last run read comes first in the list.
            Collections.reverse(timeLine);
            applySportTimeLine(timeLine);
        }
    }

    /**
     * Swaps the adapter's data on the main thread, and a worker caller waits on the latch until
     * that is done, so the height measurement that follows sees the new rows. On the main thread
     * it runs directly, since waiting there for a posted task would never return. An interrupt
     * restores the flag and returns without waiting.
     */
    private void applySportTimeLine(final List<SportTimeLineInfo> timeLine) {
        final CountDownLatch applied = new CountDownLatch(1);
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                sportTimeLineList.clear();
                sportTimeLineList.addAll(timeLine);
                mSportTimeLineAdapter.notifyDataSetChanged();
                applied.countDown();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            mHandler.post(apply);
            try {
                applied.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Recomputes the totals and the timeline only; the hourly array keeps its previous values.
     */
    public void calculateSportData() {
        calculateSportDataByTime(currentTime);
    }

    private void calculateSportDataByTime(String selectTime) {
        SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
        // Cleared first so that each reload sums from zero.
        totalCaloric = 0;
        totalDistance = 0;
        totalStep = 0;
        Cursor cursor = sqliteHelper.querySportsTable("", selectTime);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
                totalDistance += cursor.getFloat(cursor.getColumnIndex("distance"));
                totalStep += cursor.getInt(cursor.getColumnIndex("step"));
            }
            // The loop leaves the cursor past its last row; calculateSportTimeLineData rewinds it
            // and closes it.
            calculateSportTimeLineData(cursor);
        }
    }

    private void calculateSportCaloricByTime() {
        SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
        StringBuilder queryStartTime = new StringBuilder();
        StringBuilder queryStopTime = new StringBuilder();
        // Each hour is queried as a range from the day plus that hour to the day plus the next
        // hour. Hour 9 uses currentTime + " 09" to currentTime + " 10"; hour 23 ends at " 24".
        for (int i = 0; i < 24; i++) {
            float tempCaloric = 0;
            queryStartTime.append(currentTime + " " + String.format("%02d", i));
            queryStopTime.append(currentTime + " " + String.format("%02d", i + 1));
            Cursor cursor = sqliteHelper.querySportsTableRegion("", queryStartTime.toString(), queryStopTime.toString());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    tempCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
                }
                cursor.close();
            }
            calorics[i] = tempCaloric;
            // The builders are emptied so the next hour starts from a blank string.
            queryStartTime.delete(0, queryStartTime.length());
            queryStopTime.delete(0, queryStopTime.length());
        }
    }

    /**
     * Wraps the values in a one-element array holding a series object:
     * [{"name":"sportCalroic","color":"#00bcd4","value":[...]}]. Returns null if building the JSON
     * throws.
     */
    private String getSportChartData(float[] calorics) {
        JSONObject object1 = new JSONObject();
        try {
            object1.put("name", "sportCalroic");
            object1.put("color", "#00bcd4");
            JSONArray jadata = new JSONArray();
            for (int i = 0; i < calorics.length; i++) {
                jadata.put(calorics[i]);
            }
            object1.put("value", jadata);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(object1);
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setCurrentTime(String time) {
        currentTime = time;
    }

    /**
     * 组合字体显示格式(不同大小)
     */
    private void combineString(String str, String str2, int str1Color, int str2Color, TextView textview) {

        // The first part is enlarged 1.5 times, made bold and coloured; the second part gets no
        // spans.
        SpannableStringBuilder ssb = new SpannableStringBuilder(str + str2);
        // With EXCLUSIVE_INCLUSIVE, text inserted at the end of the first part takes its styling.
        ssb.setSpan(new RelativeSizeSpan((float) 1.5), 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(str1Color), 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textview.setText(ssb);
    }

    /**
     * Styles the second part instead, at 1.2 times size, bold and in the second colour, as with
     * the goal number after its label.
     */
    private void combineStringOpposite(String str, String str2, int str1Color, int str2Color, TextView textview) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(str + str2);
        ssb.setSpan(new RelativeSizeSpan((float) 1.2), str.length(), str.length() + str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(str2Color), str.length(), str.length() + str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), str.length(), str.length() + str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textview.setText(ssb);
    }

    /**
     * 左滑寻找上一天的运动数据结果
     */
    private void leftSilde() {
        // Moves the parent pager one page back with smooth scrolling. The parent fragment must be
        // a SportReviewFrament, or the cast throws ClassCastException.
        ViewPager viewPager = ((SportReviewFrament) SportNewReviewContentFragment.this.getParentFragment()).getViewPager();
        int leftPosition = viewPager.getCurrentItem();
        leftPosition--;
        viewPager.setCurrentItem(leftPosition, true);
    }

    /**
     * 右滑查找下一天的运动数据结果
     */
    private void rightSilde() {
        // Same as leftSilde, but one page forward.
        ViewPager viewPager = ((SportReviewFrament) SportNewReviewContentFragment.this.getParentFragment()).getViewPager();
        int rightPosition = viewPager.getCurrentItem();
        rightPosition++;
        viewPager.setCurrentItem(rightPosition, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sport_view_left_arrow:
                leftSilde();
                break;
            case R.id.sport_view_right_arrow:
                rightSilde();
                break;
        }
    }

    @Override
    public void OnPushNotification(boolean isOn, String notificationType) {

    }

    @Override
    public void OnDatasTransfered() {
        // New data from the device triggers the same delayed reload as onResume.
        mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);
    }

    @Override
    public void OnUserLogin() {
    }

    @Override
    public void OnUserLoginOut() {
    }

    @Override
    public void OnRefresh() {
    }

    @Override
    public void OnDeviceStatusChanged() {

    }

    private void showPDialog() {
        // The activity is null once the fragment is detached, and handler messages can still
        // arrive then.
        if (getSherlockActivity() != null) {
            // 10000 is the end of the window progress scale; the indeterminate spinner then marks
            // loading.
            getSherlockActivity().setSupportProgress(10000);
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void hidePDialog() {
        if (getSherlockActivity() != null) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    private void initProgressDialog() {
        mDataLoadDialog = new ProgressDialog(getSherlockActivity());
        mDataLoadDialog.setIndeterminate(true);
        mDataLoadDialog.setCancelable(false);
        mDataLoadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first back press so it does not close the dialog; repeats and other
                // keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Animates the goal ring. doInBackground turns the calorie total into an angle of up to 360
     * and publishes each whole degree from 0 to that angle with a 1 ms pause; onProgressUpdate
     * applies each value to the view on the main thread.
     */
    private class UpdateBarProgress extends AsyncTask<Float, Integer, Void> {

        @Override
        protected Void doInBackground(Float... totalCaloric) {

            // Below the goal the remainder equals the total; at or above it the angle is capped at
            // a full circle. With goal 500, 250 kcal gives 180 degrees, published as 0 to 180, and
            // 800 kcal gives 360.
            float progressed = totalCaloric[0] % goalCaloric;
            if (totalCaloric[0] >= goalCaloric) {
                progressed = goalCaloric;
            }
            double pro = 360.0 / goalCaloric * progressed;
            for (int i = 0; i <= pro; i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // ignore
                }
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            mTasksCompletedView.setProgress(integers[0]);
        }
    }

    /**
     * One listener instance, shared by the popup list.
     */
    private MyOnItemClickListener listClickListener = new MyOnItemClickListener();

    private class MyOnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        /**
         * Shows the tapped food in the summary area and closes the popup, whose dismiss listener
         * then clears isOpenPop.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FootInfo map = (FootInfo) parent.getItemAtPosition(position);
            mFoodImageView.setImageResource(map.getFoot_image());
            mFoodTextView.setText(map.getFoot_num());
            if (mFoodPopWindow != null) {
                mFoodPopWindow.dismiss();
            }
        }
    }

    /**
     * Runs on the main thread and applies every result posted by the worker code.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    // Starts the ring animation, picks a random food for the total and refreshes
                    // the text views.
                    new UpdateBarProgress().execute((Float) msg.obj);
                    updateConsume((Float) msg.obj);
                    updateTextViews();
                    break;
                case UPDATE_CHART:
                    // Passes the JSON, inside single quotes, to setContactInfo in the chart page.
                    mSportTodayChart.loadUrl("javascript:setContactInfo('" + msg.obj + "')");
                    // The chart message is the last one updateViews sends, so it hides the spinner
                    // shown for UPDATE_VIEWS.
                    hidePDialog();
                    break;
                case UPDATE_HIDE_DIALOG:
                    hidePDialog();
                    break;
                case UPDATE_VIEWS:
                    showPDialog();
                    updateViews();
                    break;
                case UPDATE_LISTVIEWS_HEIGHT:
                    ViewGroup.LayoutParams params = mSportTimeLineViews.getLayoutParams();
                    // Height is the summed row heights plus one divider between each pair of
                    // counted rows; 10 rows of 60 px with a 2 px divider give 600 + 18 = 618.
                    params.height = msg.arg1 + (int) (mSportTimeLineViews.getDividerHeight() * (currentListViewShowItem - 1));
                    mSportTimeLineViews.setLayoutParams(params);
                    mSportTimeLineAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Pull-to-refresh work: holding the same lock as a reload, it extends the measured list by ten
     * more rows, and onPostExecute ends the pull animation on the main thread.
     */
    private class GetMoreListItemTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            synchronized (mRefreshLock) {
                updateSportTimeLineList();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            mScrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
