/*
 * Binds a list of FriendInfo records to ranked rows showing a rank number, an avatar, a name cut
 * to 16 characters and today's steps, with an optional distance or rank label. getView reuses row
 * views through a FriendHolder tag. The showDistance and showRank flags choose which optional
 * views are found and shown, but they are read only when a row is first inflated, so they should
 * be set before the list creates rows. The hideFirstItme flag is read on every bind.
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

public class FriendsRankListAdapter extends BaseAdapter {
    private boolean showDistance = false;
    private boolean hideFirstItme = false;
    private boolean showRank      = false;
    private static final int TextColorOrange = 0xffE14F32;
    private static final int TextColorGray = 0xff999999;
    /**
     * Scratch field overwritten on each bind with the current row's display name.
     */
    String name = "";
    private Context mContext;

    private List<FriendInfo> mFriends;

    public FriendsRankListAdapter(Context context, List<FriendInfo> friends) {
        super();
        this.mContext = context;
        this.mFriends = friends;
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
            
            convertView = LayoutInflater.from(mContext).inflate(R.layout.friends_rank_listview_layout, null);
            holder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            holder.mFriendStep = (TextView) convertView.findViewById(R.id.today_step);
            holder.friend_rank = (TextView) convertView.findViewById(R.id.friend_rank_tv);
            holder.mFriendIcon.setTouchable(false);
            
            // The optional views are looked up only here, so a recycled row keeps whatever the
            // flags were when it was built; with both flags off, mFriendDistance stays null and is
            // never written.
            if (showDistance) {
                ImageView distance_icon=(ImageView) convertView.findViewById(R.id.friend_distance_icon);
                distance_icon.setVisibility(View.VISIBLE);
                holder.mFriendDistance = (TextView) convertView.findViewById(R.id.friend_distance);
                holder.mFriendDistance.setVisibility(View.VISIBLE);
            }
            // showRank reuses the distance text view for the rank label, and it is filled after
            // the distance text below, so with both flags on the rank number wins.
            if (showRank) {
                holder.mFriendDistance = (TextView) convertView.findViewById(R.id.friend_distance);
                holder.mFriendDistance.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
            // Fixes the row height at 70 times the scaled density, e.g. 140 pixels when the
            // density is 2.0.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (70.0 * display(mContext)));
            convertView.setLayoutParams(lp);
        }
        FriendInfo friendInfo = mFriends.get(position);
        // The rank comes from list order alone, so position 0 shows "1". The first three ranks get
        // the highlight color and later ones the semi-transparent gray.
        holder.friend_rank.setText((position+1)+"");
        if (position < 3) {
            holder.friend_rank.setTextColor(0xFFFDAD5C);
        } else {
            holder.friend_rank.setTextColor(0x66666666);
        }
        
        name = friendInfo.getName();
        // Names longer than 16 characters keep only their first 16, e.g. a 20-character name keeps
        // characters 0 to 15; getName must not return null here.
        if (name.length() > 16) {
             name = name.substring(0, 16);
        }
        holder.mFriendName.setText(name);
        // Step text is the prefix string, then the step count, then the step unit string.
        holder.mFriendStep.setText(new StringBuilder(
                mContext.getResources().getString(R.string.friends_today_step))
                .append(friendInfo.getTotayStep())
                .append(mContext.getResources().getString(R.string.foot_num))
                .toString());
        if (showDistance) {
            holder.mFriendDistance.setText(new StringBuilder(String.valueOf(friendInfo
                    .getDistance())).append(
                    mContext.getResources().getString(R.string.mileage_result))
                    .toString());
        }
        if (showRank) {
            
            holder.mFriendDistance.setText((position+1)+"");
        }

        // Sets the shared loader's size to 128 by 128 before loading the friend's icon into the
        // avatar.
        ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
        ImageCacheLoader.getInstance(mContext).loadImage(friendInfo.getIcon(),
                holder.mFriendIcon, 128, 128);

        // Only row 0 is hidden, and a reused view hidden on an earlier bind is shown again for any
        // other row.
        if (position == 0 && hideFirstItme) {
            convertView.setVisibility(View.GONE);
        } else if (convertView.getVisibility() == View.GONE) {
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Scaled density, used above to turn the 70-unit row height into pixels.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    private class FriendHolder {
        public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mFriendDistance;
        public TextView friend_rank;
        public TextView mFriendStep;
    }

    /**
     * Read only while rows are inflated; see getView.
     */
    public void showDistance(boolean flag) {
        showDistance = flag;
    }

    public void showRank(boolean flag) {
        showRank = flag;
    }

    
    public void hideFirstItem(boolean flag) {
        hideFirstItme = flag;
    }

    public boolean isFirstItemHide() {
        return hideFirstItme;
    }
}
