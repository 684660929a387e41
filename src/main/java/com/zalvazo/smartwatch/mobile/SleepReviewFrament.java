/*
 * Shows sleep review pages in a ViewPager titled from ten dated entries and shares one day's sleep
 * total. initTimeTitles builds a LinkedHashMap with keys 9 (today) and 8 (yesterday) down to 0,
 * each holding a date and a display title, and the adapter receives that map. getSleepTimeSlot
 * turns the current page into a key and scans that date's 24 hourly slots into mSleepTimeSlot. It
 * trims slots that run into the neighbouring date, extends the start backwards, then calls
 * calculateSleepDataByTime, which sums light and deep counts across the collected span and either
 * opens a one-key share or shows a toast. The fragment is a system notify listener from onAttach
 * until onDestroy.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.SleepReviewFragmentAdapter;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 睡眠回顾fragment
 */
public class SleepReviewFrament extends OriginalFragment implements
        ViewPager.OnPageChangeListener, OnSystemNotifyListenner {

    // 时间格式 yyyy-MM-dd
    private static final String TimeFormatBase = "yyyy-MM-dd";
    // 月日格式 MM月dd
    private static final String TimeFormatDisplay = "E, MM月 dd";
    // ViewPager
    private ViewPager mPager;

    private SleepReviewFragmentAdapter mAdapter;

    /**
     * Keys run from 0 to SLEEP_TIME_BASE + 1; insertion order goes from today down to the oldest
     * day.
     */
    private Map<Integer, TitleTimePackage> mTimeTitles = new LinkedHashMap<Integer, TitleTimePackage>();
    private View rootView;
    /**
     * True between onCreateView and the first onPageSelected call, so the selection caused by the
     * initial setCurrentItem does not set the action bar title.
     */
    private boolean mConstructed;
    private static final int MENU_IDEA = 3;
    private static final int MENU_SHARE = 2;
    private static final int MENU_TIME = 4;
    /**
     * Hour slots for the reviewed day in time order. getSleepTimeSlot fills the list and
     * calculateSleepDataByTime reads it.
     */
    private List<SleepReviewContentFragment.SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepReviewContentFragment.SleepTimeSlot>();
    /**
     * Serves two roles: it is the count threshold above which an hour counts as strong sleep, and
     * it is yesterday's title key (today is SLEEP_TIME_BASE + 1).
     */
    private final static int SLEEP_TIME_BASE = 8;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (MainActivity) activity;
        // Titles are built here because they need hostActivity resources and must exist before
        // onCreateView passes them to the adapter. The listener added here is removed in
        // onDestroy.
        initTimeTitles();
        hostActivity.addOnSystemNotifyListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.sport_review_layout, null);
        mPager = (ViewPager) rootView.findViewById(R.id.ViewPager);
        mAdapter = new SleepReviewFragmentAdapter(getChildFragmentManager(),
                mPager);
        mAdapter.setTitles(mTimeTitles);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        mConstructed = true;
        // Opens on the last page; mConstructed is set beforehand so the resulting selection
        // callback is skipped.
        mPager.setCurrentItem(mAdapter.getCount() - 1);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the indeterminate progress indicator; the null check covers a detached
        // activity.
        if (null != getSherlockActivity())
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
                    false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hostActivity.removeOnSystemNotifyListener(this);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the today item is added; choosing it jumps back to the last page.
        menu.add(0, MENU_TIME, 0, "today")
                .setIcon(R.drawable.ic_today_nor)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_TIME:
            mPager.setCurrentItem(mAdapter.getCount() - 1);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Uses the pager index directly as the title key and clears mConstructed on every call, so
        // only the first callback is skipped.
        if (!mConstructed)
            hostActivity.setActionBarTitle(mTimeTitles.get(arg0)
                    .getTimeDisplay());
        mConstructed = false;
    }

    private void initTimeTitles() {
        mTimeTitles.clear();

        // title 为 SLEEP_TIME_BASE + 1 表示当天
        mTimeTitles.put(
                SLEEP_TIME_BASE + 1,
                new TitleTimePackage(TimeUtils.getLastDays(0, TimeFormatBase),
                        hostActivity.getResources().getString(
                                R.string.today)));

        mTimeTitles.put(
                SLEEP_TIME_BASE,
                new TitleTimePackage(TimeUtils.getLastDays(1, TimeFormatBase),
                        hostActivity.getResources().getString(
                                R.string.lastday)));

        // 更早的日期
        for (int i = SLEEP_TIME_BASE - 1; i >= 0; i--) {
            // Key i gets the date SLEEP_TIME_BASE + 1 - i days back, so key 7 is two days ago and
            // key 0 is nine days ago, titled with the display format.
            mTimeTitles.put(
                    i,
                    new TitleTimePackage(TimeUtils.getLastDays(
                            SLEEP_TIME_BASE + 1 - i, TimeFormatBase),
                            TimeUtils.getLastDays(SLEEP_TIME_BASE + 1 - i,
                                    TimeFormatDisplay)));
        }
    }

    private void getSleepTimeSlot() {
        SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
        mSleepTimeSlot.clear();
        StringBuilder queryStartTime = new StringBuilder();
        String preDayTime = null;// 昨天时间
        String nextDayTime = null;// 第二天时间
        // Reverses the pager index into a title key: with 10 pages, item 9 gives key 0 and item 0
        // gives key 9.
        int position = mAdapter.getCount() - mPager.getCurrentItem() - 1;
        String currentTime = mTimeTitles.get(position).getTime();
        // 寻找是否有sleep时间段数据
        int i = 0;
        // The neighbouring keys position + 1 and position - 1 give the dates used when the span
        // crosses midnight. Each is null at its end of the range.
        if (position + 1 >= mAdapter.getCount()) {
            preDayTime = null;
        } else {
            preDayTime = mTimeTitles.get(position + 1).getTime();
        }
        if (position - 1 < 0) {
            nextDayTime = null;
        } else {
            nextDayTime = mTimeTitles.get(position - 1).getTime();
        }
        // 从小到大 是否存在有效睡眠时间 (排除 睡眠充足状态 这种情况)
        for (i = 0; i < 24; i++) {
            // The query string is the date plus a two-digit hour, for example "yyyy-MM-dd 02" for
            // i = 2. The builder is cleared at the end of each pass.
            queryStartTime.append(currentTime + " "
                    + String.format("%02d", i));
            SleepReviewContentFragment.SleepTimeSlot sleepTimeSlot = sqliteHelper
                    .querySleepTableSleepSlot("", queryStartTime.toString());
            if (null != sleepTimeSlot) {
                // Hours above SLEEP_TIME_BASE are kept with their hour as the index; null results
                // are skipped and the scan continues.
                if (sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
                    sleepTimeSlot.setIndex(i);
                    mSleepTimeSlot.add(sleepTimeSlot);
                } else {
                    // 有效时间段集合
                    if (i > 0 && mSleepTimeSlot.size() > (i - 1)) {
                        // 判断 前一个时间是否大于阈值 设置时间段 (这样可以排除中间有"空洞" 的情况 :) 很严格)
                        SleepReviewContentFragment.SleepTimeSlot preSlot = mSleepTimeSlot.get(i - 1);
                        // A weaker hour ends the scan only when the list already holds at least i
                        // entries. It is then kept as a trailing slot if entry i - 1 is hour i - 1
                        // and above the threshold. For example, hours 0 to 2 with counts 20, 15
                        // and 12, then hour 3 with 5: entry 2 has index 2, so hour 3 is added and
                        // the loop stops. With a shorter list, the weaker hour is ignored and
                        // scanning goes on.
                        if (preSlot.getIndex() == i - 1
                                && preSlot.getCounts() > SLEEP_TIME_BASE) {
                            sleepTimeSlot.setIndex(i);
                            mSleepTimeSlot.add(sleepTimeSlot);
                        }
                        break;
                    }
                }
            }
            queryStartTime.delete(0, queryStartTime.length());
        }
        // 判断 第二天 零点是否存在超过阈值 如果是 则集合中关于第二天 零点以前时间段 都可以移除
        if (mSleepTimeSlot.size() > 0) {
            // Hour 00 of the neighbouring date is queried only when that date exists and the last
            // kept slot is hour 23 above the threshold.
            if (nextDayTime != null
                    && mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() == 23
                    && mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
                            .getCounts() > SLEEP_TIME_BASE) {
                queryStartTime.append(nextDayTime + " "
                        + String.format("%02d", 0));
                SleepReviewContentFragment.SleepTimeSlot sleepTimeSlot = sqliteHelper
                        .querySleepTableSleepSlot("", queryStartTime.toString());
                if (null != sleepTimeSlot
                        && sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
                    // 移除集合中关于第二天的睡眠时间段数据
                    for (int j = mSleepTimeSlot.size() - 1; j >= 0; j--) {
                        // When that 00 hour is also above the threshold, slots are removed from
                        // the end while they are above it, then the first weaker one is removed
                        // too and the loop stops. If every kept slot is above the threshold, the
                        // list ends up empty.
                        if (mSleepTimeSlot.get(j).getCounts() > SLEEP_TIME_BASE) {
                            mSleepTimeSlot.remove(j);
                            continue;
                        } else {
                            // 遇见第一个失效的值 才移除 停止
                            mSleepTimeSlot.remove(j);
                            break;
                        }
                    }
                }
                queryStartTime.delete(0, queryStartTime.length());
            }

            // 寻找入睡时间 往前直接检查到前一天
            if (mSleepTimeSlot.size() > 0) {
                // 如果有其时间段数据的话
                if (mSleepTimeSlot.get(0).getIndex() > 0) {
                    // 把最近时间段 往前搜素一个时间点 首先忽略一个0点 时间的睡眠时间
                    queryStartTime.append(currentTime
                            + " "
                            + String.format(
                                    "%02d",
                                    mSleepTimeSlot.get(0).getIndex() - 1));
                    // When the first slot is not hour 0, the hour before it on the same date is
                    // prepended if it has any count at all.
                    SleepReviewContentFragment.SleepTimeSlot sleepTimeSlot = sqliteHelper
                            .querySleepTableSleepSlot("", queryStartTime.toString());
                    if (null != sleepTimeSlot
                            && sleepTimeSlot.getCounts() > 0) {
                        sleepTimeSlot.setIndex(mSleepTimeSlot.get(0).getIndex() - 1);
                        mSleepTimeSlot.add(0, sleepTimeSlot);
                    }
                    queryStartTime.delete(0, queryStartTime.length());
                } else if (preDayTime != null) {
                    // 第一个时间段为0点 需要往前一天 计算第几个时间段可用
                    for (i = 23; i > 0; i--) {
                        // When the span starts at hour 0, the other date is walked from hour 23
                        // down to 1. A null slot stops the walk. A strong hour is prepended and
                        // the walk goes on. A weaker nonzero hour is prepended, takes the time of
                        // its first record from querySleepsTable and ends the walk. A zero-count
                        // hour is skipped.
                        queryStartTime.append(preDayTime + " "
                                + String.format("%02d", i));
                        // 根据时间段 查询睡眠数据
                        SleepReviewContentFragment.SleepTimeSlot sleepTimeSlot = sqliteHelper
                                .querySleepTableSleepSlot("", queryStartTime.toString());
                        if (null == sleepTimeSlot) {
                            break;
                        } else if (sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
                            sleepTimeSlot.setIndex(i);
                            mSleepTimeSlot.add(0, sleepTimeSlot);
                        } else if (sleepTimeSlot.getCounts() > 0) {
                            sleepTimeSlot.setIndex(i);
                            mSleepTimeSlot.add(0, sleepTimeSlot);
                            // Only the first cursor row is read, and the cursor is closed before
                            // the break.
                            Cursor cursor = sqliteHelper.querySleepsTable("", 0xFFFF, sleepTimeSlot.getTime());
                            if( cursor.moveToNext()) {
                                sleepTimeSlot.setSleeepTime(cursor.getString(cursor.getColumnIndex("time")));
                            }
                            cursor.close() ;
                            break;
                        }
                        queryStartTime.delete(0, queryStartTime.length());
                    }
                }
            }
        }

        // Runs even when no slot was found, so the empty case ends in the no-data toast.
        calculateSleepDataByTime();
    }

    // 计算睡眠时间
    private void calculateSleepDataByTime() {
        // 计算睡眠总时长
        SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
        // 统计数据库中指定时间段内的浅睡和深睡数据
        long light_sleep = 0, deep_sleep = 0, sum_sports = 0;
        // The span is bounded by the sleep times of the first and last slots; types 1 and 2 are
        // totalled separately.
        if (mSleepTimeSlot.size() > 0) {
            // 数据库中取出来
            light_sleep = (long) sqliteHelper.queryTotalCountFromSleepTable("", 1,
                    mSleepTimeSlot.get(0).getSleepTime(),
                    mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
                            .getSleepTime())
                    ;
            deep_sleep = (long) sqliteHelper.queryTotalCountFromSleepTable("", 2,
                    mSleepTimeSlot.get(0).getSleepTime(),
                    mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
                            .getSleepTime());
            
            // 睡眠数据目前还没有乘以5
            light_sleep *= 5 ;
            // Both totals are scaled by 5 before being added; light 30 and deep 20 give 150 + 100
            // = 250, shown as 4h10'.
            deep_sleep *= 5 ;
        }

        sum_sports = (light_sleep + deep_sleep);

        // 睡眠数据分享内容
        if (sum_sports == 0) {
            // A zero total, including an empty slot list, only shows a toast.
            Toast.makeText(hostActivity, R.string.sleep_share_no_sport,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The text combines the current page's display title, the tip string and the total as
            // hours and minutes, and it is shared silently with no preset platform. The title key
            // uses the same reversed index as getSleepTimeSlot.
            showShare(
                    true,
                    null,
                    mTimeTitles.get(mAdapter.getCount() - mPager.getCurrentItem() - 1).getTimeDisplay() 
                    + hostActivity.getResources()
                            .getString(R.string.sleep_share_tip)
                    + sum_sports / 60
                    + "h"
                    + sum_sports % 60
                    + "'"
                    + "http://brand.example");
        }

    }

    private void showShare(boolean silent, String platform,
            String share_content) {
        // Builds a one-key share carrying the app name, a fixed title, the site links and the
        // given text. silent is passed through, and the platform is set only when it is non-null.
        OnekeyShare oks = new OnekeyShare();
        // Notification样式
        oks.setNotification(R.drawable.notification_logo, hostActivity
                .getResources().getString(R.string.app_name));
        // 标题
        oks.setTitle(hostActivity.getResources().getString(
                R.string.evenote_title));
        // 标题连接
        oks.setTitleUrl("http://brand.example");

        // 文本
        oks.setText(share_content);

        // url
        oks.setUrl("http://www.sharesdk.cn");

        // site名称
        oks.setSite(hostActivity.getResources().getString(R.string.app_name));
        // site连接地址
        oks.setSiteUrl("http://brand.example");

        // venueName
        oks.setVenueName("Vigor");
        // 描述
        oks.setVenueDescription(hostActivity.getResources().getString(
                R.string.evenote_title));

        // 隐藏分享进度(true)
        oks.setSilent(silent);
        // 设置分享平台
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 显示分享界面
        oks.show(hostActivity);
    }

    public void showActionTitle() {
        // Looks up the title by the raw pager index, as onPageSelected does.
        hostActivity.setActionBarTitle(mTimeTitles.get(mPager.getCurrentItem())
                .getTimeDisplay());
    }

    @Override
    public void OnDatasTransfered() {
    }

    @Override
    public void OnPushNotification(boolean show, String actionType) {
    }
}
