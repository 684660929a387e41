/*
 * Feeds a ranking list with one row per RaceMemberInfo. Each row shows a rank taken from the
 * position, the member's steps against the race goal as text and as a progress bar, and the
 * member's icon. The single RaceInfo passed in supplies the goal for every row. Rows are inflated
 * once and reused through a MemberHolder tag. The current user's name is tinted, while other rows
 * get back the text colors saved when the row was inflated.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.data.mode.RaceMemberInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class RacesRankingListAdapter extends BaseAdapter
{
    private static final int TextColorOrange = 0xFFE14F32;
    private static final int TextColorGray   = 0xFF999999;

    private boolean            hideFirstItme = false;
    private Context            mContext;
    private List<RaceMemberInfo> mRaces;
    /**
     * Shared by all rows; binding reads only its goal step count.
     */
    private RaceInfo raceInfo;

    public RacesRankingListAdapter(Context context, List<RaceMemberInfo> races,RaceInfo raceInfo )
        {
        mContext = context;
        mRaces = races;
        this.raceInfo = raceInfo;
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
        MemberHolder holder = null;
        if (convertView != null)
            {
            // A reused row already holds its MemberHolder in the tag, so lookups by id are
            // skipped.
            holder = (MemberHolder)convertView.getTag();
            }
        else
            {
            holder = new MemberHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.race_ranking_listview_layout, null);
            holder.mFriendIcon = (RoundedImageView)convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView)convertView.findViewById(R.id.friend_name);
            // Saved at inflation so that a reused row which last showed the current user's tint
            // can be reset to the layout's own colors.
            holder.mDefaultNameColors = holder.mFriendName.getTextColors();
            holder.mFriendStep = (TextView)convertView.findViewById(R.id.today_step);
            holder.mStepProgressBar = (ProgressBar) convertView.findViewById(R.id.step_progressbar);
            holder.mFriendIcon.setTouchable(false);
            holder.mFriendDistance = (TextView)convertView.findViewById(R.id.friend_distance);
            // This layout hides the distance field and shows the step field instead.
            holder.mFriendDistance.setVisibility(View.GONE);
            holder.mFriendStep.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
            // Inflating with a null parent leaves no list layout params, so the row height is set
            // to 70 times scaledDensity, for example 140 pixels at 2.0.
            AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)(70.0*display(mContext)));
			convertView.setLayoutParams(lp);
            }
        
		// Whether a row is bound depends on the flag alone, not on the position.
		if (!hideFirstItme )
        {
        	RaceMemberInfo raceMemberInfo = mRaces.get(position);
			// The rank is the position plus one, so position 2 for a member named Ann reads
			// "3.Ann". The list order is taken as the ranking order.
			holder.mFriendName.setText((position+1)+"."+raceMemberInfo.getUserName());        	
			// Shows steps over goal, for example "4200/10000". The bar uses the same two numbers,
			// the goal as its maximum and the steps as its progress.
			holder.mFriendStep.setText(new StringBuilder().append(raceMemberInfo.getStep()).append("/").append(raceInfo.getGoalStep()).toString());
			holder.mStepProgressBar.setMax(raceInfo.getGoalStep());
			holder.mStepProgressBar.setProgress(raceMemberInfo.getStep());
			ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
			ImageCacheLoader.getInstance(mContext).loadImage(raceMemberInfo.getUserIcon(), holder.mFriendIcon, 128, 128);
			// Both branches set a color, because a reused row would otherwise keep the color of
			// whichever member it showed before.
			if(AppServerManager.getInstance((AppApplication) mContext.getApplicationContext()).getUserId().equals(raceMemberInfo.getUserId())){
				holder.mFriendName.setTextColor(0xFFFDAD5C);
			}else{
				holder.mFriendName.setTextColor(holder.mDefaultNameColors);
			}
        }
		// Only position 0 can be hidden. A hidden view becomes visible again once the flag is
		// cleared or the view is reused for another position.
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
        else if (convertView.getVisibility() == View.GONE)
        {
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
        }

    private class MemberHolder
        {
        public RoundedImageView mFriendIcon;
        public TextView       mFriendName;
        public ColorStateList mDefaultNameColors;
        public TextView       mFriendStep;
        public ProgressBar	  mStepProgressBar;
        public TextView       mFriendDistance;
        }
    
    /**
	 * 
	 * @param context
	 * @return 获取当前的手机密度
	 */
	public static float display(Context context){
		// Returns the font-scaled density, which also reflects the user's text size setting.
		return context.getResources().getDisplayMetrics().scaledDensity;
	}
    
    public void hideFirstItem(boolean flag)
    {
        // getView reads this flag on each call, so the list must be redrawn for a change to show.
        this.hideFirstItme = flag;
    }

    public boolean isFirstItemHide()
    {
        return hideFirstItme;
    }
    
    /**
     * Builds a label plus an interval by comparing the current time with the race's start and
     * stop. Before the start and during the race the interval is measured to the start time; after
     * the stop it is measured to the stop time.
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
