/*
 * Feeds a list view with one row per RaceInfo. getView inflates a row or reuses one, then binds
 * four things: a title with the time range and the goal, a member count, a status line from
 * getRaceStatus, and the creator's icon. The race list is held by reference, so changes the caller
 * makes to it show once the adapter is notified. The hide flag set through hideFirstItem is read
 * again on every getView call.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class RacesListAdapter extends BaseAdapter
{
    private static final int TextColorOrange = 0xFFE14F32;
    private static final int TextColorGray   = 0xFF999999;

    private boolean            hideFirstItme = false;
    private Context            mContext;
    private List<RaceInfo> mRaces;

    public RacesListAdapter(Context context, List<RaceInfo> races)
        {
        mContext = context;
        mRaces = races;
        }

    @Override
    public int getCount()
        {
        return mRaces.size();
        }

    @Override
    public Object getItem(int position)
        {
        return mRaces.get(position);
        }

    @Override
    public long getItemId(int position)
        {
        return position;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        // Recycled rows carry their RaceHolder in the view tag, so findViewById runs only when a
        // row is first inflated.
        RaceHolder holder = null;
        if (convertView != null)
            {
            holder = (RaceHolder)convertView.getTag();
            }
        else
            {
            holder = new RaceHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.follow_friends_listview_layout, null);
            holder.mFriendIcon = (RoundedImageView)convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView)convertView.findViewById(R.id.friend_name);
            holder.mFriendStep = (TextView)convertView.findViewById(R.id.today_step);
            holder.mFriendIcon.setTouchable(false);
            holder.mFriendDistance = (TextView)convertView.findViewById(R.id.friend_distance);
            // In this layout the distance field is made visible and holds the race status text.
            holder.mFriendDistance.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
            // Inflating with a null parent leaves the row without list layout params, so a height
            // of 70 times scaledDensity is set here. At a scaledDensity of 3.0 that is 210 pixels.
            AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)(70.0*display(mContext)));
			convertView.setLayoutParams(lp);
            }
        
		// Every row is filled except a hidden first item. With the flag set, only position 0's
		// visibility is changed below.
		if (!hideFirstItme || position != 0)
        {
        	RaceInfo raceInfo = mRaces.get(position);
			// The title joins four parts with no separators: the displayed start-to-stop interval,
			// a confirmation string, the goal step count and a step unit string.
			holder.mFriendName.setText(new StringBuilder().append(AppUtils.getDisplayIntervalTime(mContext,raceInfo.getStartTime(), raceInfo.getStopTime()))
												            .append(mContext.getResources().getString(R.string.sport_goal_setting_confirm))
												            .append(raceInfo.getGoalStep())
												            .append(mContext.getResources().getString(R.string.foot_num)).toString());        	
			holder.mFriendStep.setText(new StringBuilder().append(raceInfo.getUserNumbers()).append(mContext.getResources().getString(R.string.race_memebers_unit)).toString());
			holder.mFriendDistance.setText(getRaceStatus(raceInfo));
			// The loader gets a 128 by 128 size before each load of the creator icon into the
			// row's image.
			ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
			ImageCacheLoader.getInstance(mContext).loadImage(raceInfo.getCreateIcon(), holder.mFriendIcon, 128, 128);
        }
		if (position == 0)
        {
            if (hideFirstItme)
            {
                convertView.setVisibility(View.GONE);
            }
            else
            {
                if (convertView.getVisibility() == View.GONE)
                {
                    convertView.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
        }

    private class RaceHolder
        {
        public RoundedImageView mFriendIcon;
        public TextView       mFriendName;
        public TextView       mFriendStep;
        public TextView       mFriendDistance;
        }
    
    /**
	 * 
	 * @param context
	 * @return 获取当前的手机密度
	 */
	public static float display(Context context){
		// scaledDensity also follows the user's font size setting, so row heights grow with larger
		// system text.
		return context.getResources().getDisplayMetrics().scaledDensity;
	}
    
    /**
     * Takes effect only on the next getView call, so the list has to be redrawn, for example
     * through notifyDataSetChanged, before a change shows.
     */
    public void hideFirstItem(boolean flag)
    {
        this.hideFirstItme = flag;
    }

    public boolean isFirstItemHide()
    {
        return hideFirstItme;
    }
    
    /**
     * Picks one of three labels by comparing the current time with the parsed start and stop
     * stamps, then adds a colon, a line break and an interval from AppUtils. The three tests cover
     * every instant, so exactly one label is always added. For example, with a start of 10:00, a
     * stop of 12:00 and a current time of 11:00, the result is the in-progress label followed by
     * the interval from the current time to the start.
     */
    private String getRaceStatus(RaceInfo raceInfo){
    	StringBuilder statusStr = new StringBuilder();
    	long startStamp = TimeUtils.getTimeStamp(raceInfo.getStartTime());
    	long stopStamp = TimeUtils.getTimeStamp(raceInfo.getStopTime());
    	long nowStamp = System.currentTimeMillis();
    	if(nowStamp<startStamp){
    		statusStr.append(new StringBuilder().append(mContext.getResources().getString(R.string.race_count_down)).append(":\n").toString());//距离开始
	    	 statusStr.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),raceInfo.getStartTime()));
    	}else if(nowStamp>=startStamp&&nowStamp<stopStamp){
    		statusStr.append(new StringBuilder().append(mContext.getResources().getString(R.string.race_in_progress)).append(":\n").toString());//进行中
    		statusStr.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),raceInfo.getStartTime()));
    	}else if(nowStamp>=stopStamp){
    		statusStr.append(new StringBuilder().append(mContext.getResources().getString(R.string.race_complete)).append(":\n").toString());//结束
	    	statusStr.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),raceInfo.getStopTime()));
    	}
    	
    	return statusStr.toString();
    }
    }
