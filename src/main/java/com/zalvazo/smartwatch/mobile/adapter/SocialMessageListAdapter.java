/*
 * Binds a list of ReplyInfo records to ListView rows, reusing each inflated row through a
 * ReplyHolder stored as the view's tag. Each row shows the sender name, the reply's age as a short
 * relative string, a comment label with its count, the message, an optional route image, and an
 * avatar loaded at 128x128. Tapping the route image opens ImagePagerActivity on that one image.
 * When an owner uid is set and differs from a row's uid, the message is prefixed by a reply label
 * and the user name drawn in a fixed color. getView reads the owner uid and the hide-first-row
 * flag on every bind, so changes show on the next redraw.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.ImagePagerActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SocialMessageListAdapter  extends BaseAdapter{

    /**
     * Callback type for a tap on a reply; a listener is stored through setOnReplyClickListener.
     */
    public interface ReplyInterface {
        public void onReplyClickListener(ReplyInfo replyInfo);
    }
    
    private ReplyInterface mOnReplyClickListener;
    
    /**
     * Held by reference, not copied, so changes the caller makes to this list show after the next
     * redraw; it must not be null, since getCount calls size on it.
     */
    private List<ReplyInfo> mFriends;

    private Context mContext;
    
    /**
     * Read only in getView, where it collapses row 0 to GONE.
     */
    private boolean hideFirstItme = false;
    
    /**
     * Compared with each row's uid; while it is null or empty, every row shows its plain message.
     */
    private String mOwnerUid;
    
    private static final int TextColorOrange = 0xffe14f32;
    private static final int TextColorGray = 0xff999999;

    /**
     * Caches the child views found once per inflated row, so a recycled row skips findViewById.
     */
    private class ReplyHolder {
        public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mReplyTime;
        public TextView mReplyContent;
        public TextView mReplyCount;
        public ImageView mRouteImage;
    }
    
    public SocialMessageListAdapter(Context context, List<ReplyInfo> replies) {
        mContext = context;
        mFriends = replies;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReplyHolder holder;
        if (convertView != null) {
            holder = (ReplyHolder)convertView.getTag();
        } else {
            holder = new ReplyHolder();
            // Inflated with a null parent, so the layout's root layout_* attributes are not
            // applied to the row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.social_message_listview_layout, null);
            holder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            holder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            holder.mReplyTime = (TextView) convertView.findViewById(R.id.reply_time);
            holder.mReplyContent = (TextView) convertView.findViewById(R.id.reply_content);
            holder.mReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
            holder.mRouteImage = (ImageView) convertView.findViewById(R.id.route_image);
            convertView.setTag(holder);
            // Set once per inflated row; a recycled row keeps the setting.
            holder.mFriendIcon.setTouchable(false);
        }
        ReplyInfo friendInfo = mFriends.get(position);
        holder.mFriendName.setText(friendInfo.getUserName());
        holder.mReplyTime.setText(formatReplyTime(friendInfo.getTime()));
        // Builds the label followed by the count in parentheses, e.g. the label then "(3)" for a
        // count of 3.
        holder.mReplyCount.setText(new StringBuilder().append(mContext.getResources().getString(R.string.data_centre_comment)).append("(").append(friendInfo.getReplyCount()).append(")").toString());
        // Prefixed text only when both uids are non-empty and differ; rows by the owner, or with
        // either uid missing, show the plain message.
        if(!StringUtils.isEmpty(mOwnerUid) && !StringUtils.isEmpty(friendInfo.getUid()) && !mOwnerUid.equals(friendInfo.getUid())){
            combineString(mContext.getResources().getString(R.string.data_centre_reply), friendInfo.getUserName(), friendInfo.getMessage(), 0xfffaa73c, holder.mReplyContent);
        } else {
            holder.mReplyContent.setText(friendInfo.getMessage());
        }
        // Visibility is set in both branches because a recycled row may still show the image state
        // of an earlier item.
        if(!StringUtils.isEmpty(friendInfo.getRouteImage())){
            holder.mRouteImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(friendInfo.getRouteImage(), holder.mRouteImage);
        } else {
            holder.mRouteImage.setVisibility(View.GONE);
        }
        // A new listener on every bind; it reads the list at click time using the captured
        // position and passes a one-element array opened at index 0.
        holder.mRouteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBrower(0, new String[]{mFriends.get(position).getRouteImage()});
            }
        });
        
        ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
        ImageCacheLoader.getInstance(mContext).loadImage(friendInfo.getHeadIcon(), holder.mFriendIcon, 128, 128);
        
        // Only row 0 is hidden. A recycled view may arrive already GONE, so showing it again is
        // needed when hiding is off or the row is not row 0.
        if (position == 0) {
            if (hideFirstItme) {
                convertView.setVisibility(View.GONE);
            } else {
                if (convertView.getVisibility() == View.GONE) {
                    convertView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            convertView.setVisibility(View.VISIBLE);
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
        hideFirstItme = hide;
    }
    
    public boolean isFirstItemHide() {
        return hideFirstItme;
    }
    
    public void setOnReplyClickListener(ReplyInterface listener){
        mOnReplyClickListener = listener;
    }
    
    public void setOwnerUid(String uid){
        mOwnerUid = uid;
    }

    /**
     * Null or empty time gives "". Otherwise the age is counted in whole minutes: at most 1 gives
     * the "just" string, under 60 gives minutes, under 1440 gives hours, else days. For example,
     * 150 minutes gives 150/60 = 2 with the hour unit, and 3000 minutes gives 3000/60/24 = 2 with
     * the day unit. A timestamp in the future gives a negative age and so the "just" string.
     */
    private String formatReplyTime(String time){
        String ret = "";
        if(StringUtils.isEmpty(time)){
            ret = "";
        } else {
            long nowTime = System.currentTimeMillis();
            long lastTime = TimeUtils.getTimeStamp(time);
            
            // Integer division truncates, so an age of 119 seconds gives 1 minute and takes the
            // first branch.
            long differTime = (nowTime - lastTime)/1000/60;
            StringBuilder showStr = new StringBuilder();
            if(differTime <= 1){
                showStr.append(mContext.getResources().getString(R.string.last_sync_note_just));
            } else {
                if(differTime < 60){
                    showStr.append(String.valueOf(differTime)).append(mContext.getResources().getString(R.string.last_sync_note_fen));
                } else {
                    if(differTime < 60*24){
                        showStr.append(String.valueOf(differTime/60)).append(mContext.getResources().getString(R.string.last_sync_note_shi));
                    } else {
                        showStr.append(String.valueOf(differTime/60/24)).append(mContext.getResources().getString(R.string.last_sync_note_day));
                    }
                }
            }
            ret = showStr.toString();
        }
        
        
        return ret;
    }
    
    /**
     * Joins the three strings and colors only the middle one: the span runs from str1.length() to
     * str1.length() + str2.length(), so a 2-char label and a 4-char name color characters 2 to 6.
     * With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end would take the color.
     */
    private void combineString(String str1, String str2, String str3, int strColor, TextView showField)
    {
    
        SpannableStringBuilder builder = new SpannableStringBuilder(new StringBuilder().append(str1).append(str2).append(str3).toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(strColor);
        builder.setSpan(redSpan, str1.length(), str1.length() + str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        showField.setText(builder);
    }
    
    /**
     * Passes the URL array and the start index under the keys "image_urls" and "image_index",
     * which the started activity reads.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }
    
}
