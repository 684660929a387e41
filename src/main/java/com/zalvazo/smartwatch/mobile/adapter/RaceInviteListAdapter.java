/*
 * Backs a ListView of friends for a race invitation. Each row shows the avatar, the name and a
 * check icon when the friend's ranking is nonzero. Optional modes, chosen before rows are
 * inflated, add a distance field or a 1-based rank number in the same text view. Rows are recycled
 * through a holder stored as the view tag, and row 0 can be collapsed with hideFirstItem.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class RaceInviteListAdapter extends BaseAdapter {
	
	private static final int TextColorOrange = 0xFFE14F32;
	private static final int TextColorGray = 0xFF999999;
	/**
	 * showDistance and showRank are read both when a row is inflated, to look up mFriendDistance,
	 * and when it is bound, to write it. They should therefore be set before the list first builds
	 * its rows.
	 */
	private boolean showDistance = false;
	private boolean hideFirstItme = false;
	private boolean showRank = false;
	private List<FriendInfo> mFriends;
	
	private Context mContext;

    public RaceInviteListAdapter(Context context, List<FriendInfo> friends) {
        mContext = context;
        mFriends = friends;
    }

    @Override
    public int getCount() {
        return mFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	FriendHolder holder = null;

		if (convertView != null) {
			holder = (FriendHolder) convertView.getTag();
        } else {
            holder = new FriendHolder();
            
            convertView = LayoutInflater.from(mContext).inflate(R.layout.race_invite_listview_layout, null);
            
            holder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            holder.mFriendStep = (TextView) convertView.findViewById(R.id.today_step);
            holder.mTipImage = (ImageView) convertView.findViewById(R.id.friend_distance_icon);
            holder.mFriendIcon.setTouchable(false);
            
            // The step text is filled on each bind but kept hidden in this layout, and the tip
            // image is always the checked icon; only its visibility changes per row.
            holder.mFriendStep.setVisibility(View.GONE);
        	holder.mTipImage.setImageResource(R.drawable.ic_checked);
            if (showDistance) {
            	holder.mTipImage.setVisibility(View.VISIBLE);
            	holder.mFriendDistance = (TextView) convertView.findViewById(R.id.friend_distance);
            	holder.mFriendDistance.setVisibility(View.VISIBLE);
            }
            if (showRank) {
            	holder.mFriendDistance = (TextView) convertView.findViewById(R.id.friend_distance);
            	holder.mFriendDistance.setVisibility(View.VISIBLE);
            }
            
            convertView.setTag(holder);
            
            // Fixes each row at 70 scaled units, for example 140 px when scaledDensity is 2.0.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            		AbsListView.LayoutParams.MATCH_PARENT, (int) (70.0 * display(mContext)));  
            convertView.setLayoutParams(lp); 
        }
        
		FriendInfo friend = mFriends.get(position);
		
		holder.mFriendName.setText(friend.getName());
		holder.mFriendStep.setText(mContext.getResources().getString(R.string.friends_today_step) + friend.getTotayStep() + mContext.getResources().getString(R.string.foot_num));
		
		if (showDistance) {
			holder.mFriendDistance.setText(friend.getDistance() + mContext.getResources().getString(R.string.mileage_result));
		}
		
		if (showRank) {
			// Shows a 1-based rank taken from list order, so position 0 shows "1". It overwrites
			// the distance text if both modes are on.
			holder.mFriendDistance.setText(position + 1 + "");
		}
		
		// A nonzero ranking marks the friend as checked, as set through updateRank.
		if (friend.getRanking() != 0) {
			holder.mTipImage.setVisibility(View.VISIBLE);
		} else {
			holder.mTipImage.setVisibility(View.GONE);
		}
		
		ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
		ImageCacheLoader.getInstance(mContext).loadImage(friend.getIcon(), holder.mFriendIcon, 128, 128);
		
		// Only row 0 has its visibility touched here, so the hidden state applies to the first row
		// alone.
		if (position == 0) {//first item hide
			if (hideFirstItme)
				convertView.setVisibility(View.GONE);
			else {
				if (convertView.getVisibility() == View.GONE)
					convertView.setVisibility(View.VISIBLE);
			}
		}
		
        return convertView;
    }

    /**
     * Returns scaledDensity, used above to turn the 70-unit row height into pixels.
     */
    public static float display(Context context) {  
        return context.getResources().getDisplayMetrics().scaledDensity;  
    }
    
	public void showDistance(boolean show) {
		showDistance = show;
	}
	public void showRank(boolean show) {
		showRank = show;
	}
	
	public void hideFirstItem(boolean flag) {
		hideFirstItme = flag;
	}
	
	public boolean isFirstItemHide() {
		return hideFirstItme;
	}
	
	/**
	 * Changes the item in place but sends no change notice, so the check icon updates only when
	 * the row is next bound.
	 */
	public void updateRank(int position, int rank) {
		mFriends.get(position).setRanking(rank);
	}
	
	private class FriendHolder {
		public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mFriendStep;
        public TextView mFriendDistance;
        public ImageView mTipImage;
    }

}
