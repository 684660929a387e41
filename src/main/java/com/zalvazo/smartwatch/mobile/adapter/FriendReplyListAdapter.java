/*
 * Binds a list of ReplyInfo records to rows that show the replier's avatar, name, a relative reply
 * time and the message, each with a reply button. getView reuses row views through a ReplyHolder
 * tag and formats the time with formatReplyTime. When the reply's uid differs from the owner uid
 * given to setOwnerUid, it builds the text with combineString. The click listener and the
 * first-row hiding flag are adapter state read at bind or click time, so changing them takes
 * effect on the next redraw or tap.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.util.List;

public class FriendReplyListAdapter extends BaseAdapter {

	private static final int TextColorOrange = 0xffE14F32;
	private static final int TextColorGray = 0xff999999;
	private Context mContext;

	/**
	 * Held by reference, so changes the caller makes to this list show once the adapter is
	 * notified.
	 */
	private List<ReplyInfo> mFriends;

	private boolean hideFirstItme = false;

	private ReplyInterface mOnReplyClickListener;

	/**
	 * Compared with each reply's uid; while this is null or empty, every reply shows only its
	 * plain message.
	 */
	private String mOwnerUid;

	public FriendReplyListAdapter(Context context, List<ReplyInfo> replies) {
		super();
		this.mContext = context;
		this.mFriends = replies;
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
		// A recycled view already carries its ReplyHolder as its tag, so the findViewById lookups
		// run only when a new row is inflated.
		ReplyHolder holder = null;
		if (convertView != null) {
			holder = (ReplyHolder) convertView.getTag();
		} else {
			holder = new ReplyHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.friend_reply_listview_layout, null);
			holder.mFriendIcon = (RoundedImageView) convertView
					.findViewById(R.id.friend_icon);
			holder.mFriendName = (TextView) convertView
					.findViewById(R.id.friend_name);
			holder.mReplyTime = (TextView) convertView
					.findViewById(R.id.reply_time);
			holder.mReplyContent = (TextView) convertView
					.findViewById(R.id.reply_content);
			holder.mReplyButton = (Button) convertView.findViewById(R.id.reply_button);
			holder.mFriendIcon.setTouchable(false);
			convertView.setTag(holder);

		}
		// Final so the click listener created below, which is replaced on every bind, acts on this
		// row's record even after the view is recycled.
		final ReplyInfo friendInfo = mFriends.get(position);
		holder.mFriendName.setText(friendInfo.getReplyUserName());
		holder.mReplyTime.setText(formatReplyTime(friendInfo.getTime()));
		// Plain message when either uid is empty or the reply is the owner's own; otherwise the
		// text is the reply prefix string, then the reply's user name in color 0xFFFAA73C, then
		// the message.
		if (StringUtils.isEmpty(mOwnerUid) || StringUtils.isEmpty(friendInfo.getUid()) || mOwnerUid.equals(friendInfo.getUid())) {
			holder.mReplyContent.setText(friendInfo.getMessage());
		}else{
			combineString(mContext.getResources().getString(R.string.data_centre_reply), friendInfo.getUserName(), friendInfo.getMessage(), 0xFFFAA73C, holder.mReplyContent);
		}
		//反馈按钮的点击事件
		holder.mReplyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is read at click time, so a listener set after the row was bound is
				// still used; with none set, the tap does nothing.
				if (mOnReplyClickListener != null) {
					mOnReplyClickListener.onReplyClickListener(friendInfo);
				}
			}
		});

		// Sets the shared loader's size to 128 by 128 before asking it to fill the avatar from the
		// head icon path.
		ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
		ImageCacheLoader.getInstance(mContext).loadImage(
				friendInfo.getReplyUserHeadIcon(), holder.mFriendIcon, 128,
				128);

		// The flag only applies to position 0. For any other row, or when the flag is off, the view
		// is made visible again because it may have been hidden on an earlier bind.
		if (position == 0 && hideFirstItme) {
			convertView.setVisibility(View.GONE);
		} else if (convertView.getVisibility() == View.GONE) {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Scaled density used for sp-based sizes, e.g. 2.0 on a display scaled at twice the baseline.
	 */
	public static float display(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	private class ReplyHolder {
		public RoundedImageView mFriendIcon;
		public TextView mFriendName;
		public TextView mReplyTime;
		public TextView mReplyContent;
		public Button mReplyButton;
	}

	/**
	 * Only stores the flag; rows already drawn change once the list rebinds them, for example
	 * after notifyDataSetChanged.
	 */
	public void hideFirstItem(boolean flag) {
		hideFirstItme = flag;
	}

	public boolean isFirstItemHide() {
		return hideFirstItme;
	}

	/**
	 * Callback for a row's reply button, given that row's ReplyInfo.
	 */
	public interface ReplyInterface {
		void onReplyClickListener(ReplyInfo info);
	}

	public void setOnReplyClickListener(ReplyInterface listener) {
		this.mOnReplyClickListener = listener;
	}
	
	public void setOwnerUid(String uid) {
		mOwnerUid = uid;
	}
	
	/**
	 * Turns a time string into a minutes-ago label from TimeUtils.getTimeStamp and the current
	 * clock in milliseconds; an empty input gives an empty string. A gap up to one minute,
	 * including a negative one from a future time, gives the "just" text. Under 60 minutes gives
	 * the minute count, e.g. 45 gives "45" plus the minute suffix. Under 1440 gives whole hours,
	 * e.g. 150 gives "2". Anything larger gives whole days, e.g. 3000 gives "2".
	 */
	private String formatReplyTime(String time) {
		String timeStr = "";
		
		if (StringUtils.isEmpty(time)) {
			return timeStr;
		}
		
		long now = System.currentTimeMillis();
		long timeInfo = TimeUtils.getTimeStamp(time);
		long dMinute = (now - timeInfo)/1000/60;
		StringBuilder showStr = new StringBuilder();
		if (dMinute <= 1) {
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_just));
		} else if (dMinute < 60) {
			showStr.append(String.valueOf(dMinute));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_fen));
		} else if (dMinute < (60*24)){ 
			showStr.append(String.valueOf(dMinute/60));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_shi));
		} else {
			showStr.append(String.valueOf(dMinute/60/24));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_day));
		}
		timeStr = showStr.toString();
		
		return timeStr;
	}
	
	/**
	 * Joins content, name and reply, then colors only the name: for content "ab" and name "Tom"
	 * the span covers indices 2 to 5. The end is inclusive, so text later inserted right after the
	 * name would take the color too.
	 */
	private void combineString(String content, String name, String reply, int nameColor, TextView view) {
		StringBuilder showString = new StringBuilder();
		showString.append(content);
		showString.append(name);
		showString.append(reply);
		SpannableStringBuilder builder = new SpannableStringBuilder(showString.toString());  
		ForegroundColorSpan span1 = new ForegroundColorSpan(nameColor);  
		builder.setSpan(span1, content.length(), content.length() + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
		view.setText(builder);
	}

}
