/*
 * Binds a list of daily activity records to cards showing the date, steps, distance, calories,
 * sleep durations, an optional route image and a horizontally scrolling row of reply-user icons.
 * Reply users are fetched page by page from AppServerManager and kept in a per-time
 * DataCentreBackup, so they outlive view recycling and are redrawn on each bind. The first getView
 * for a time starts the first page load. Pulling the icon row calls onRefresh, which loads the
 * next page while a next-page URL remains. A successful non-empty load redraws its row through the
 * ListView given to setListView, so that method must be called before any load completes.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;
import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.FriendReplyFragment;
import com.zalvazo.smartwatch.mobile.ImagePagerActivity;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.data.mode.UserDataCentreInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCentreAdapter extends BaseAdapter implements PullToRefreshBase.OnRefreshListener<HorizontalScrollView> {
	private Context mContext;
	private Typeface mGothamTypeFace;
	private List<UserDataCentreInfo> mFriends;
	/**
	 * Keyed by the record's time string, so records that share a time share one backup, which
	 * keeps the position of the first of them to be bound.
	 */
	private Map<String,DataCentreBackup> mDataCentreBackUp = new HashMap<String,DataCentreBackup>();
	/**
	 * Read only in getView, and only for position 0.
	 */
	private boolean hideFirstItme = false;
	/**
	 * Used by updateUserHeadicon to find the on-screen row for a finished load; it stays null
	 * until setListView is called.
	 */
	private ListView mListView;

	public DataCentreAdapter(Context context, List<UserDataCentreInfo> cards) {
		mContext = context;
		mFriends = cards;
		mGothamTypeFace = Typeface.createFromAsset(
				context.getAssets(), "font/gotham-book.ttf");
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
	 * Reuses the CardHolder tagged on a recycled view, or inflates the layout, then caches its
	 * child views and sets the font once per new view.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		CardHolder holder = null;
		if (convertView != null) {
			holder = (CardHolder) convertView.getTag();
		} else {
			holder = new CardHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.data_centre_listview_layout, null);
			holder.mTimeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.mStepTv = (TextView) convertView
					.findViewById(R.id.data_centre_step);
			holder.mMilTv = (TextView) convertView
					.findViewById(R.id.data_centre_mileage);
			holder.mCalorieTv = (TextView) convertView
					.findViewById(R.id.data_centre_calorie);
			holder.mSleepTimeTv = (TextView) convertView
					.findViewById(R.id.data_centre_sleeptime);
			holder.mDeepSleepTimeTv = (TextView) convertView
					.findViewById(R.id.data_centre_deep_sleeptime);
			holder.mLightSleepTimeTv = (TextView) convertView
					.findViewById(R.id.data_centre_light_sleeptime);
			holder.mReplyTv = (TextView) convertView
					.findViewById(R.id.data_centre_reply);
			holder.mReplayViews = (PullToRefreshHorizontalScrollView) convertView
					.findViewById(R.id.data_centre_reply_user);
			holder.mReplyRefreshView = (LinearLayout) convertView
					.findViewById(R.id.data_centre_reply_refresh_content);
			holder.mRouteMapView = (ImageView) convertView
					.findViewById(R.id.data_centre_route_map);
			// Pulling this row calls onRefresh, which finds its record through the tag set further
			// down.
			holder.mReplayViews.setOnRefreshListener(this);
			holder.mStepTv.setTypeface(mGothamTypeFace);
			holder.mMilTv.setTypeface(mGothamTypeFace);
			holder.mCalorieTv.setTypeface(mGothamTypeFace);
			holder.mSleepTimeTv.setTypeface(mGothamTypeFace);
			holder.mDeepSleepTimeTv.setTypeface(mGothamTypeFace);
			holder.mLightSleepTimeTv.setTypeface(mGothamTypeFace);
			convertView.setTag(holder);
		}

		final UserDataCentreInfo friendInfo = mFriends.get(position);
		// The first bind of a time creates its backup, records its position and requests the first
		// page. A null refresh view means the callback does not end a refresh, but it still clears
		// the loading flag.
		if(!mDataCentreBackUp.containsKey(friendInfo.getTime())){
			mDataCentreBackUp.put(friendInfo.getTime(),new DataCentreBackup());
			mDataCentreBackUp.get(friendInfo.getTime()).setPosition(position);
			mDataCentreBackUp.get(friendInfo.getTime()).setLoading(true);
			loadReplyUsers(null,mDataCentreBackUp.get(friendInfo.getTime()),friendInfo.getId());
		}
		
		// Never null here, because the block above creates a backup for any time not seen before.
		DataCentreBackup friendBackUp = mDataCentreBackUp.get(friendInfo.getTime());
		
		holder.mTimeTv.setText(TimeUtils.dateFromatConvert(friendInfo.getTime(),
				"MM'"+mContext.getResources().getString(R.string.month)+"'dd"));
		holder.mReplyTv.setText(mContext.getResources().getString(
				R.string.data_centre_reply) 
				+"("+friendInfo.getReplyCount()+")");
		holder.mStepTv.setText(friendInfo.getStep()+"");
		holder.mMilTv.setText(friendInfo.getDistance()+"");
		holder.mCalorieTv.setText(friendInfo.getCalorie()+"");
		/**
		 * 时间转换
		 */
		holder.mSleepTimeTv.setText(parseSleepTime(friendInfo.getSleepTime()));
		holder.mDeepSleepTimeTv.setText(parseSleepTime(friendInfo.getDeepSleepTime()));
		holder.mLightSleepTimeTv.setText(parseSleepTime(friendInfo.getLightSleepTime()));
		
		/**
		 * 路线图
		 */
		if(!StringUtils.isEmpty(friendInfo.getRouteImage())){
			holder.mRouteMapView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(friendInfo.getRouteImage(), holder.mRouteMapView);
		}else{
			holder.mRouteMapView.setVisibility(View.GONE);
		}
		
		holder.mRouteMapView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the record again at click time and opens the image pager on its single
				// route image at index 0.
				imageBrower(0,new String[]{mFriends.get(position).getRouteImage()});
			}
		}); 
		
		holder.mReplyTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any record with a non-negative reply count opens the reply screen. The record is
				// passed whole as a Serializable under "user_info", and mContext must be a
				// MainActivity for the cast to succeed.
				final UserDataCentreInfo info = mFriends.get(position);
				if(info.getReplyCount() >= 0){
					FriendReplyFragment replyFragment = new FriendReplyFragment();
					Bundle args = new Bundle();
					args.putSerializable("user_info", (Serializable) mFriends.get(position));
					replyFragment.setArguments(args);
					((MainActivity)mContext).switchHomeAsUpFragment(replyFragment, true,
							"FriendReplyFragment");
				}
			}
		});
		
		// onRefresh reads this tag to get the record's time and id.
		holder.mReplayViews
				.setTag(friendInfo);
		// Brings the recycled pull view's spinner in line with this record's loading flag: it
		// starts for a load in flight and stops once the load has ended.
		if (friendBackUp.isLoading()
				&& !holder.mReplayViews.isRefreshing()) {
			holder.mReplayViews.setRefreshing();
		}
		if (!friendBackUp.isLoading()
				&& holder.mReplayViews.isRefreshing()) {
			holder.mReplayViews.onRefreshComplete();
		}
		((LinearLayout) (holder.mReplayViews.getRefreshableView()).getChildAt(0))
				.removeAllViews();
		if (friendBackUp.getReplyUserHeadIcon() != null) {
			for (FriendInfo info : friendBackUp.getReplyUserHeadIcon()) {
				appendViewsToHorizontalViews(holder.mReplayViews.getRefreshableView(),
						info.getIcon());
			}
		}

		// Only the first row's visibility follows hideFirstItme.
		if (position == 0) {
			if (hideFirstItme) {
				convertView.setVisibility(View.GONE);
			} else {
				if (convertView.getVisibility() == View.GONE) {
					convertView.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Static helper returning the display's scaledDensity, the factor Android uses to turn sp
	 * values into pixels.
	 */
	public static float display(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}


	/**
	 * Holds the card's child views on the row through setTag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private class CardHolder {
		public TextView mTimeTv;
		public TextView mStepTv;
		public TextView mMilTv;
		public TextView mCalorieTv;
		public TextView mSleepTimeTv;
		public TextView mDeepSleepTimeTv;
		public TextView mLightSleepTimeTv;
		public TextView mReplyTv;
		public PullToRefreshHorizontalScrollView mReplayViews;
		public LinearLayout mReplyRefreshView;
		public ImageView mRouteMapView;
	}

	/**
	 * Ends the pull at once when a load for this time is already running or no next-page URL is
	 * left. Otherwise it marks the backup as loading and fetches the next page with this pull
	 * view, so the callback can end the refresh.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
		UserDataCentreInfo info = (UserDataCentreInfo) refreshView.getTag();
		DataCentreBackup backUp = mDataCentreBackUp.get(info.getTime());
		if (backUp.isLoading()) {
			refreshView.onRefreshComplete();
		} else {
			if (!StringUtils.isEmpty(backUp.getUrl())) {
				backUp.setLoading(true);
				loadReplyUsers(refreshView, backUp, info.getId());
			} else {
				refreshView.onRefreshComplete();
			}
		}
	}

	public void hideFirstItem(boolean flag) {
		hideFirstItme = flag;
	}

	public boolean isFirstItemHide() {
		return hideFirstItme;
	}

	/**
	 * Adds one round icon to the row's LinearLayout, headicon_width wide with wrap-content height
	 * and the headicon padding above and below. It then asks ImageCacheLoader to load the URL at
	 * headicon_width on both sides.
	 */
	private void appendViewsToHorizontalViews(HorizontalScrollView rootView,
			String imageUrl) {
		RoundedImageView imageView = new RoundedImageView(mContext);
		imageView.setPadding(
				0,
				(int) (mContext.getResources().getDimension(
						R.dimen.data_centre_reply_user_headicon_padding)),
				0,
				(int) (mContext.getResources().getDimension(
						R.dimen.data_centre_reply_user_headicon_padding)));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		((LinearLayout) rootView.getChildAt(0))
				.addView(
						imageView,
						new ViewGroup.LayoutParams(
								(int) (mContext
										.getResources()
										.getDimension(
												R.dimen.data_centre_reply_user_headicon_width)),
								ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageCacheLoader
				.getInstance(mContext)
				.loadImage(
						imageUrl,
						imageView,
						(int) (mContext
								.getResources()
								.getDimension(
										R.dimen.data_centre_reply_user_headicon_width)),
						(int) (mContext
								.getResources()
								.getDimension(
										R.dimen.data_centre_reply_user_headicon_width)));
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	/**
	 * Per-time reply-user paging state: the loading flag, the icons gathered so far, the URL of
	 * the next page to fetch and the list position first bound for that time.
	 */
	private class DataCentreBackup {
		boolean isLoading;
		List<FriendInfo> replyUserHeadIcon;
		/**
		 * Starts at the first-page path and is replaced by the next-pager value of each non-empty
		 * page; once it is empty, onRefresh stops asking for more.
		 */
		private String url = AppServerManager.WRIST_USER_DATA_CENTRE_REPLY_USER_PATH;
		private int position;

		public boolean isLoading() {
			return isLoading;
		}

		public void setLoading(boolean isLoading) {
			this.isLoading = isLoading;
		}

		public List<FriendInfo> getReplyUserHeadIcon() {
			return replyUserHeadIcon;
		}

		public void setReplyUserHeadIcon(List<FriendInfo> replyUserHeadIcon) {
			this.replyUserHeadIcon = replyUserHeadIcon;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		
		
	}
	
	/**
	 * 时间格式转换
	 */
	private String parseSleepTime(int time){
		StringBuilder sleepTime = new StringBuilder();
		int hours = ((time / 60) / 60);
		int minutes = (time / 60)%60;
		if ((hours + minutes) > 0) {
			// Hours are left out when zero, but minutes are always appended once the sum is
			// positive.
			if(hours > 0){
				sleepTime.append(hours + mContext.getResources().getString(
						R.string.friend_info_unit_shi));
			}
			sleepTime
					.append(minutes + mContext.getResources().getString(
							R.string.friend_info_unit_fen));
		} else {
			sleepTime.append(mContext.getResources().getString(
					R.string.caloric_init));
		}		
		return sleepTime.toString();
	}
	
	/**
	 * Redraws the icon row only when the given position is on screen. The row's view is the
	 * ListView child at the position minus the first visible position; for example, first visible
	 * 3 and position 5 give child 2. Rows that are off screen pick up the backup on their next
	 * getView.
	 */
	private void updateUserHeadicon(int position,DataCentreBackup backup){
		int visiableItemPosition = mListView.getFirstVisiblePosition();
		int invisiableItemPosition = mListView.getLastVisiblePosition();
		if (position >= visiableItemPosition
				&& position <= invisiableItemPosition) {
			View view = mListView.getChildAt(position - visiableItemPosition);
			CardHolder holder = (CardHolder) view.getTag();
			((LinearLayout) (holder.mReplayViews.getRefreshableView()).getChildAt(0))
					.removeAllViews();
			if (backup.getReplyUserHeadIcon() != null) {
				for (FriendInfo info : backup.getReplyUserHeadIcon()) {
					appendViewsToHorizontalViews(holder.mReplayViews.getRefreshableView(),
							info.getIcon());
				}
			}
		}
	}
	
	/**
	 * rootView is null for the first-page load started in getView and is the pull view for loads
	 * started in onRefresh. The request uses the backup's current URL and the record id.
	 */
	private void loadReplyUsers(final PullToRefreshBase<HorizontalScrollView> rootView,final DataCentreBackup backup, String id) {
		AppServerManager mServerManager = AppServerManager.getInstance(
				(AppApplication) mContext.getApplicationContext());
		mServerManager.getDataCentreReplyUsers(
				new AppServerManager.PostDataCallback() {

					@Override
					public void PostDataSucc(Object datas) {
						// Only pull-triggered loads end the refresh. Every load clears the loading
						// flag.
						if(rootView != null){
							rootView.onRefreshComplete();
						}
						backup.setLoading(false);
						// A non-empty page is appended to any icons already loaded, moves the URL
						// on to its next-pager value and redraws the row. A null or empty page
						// leaves the URL and icons unchanged.
						FriendsList friends = (FriendsList) datas;
						if (friends != null) {
							if ((friends.getFriends().size() > 0)) {
								backup.setUrl(friends.getNextPager());
								if (backup.getReplyUserHeadIcon() == null) {
									backup.setReplyUserHeadIcon(new ArrayList<FriendInfo>());
								}
								for (FriendInfo info : friends.getFriends()) {
									backup.getReplyUserHeadIcon().add(info);
								}
								updateUserHeadicon(backup.getPosition()+1, backup);
							} 
						}
					}

					@Override
					public void PostDataError(Object result) {
						// Clearing the flag lets a later pull retry the same URL, since it was not
						// moved on.
						backup.setLoading(false);
						if(rootView != null){
							rootView.onRefreshComplete();
						}
						
					}

				}, backup.getUrl(), "", id);
	}
	
	//	浏览大图
	private void imageBrower(int position, String[] urls) {
		// Starts ImagePagerActivity with the URL array under "image_urls" and the starting index
		// under "image_index".
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}
}
