/*
 * Shows a sleep timeline in which each consecutive pair of strings in the list marks the start and
 * end of one sleep period. For each row, getView prints the clock times cut out by a regular
 * expression. It then calls calculateSleepTimeLineData to read the sleep table for that period and
 * group its rows into runs of one sleep mode. The durations of mode 1 and mode 2 runs are summed
 * into light and deep totals, formatted as hours and minutes, and styled by StepCombineString.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SleepTimeLineInfo;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 睡眠时间线适配器
 */

public class SleepTimeLineAdapter extends BaseAdapter
{
    private Context context;
    private List<String> sleepList;
    
    /**
     * Matches any character, a word character, a colon, any character and a word character. A
     * value ending in 07:30:00 yields 07:30.
     */
    private Pattern pattern = Pattern.compile(".\\w:.\\w");
    
    public SleepTimeLineAdapter(Context context,List<String> sleepList)
    {
        this.context = context;
        this.sleepList = sleepList;
    }

    @Override
    public int getCount()
    {
        // Each row uses two list entries, so five entries give two rows and the last entry is not
        // shown.
        return sleepList.size()/2;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the entry at index position, or null for any position from getCount() on.
        return position >= getCount() ? null : sleepList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView != null)
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sport_timeline_list_item, null);
            holder.sport_timeline_linear = (LinearLayout) convertView.findViewById(R.id.sport_timeline_linear);
            holder.sport_timeline_time = (TextView) convertView.findViewById(R.id.sport_timeline_time);
            holder.sport_timeline_step = (TextView) convertView.findViewById(R.id.sport_timeline_step);
            holder.sport_timeline_calorie = (TextView) convertView.findViewById(R.id.sport_timeline_caloric);
            convertView.setTag(holder);
        }

        int backGroundId = 0;
        long totalLightSleepTime = 0;
        long totalDeepSleepTime = 0;
        
        // The shared layout's calorie field is not used here and is hidden on every bind.
        holder.sport_timeline_calorie.setVisibility(View.GONE);
        // The first row gets the top background; every later row gets the middle one.
        if (position == 0)
        {
            backGroundId = R.drawable.sleep_up;
        }
        else if (position > 0 && position < getCount())
        {
            backGroundId = R.drawable.sleep_middle;
        }
        
        //设置睡眠起止时间
		holder.sport_timeline_time.setText(getDateTime(sleepList.get(position*2)) + " - " + getDateTime(sleepList.get(position*2+1)));
        
		//计算深睡、浅睡时间
		List<SleepTimeLineInfo> sleepTimeLineList = calculateSleepTimeLineData(sleepList.get(position*2),sleepList.get(position*2+1));
		// Durations are added per mode: 1 counts as light sleep and 2 as deep sleep, and any other
		// mode is left out.
		if(sleepTimeLineList != null){
			for(SleepTimeLineInfo sInfo:sleepTimeLineList){
				if(sInfo.getSleepMode()==1){
					totalLightSleepTime += sInfo.getSleepDurationTime();
				} else if(sInfo.getSleepMode()==2){
					totalDeepSleepTime += sInfo.getSleepDurationTime();
				}
			}
			//深睡、浅睡时间都为0时，按浅睡5分钟显示
			if(totalDeepSleepTime==0&&totalLightSleepTime==0){
				totalLightSleepTime = 5;
			}
		}
		
        holder.sport_timeline_linear.setBackgroundResource(backGroundId);
        // A zero total yields an empty label and value, except that the deep label becomes a
        // single space. For example, 75 light minutes and no deep sleep give the light label,
        // "1h15m" and a trailing space.
        holder.sport_timeline_step.setText(StepCombineString((totalLightSleepTime==0?"":context.getResources().getString(R.string.sleep_review_light_sleep)), 
        															(totalLightSleepTime==0?"":formatDispaly((int) totalLightSleepTime)), 
        															(totalDeepSleepTime==0?" ":(" " + context.getResources().getString(R.string.sleep_review_deep_sleep))), 
        															(totalDeepSleepTime==0?"":formatDispaly((int) totalDeepSleepTime)),
        															context.getResources().getColor(R.color.gray1)));
        return convertView;
    }
    
 //格式化时间    
    private String formatDispaly(int time){
		StringBuilder result = new StringBuilder();
		
		if(time < 60){
			result.append(time);
			result.append("m");
		}else{
			result.append(time/60);
			result.append("h");
			
			if(time % 60 > 0){
				result.append(new StringBuilder().append(time%60).append("m").toString());
			}
		}
		return result.toString();
	}
  //设置textview中字符串的颜色
    private SpannableStringBuilder StepCombineString(String str1, String str2,String str3, String str4,int Infocolor) {
		// The text is the four parts joined. Only the value parts, str2 and str4, are enlarged by
		// 1.2, colored and made bold, with each span's bounds computed from the lengths of the
		// parts before it.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				str1 + str2 + str3 + str4);

		spannableStringBuilder.setSpan(new RelativeSizeSpan(1.2f), str1.length(),
				str1.length() + str2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// 字符颜色
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Infocolor),
				str1.length(), str1.length() + str2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableStringBuilder.setSpan(new RelativeSizeSpan(1.2f),
				str1.length()+str2.length()+str3.length(),
				str1.length() + str2.length()+str3.length()+str4.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Infocolor),
				str1.length()+str2.length()+str3.length(),
				str1.length() + str2.length()+str3.length()+str4.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		//加粗
		spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),str1.length(),str1.length() + str2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),str1.length()+str2.length()+str3.length(),
						str1.length() + str2.length()+str3.length()+str4.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				return spannableStringBuilder;
	}
    //正则转换时间，小时：分钟
    public String getDateTime(String oldTime) {
		String new_time;
		// A null input, or an input with no match, gives an empty string.
		if (oldTime == null) {
			new_time = "";
		} else {
		Matcher matcher = pattern.matcher(oldTime);
		if (matcher.find())
			new_time = matcher.group().toString();
		else
			new_time = "";
		}
		return new_time;
	}
    
    /**
     * 计算睡眠明细列表数据
     * @param startTime 入睡时间
     * @param stopTime 起床时间
     * @return 睡眠明细列表
     */
    private List<SleepTimeLineInfo> calculateSleepTimeLineData(String startTime, String stopTime) {
		List<SleepTimeLineInfo> resultList = new ArrayList<SleepTimeLineInfo>();
		SqliteHelper mDbHelper = SqliteHelper.peekInstance(); // 获取数据库实例
		Cursor cursor = mDbHelper.queryTotalCountFromSleepTableCursor("", 0xffff, startTime, stopTime); // 查询计算该时间段内的数据
		boolean isValidData = true;
		int sleepMode = 0;
		int timeCount = 0;
		// An empty result leaves sleepMode at 0, so the loop below exits on its first pass and an
		// empty list is returned.
		if (cursor.moveToFirst()) {
			sleepMode = cursor.getInt(cursor
					.getColumnIndex("sleepMode"));
		}
		// Each pass covers one run of consecutive rows sharing a sleepMode. Runs with mode 0 are
		// skipped, and the next run's mode is read from the row the cursor stopped on.
		while (isValidData) {
			// Counts the rows in the run. The cursor stops either on the first row of the next run
			// or past the last row.
			do {
				timeCount++;
				if (!cursor.moveToNext()) {
					isValidData = false;
					break;
				}
			} while (sleepMode == cursor.getInt(cursor
					.getColumnIndex("sleepMode")));

			if (sleepMode == 0) {
				if (isValidData) {
					sleepMode = cursor.getInt(cursor
							.getColumnIndex("sleepMode"));
					timeCount = 0;
					continue;
				} else {
					break;
				}
			}

			SleepTimeLineInfo timeLineInfo = new SleepTimeLineInfo();
			// Moving back by the run length lands on the run's first row in both stop cases. For
			// example, a run at rows 0 to 2 with the cursor at row 3 returns to row 0.
			cursor.move(-timeCount);
			String sTime = cursor.getString(cursor
					.getColumnIndex("time"));
			String pTime = cursor.getString(cursor
					.getColumnIndex("time"));
			timeCount--;

			// moveToNext is evaluated before the count test. So after the run's last row is read,
			// the cursor steps once more and ends on the next run's first row, where the mode is
			// read below.
			while (cursor.moveToNext() && timeCount > 0) {
				pTime = cursor.getString(cursor
						.getColumnIndex("time"));
				timeCount--;
			}
			timeLineInfo.setSleepMode(sleepMode);
			// The start is adjusted by TimeUtils.getLastTimeSec with 60 * 5 before the duration up
			// to the time of the run's last row is measured.
			sTime = TimeUtils.getLastTimeSec(sTime, 60 * 5);
			timeLineInfo.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(sTime, pTime));
			timeLineInfo.setStartTime(sTime);
			timeLineInfo.setStopTime(pTime);
			resultList.add(timeLineInfo);
			if (isValidData)
				sleepMode = cursor.getInt(cursor
						.getColumnIndex("sleepMode"));
			timeCount = 0;
		}
		// Closed after every run has been read, since each run's first row is reached by moving
		// back through the cursor.
		cursor.close();
		return resultList;
	}
    

    /**
     * Holds the views of one row and is kept in the row's tag, so reused rows skip findViewById.
     */
    class ViewHolder
    {
        LinearLayout sport_timeline_linear;
        TextView sport_timeline_time;
        TextView sport_timeline_step;
        TextView sport_timeline_calorie;
    }
}
