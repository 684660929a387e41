/*
 * Binds friend records to fixed-height rows showing the avatar, name and today's step count, plus
 * an optional side field that shows either the friend's distance or a 1-based rank. The
 * showDistance and showRank flags are read when a row is first inflated and again each time it is
 * filled, but the side field is only looked up on inflation, so the flags must be set before the
 * first getView. hideFirstItem hides row 0, and every other row is set visible so recycled views
 * do not stay hidden.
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

public class FollowFriendsListAdapter extends BaseAdapter {
	private Context mContext;
	private List<FriendInfo> mFriends;
	private boolean showDistance = false;
	private boolean hideFirstItme = false;
	private boolean showRank = false;
	private static final int TextColorOrange = 0xffE14F32;
	private static final int TextColorGray = 0xff999999;

	public FollowFriendsListAdapter(Context context, List<FriendInfo> friends) {
		mContext = context;
		mFriends = friends;
	}

	public int getCount() {
		return mFriends.size();
	}

	public Object getItem(int position) {
		return mFriends.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the tagged FriendHolder of a recycled row or inflates a new one; only new rows get
	 * their side field, icon touch setting and height set up.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendHolder holder = null;
		if (convertView != null) {
			holder = (FriendHolder) convertView.getTag();
		} else {
			holder = new FriendHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.follow_friends_listview_layout, null);
			holder.mFriendIcon = (RoundedImageView) convertView
					.findViewById(R.id.friend_icon);
			holder.mFriendName = (TextView) convertView
					.findViewById(R.id.friend_name);
			holder.mFriendStep = (TextView) convertView
					.findViewById(R.id.today_step);
			holder.mFriendIcon.setTouchable(false);
			// mFriendDistance stays null unless one of the flags was on when the row was inflated.
			if (showDistance) {
				((ImageView) convertView
						.findViewById(R.id.friend_distance_icon))
						.setVisibility(View.VISIBLE);
				holder.mFriendDistance = (TextView) convertView
						.findViewById(R.id.friend_distance);
				holder.mFriendDistance.setVisibility(View.VISIBLE);
			}
			// Rank reuses the same friend_distance TextView, so with both flags on, the rank text
			// written below replaces the distance.
			if (showRank) {
				holder.mFriendDistance = (TextView) convertView
						.findViewById(R.id.friend_distance);
				holder.mFriendDistance.setVisibility(View.VISIBLE);
			}
			convertView.setTag(holder);

			// Row height is 70 times scaledDensity; at a scaledDensity of 2.0 that is 140 pixels.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) (70.0 * display(mContext)));
			convertView.setLayoutParams(lp);
		}

		final FriendInfo friendInfo = mFriends.get(position);
		// 名字
		holder.mFriendName.setText(friendInfo.getName());
		holder.mFriendStep.setText(mContext.getResources().getString(
				R.string.friends_today_step)
				+ friendInfo.getTotayStep()
				+ mContext.getResources().getString(R.string.foot_num));
		if (showDistance) {
			holder.mFriendDistance.setText(friendInfo.getDistance()
					+ mContext.getResources().getString(
							R.string.mileage_result));
		}
		if (showRank) {
			// Rank is the position plus one, so the first row shows "1".
			holder.mFriendDistance.setText((position + 1) + "");
		}
		// 加载图片 设置图片
		ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
		ImageCacheLoader.getInstance(mContext).loadImage(friendInfo.getIcon(),
				holder.mFriendIcon,128,128);
		if (position == 0) {
			if (hideFirstItme) {
				convertView.setVisibility(View.GONE);
			} else {
				if (convertView.getVisibility() == View.GONE) {
					convertView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Clears any GONE state left on a recycled view that last showed position 0.
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public static float display(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	public void showDistance(boolean show) {
		showDistance = show;
	}

	public void showRank(boolean show) {
		showRank = show;
	}

	private class FriendHolder {
		public RoundedImageView mFriendIcon;
		public TextView mFriendName;
		public TextView mFriendStep;
		public TextView mFriendDistance;
	}

	public void hideFirstItem(boolean flag) {
		hideFirstItme = flag;
	}

	public boolean isFirstItemHide() {
		return hideFirstItme;
	}
}
