/*
 * Binds a list of SocialInfo records to ListView rows showing name, description, member count with
 * unit, and an icon loaded at 128x128. A row is inflated only when no view is given for reuse; its
 * child views are then cached in a SocialHolder stored as the tag, and its height is fixed at 70
 * scaled units. Row 0 can be collapsed through hideFirstItem, which getView reads on each bind.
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
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class SocialsListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; must not be null, since getCount calls size on it.
     */
    private List<SocialInfo> mFriends;

    private Context mContext;
    
    /**
     * Read only in getView, where it collapses row 0 to GONE.
     */
    private boolean hideFirstItme = false;
    
    private static final int TextColorOrange = 0xffe14f32;
    private static final int TextColorGray = 0xff999999;

    /**
     * Child views found once per inflated row, so a recycled row skips findViewById.
     */
    private class SocialHolder {
        public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mFriendStep;
        public TextView mFriendDistance;
    }
    
    public SocialsListAdapter(Context context, List<SocialInfo> socials) {
        mContext = context;
        mFriends = socials;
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
        SocialHolder holder;
        if (convertView != null) {
            holder = (SocialHolder)convertView.getTag();
        } else {
            holder = new SocialHolder();
            // Inflated with a null parent, so the root's layout_* attributes are dropped; the
            // explicit layout params below set the size instead.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.follow_friends_listview_layout, null);
            holder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            holder.mFriendStep = (TextView) convertView.findViewById(R.id.today_step);
            holder.mFriendIcon.setTouchable(false);
            holder.mFriendDistance = (TextView)convertView.findViewById(R.id.friend_distance);
            // Made visible once at inflation; a recycled row keeps it visible.
            holder.mFriendDistance.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
            // Height is 70 times scaledDensity, truncated to int: at a scaledDensity of 2.0 a row
            // is 140 px, and at 1.5 it is 105 px.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(70.0*display(mContext)));
            convertView.setLayoutParams(lp);
        }
        SocialInfo friendInfo = mFriends.get(position);
        holder.mFriendName.setText(friendInfo.getName());
        holder.mFriendStep.setText(friendInfo.getDescription());
        // The member count is followed directly by the unit string with no space, e.g. 12 then the
        // unit.
        holder.mFriendDistance.setText(new StringBuilder().append(friendInfo.getMembers()).append(mContext.getResources().getString(R.string.socials_member_unit)).toString());
        ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
        ImageCacheLoader.getInstance(mContext).loadImage(friendInfo.getIcon(), holder.mFriendIcon, 128, 128);
        
        // Only row 0 is hidden. A recycled view may already be GONE, so it is shown again for
        // any other row or when hiding is off.
        if (position == 0 && hideFirstItme) {
            convertView.setVisibility(View.GONE);
        } else {
            if (convertView.getVisibility() == View.GONE) {
                convertView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
     }
    
    
    /**
     * Returns scaledDensity; a size in sp times this value gives pixels.
     */
    public static float display(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }
    
    public void hideFirstItem(boolean hide) {
        // Takes effect the next time row 0 is bound.
        hideFirstItme = hide;
    }
    
    public boolean isFirstItemHide() {
        return hideFirstItme;
    }

}
