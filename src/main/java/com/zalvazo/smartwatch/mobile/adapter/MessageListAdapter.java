/*
 * Backs a ListView of message items that come in two row kinds, SOS alerts and race invitations,
 * picked from each MessageItem's type string. getView reuses or inflates the layout for that kind,
 * keeps its child views in a holder stored as the view tag, then passes the holder to a bind
 * method for that kind. SOS rows show the sender, a relative time, a static map of the reported
 * position and a voice clip; the clip's playing flag is kept on the SosInfo so a recycled row
 * restores its animation state. The first row can be hidden with hideFirstItem, which collapses
 * its view and skips filling its content.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.ImagePagerActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.smartwatch.mobile.audio.record.InterfaceAudioEvents;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.MessageItem;
import com.zalvazo.smartwatch.mobile.data.mode.RaceMessageInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ReplyInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SosInfo;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	
	private static final int TextColorOrange = 0xFFE14F32;
	private static final int TextColorGray = 0xFF999999;
	
    /**
     * Must match the number of TYPE_ constants, so that ListView recycles each row only into a
     * view of the same kind.
     */
    private static final int VIEW_TYPE_COUNT = 2;  
    private static final int TYPE_SOS = 0;  
    private static final int TYPE_RACE_INVITE = 1;  
	
	private List<MessageItem> mMessages;
	/**
	 * Set from outside through setOwnerUid; the binding code in this class does not read it.
	 */
	private String mOwnerUid;
	/**
	 * When true, row 0 is collapsed to GONE and its content is left unbound, in both getView and
	 * the bind methods.
	 */
	private boolean hideFirstItme = false;
	
	private Context mContext;

    public MessageListAdapter(Context context, List<MessageItem> messages) {
        mContext = context;
        mMessages = messages;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
     
    @Override  
    public int getViewTypeCount() {  
        return VIEW_TYPE_COUNT;  
    }  
	@Override
	public int getItemViewType(int position) {
		MessageItem message = mMessages.get(position);
		
		// "SOS" maps to 0 and "RACE_INVITE" to 1. Any other type falls back to BaseAdapter's
		// default of 0, so it is inflated and bound as an SOS row.
		return message.getType().equals("SOS") ? TYPE_SOS : message.getType().equals("RACE_INVITE") ? TYPE_RACE_INVITE : super.getItemViewType(position);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SosHolder sosHolder = null;
    	RaceInviteHolder raceInviteHolder = null;
    	int type = getItemViewType(position);
		// A recycled view always carries the holder type for its own view type, because
		// getViewTypeCount is 2 and the framework hands back views per type, so the tag cast
		// matches.
		if (convertView != null) {
            switch(type) {    
            case TYPE_SOS:    
            	sosHolder = (SosHolder) convertView.getTag();
                break;    
            case TYPE_RACE_INVITE:
            	raceInviteHolder = (RaceInviteHolder) convertView.getTag();
                break;    
            } 
        } else {
            
            switch(type) {    
            case TYPE_SOS:    
            	sosHolder = new SosHolder();
            	// Inflated with a null parent, so the row's root layout params come from the list
            	// and not from the XML.
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.message_listview_layout, null);
            	sosHolder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            	sosHolder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            	sosHolder.mReplyTime = (TextView) convertView.findViewById(R.id.reply_time);
            	sosHolder.mRouteImage = (ImageView) convertView.findViewById(R.id.route_image);
            	sosHolder.mAlarmButton = (Button) convertView.findViewById(R.id.alarm_button);
            	sosHolder.mVoiceLayout = convertView.findViewById(R.id.voice_layout);
            	sosHolder.mVoiceProcess = (ImageView) convertView.findViewById(R.id.voice_process);
            	// Makes the avatar ignore touches, so taps reach the row and its own buttons.
            	sosHolder.mFriendIcon.setTouchable(false);
                
                convertView.setTag(sosHolder);
                break;    
            case TYPE_RACE_INVITE:
            	raceInviteHolder = new RaceInviteHolder();
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.race_invite_message_layout, null);
            	raceInviteHolder.mFriendIcon = (RoundedImageView) convertView.findViewById(R.id.friend_icon);
            	raceInviteHolder.mFriendName = (TextView) convertView.findViewById(R.id.friend_name);
            	raceInviteHolder.mReplyTime = (TextView) convertView.findViewById(R.id.reply_time);	
            	raceInviteHolder.mReplyContent = (TextView) convertView.findViewById(R.id.reply_content);
            	raceInviteHolder.mReplyButton = (TextView) convertView.findViewById(R.id.reply_button);
            	raceInviteHolder.mFriendIcon.setTouchable(false);
                convertView.setTag(raceInviteHolder);
                break;    
            }
        }
		
        // Binding runs on every call, whether the view was reused or freshly inflated, so no
        // recycled content survives.
        switch(type) {    
        case TYPE_SOS:
        	setSosViews(position, sosHolder);
            break;    
        case TYPE_RACE_INVITE:
        	setRaceInviteViews(position, raceInviteHolder);
            break;    
        } 
        
        // Visibility must be set both ways: a view hidden while at position 0 can be recycled into
        // another position and would otherwise stay GONE.
        if (hideFirstItme && position == 0) {
			convertView.setVisibility(View.GONE);
		} else {
			if (convertView.getVisibility() == View.GONE)
				convertView.setVisibility(View.VISIBLE);
		}
        
        return convertView;
    }

    private void setRaceInviteViews(int position, RaceInviteHolder holder) {
		MessageItem messageItem = mMessages.get(position);
		RaceMessageInfo message = (RaceMessageInfo) messageItem.getContent();
		// Leaves the holder unfilled when the content is missing or the row is the hidden first
		// item.
		if (message == null || holder == null || (hideFirstItme && position == 0))
			return;
		
		// The size is set on the shared loader before each load, and the 128x128 arguments are
		// passed again with the call.
		ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
		ImageCacheLoader.getInstance(mContext).loadImage(message.getSenderIcon(), holder.mFriendIcon, 128, 128);
		holder.mFriendName.setText(message.getSenderName());
		// The time field gets a quoted summary: the race interval from start to stop, the goal
		// text, the goal step count and the step unit string. The content field gets the relative
		// creation time.
		holder.mReplyTime.setText("\"" + 
				AppUtils.getDisplayIntervalTime(mContext, message.getStartTime(), message.getStopTime()) + 
				mContext.getResources().getString(R.string.sport_goal_setting_confirm) + message.getGoalStep() + mContext.getResources().getString(R.string.foot_num) +
				"\"");
		holder.mReplyContent.setText(formatReplyTime(message.getCreateTime()));
		
		setRaceStatusText(message, holder);
		 
	}

	/**
	 * Picks one of three labels by comparing the current clock with the race's start and stop
	 * timestamps. For example, with start at 10:00, stop at 12:00 and now 09:30, the first branch
	 * shows the countdown text followed by the interval from now to the start.
	 */
	private void setRaceStatusText(RaceMessageInfo m, RaceInviteHolder holder) {
		StringBuilder sb = new StringBuilder();
		long startTime, stopTime;
		startTime = TimeUtils.getTimeStamp(m.getStartTime());
		stopTime = TimeUtils.getTimeStamp(m.getStopTime());
		long now = System.currentTimeMillis();
		if (now < startTime) {
			//倒计时
			sb.append(mContext.getResources().getString(R.string.race_count_down));
			sb.append(": ");
			sb.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(), m.getStartTime()));
			holder.mReplyButton.setText(sb.toString());
		} else if (now >= startTime && now < stopTime) {
			//进行中
			sb.append(mContext.getResources().getString(R.string.race_in_progress));
			sb.append(": ");
			// While the race runs, the interval is still measured from the start, so it reads as
			// the time elapsed since the race began.
			sb.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(), m.getStartTime()));
			holder.mReplyButton.setText(sb.toString());
		} else if (now >= stopTime) {
			//已结束
			sb.append(mContext.getResources().getString(R.string.race_complete));
			sb.append(": ");
			// After the stop time, the interval is measured from now back to the stop.
			sb.append(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(), m.getStopTime()));
			holder.mReplyButton.setText(sb.toString());
		}
		
		
	}

	private void setSosViews(int position, final SosHolder holder) {
		MessageItem messageItem = mMessages.get(position);
		final SosInfo friendInfo = (SosInfo) messageItem.getContent();
		
		// Text and images are filled only for a visible row with content. The voice animation
		// state and the listeners below are still set, so they follow the current position.
		if (!(hideFirstItme && position == 0) && friendInfo != null) {
			holder.mFriendName.setText(friendInfo.getRequestUserName());
			holder.mReplyTime.setText(formatReplyTime(friendInfo.getTime()));
	    	
	    	// The map is requested only when both coordinates are positive; otherwise the
	    	// ImageView keeps whatever it showed before.
	    	if (friendInfo.getLatitude() > 0 && friendInfo.getLongitude() > 0) {
	    		ImageLoader.getInstance().displayImage(getRouteImageUrl(friendInfo.getLatitude(), friendInfo.getLongitude(), 16, 768, 1038), holder.mRouteImage);
	    	}
	    	
	    	ImageCacheLoader.getInstance(mContext).setImageSize(128, 128);
			ImageCacheLoader.getInstance(mContext).loadImage(friendInfo.getRequestUserIcon(), holder.mFriendIcon, 128, 128);
			
		}
		
		// Restores the voice animation from the flag on SosInfo, because a recycled ImageView may
		// still be animating for another message.
		if (friendInfo != null && friendInfo.isPlaying()) {
			showSyncProcessBar(holder.mVoiceProcess, true);
		} else {
			showSyncProcessBar(holder.mVoiceProcess, false);
		}
		
		// Listeners are replaced on each bind, so each closure captures this row's friendInfo and
		// holder rather than those of an earlier position.
		holder.mAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer.
				Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:110"));
				mContext.startActivity(intentPhone);
			}
		});
		holder.mVoiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new player object is created per tap. Its start and done callbacks keep the
				// SosInfo flag and the animation in step, so the state survives scrolling.
				if (friendInfo != null && !StringUtils.isEmpty(friendInfo.getVoiceUrl())) {
					HandleAudioPlayerRecorder mRecorder = new HandleAudioPlayerRecorder(mContext, new InterfaceAudioEvents() {
						@Override
						public void audioRecordStarted() {
							
						}
						@Override
						public void audioRecordDone(String fileName) {
							
						}
						@Override
						public void audioPlayeStarted() {
							friendInfo.setPlaying(true);
							showSyncProcessBar(holder.mVoiceProcess, true);
						}

						@Override
						public void audioPlayeDone() {
							friendInfo.setPlaying(false);
							showSyncProcessBar(holder.mVoiceProcess, false);
						}
					});
					mRecorder.startAudioPlaying(friendInfo.getVoiceUrl());
				}
					
			}
		});
		holder.mRouteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the same map URL used for the thumbnail and opens it in the image pager
				// at index 0.
				imageBrower(0, new String[] {
					getRouteImageUrl(friendInfo.getLatitude(), friendInfo.getLongitude(), 16, 768, 1038)
				});
			}
		});
	}

	/**
	 * Returns the display's scaledDensity, the factor for turning dp or sp values into pixels.
	 */
	public static float display(Context context) {  
        return context.getResources().getDisplayMetrics().scaledDensity;  
    }
	
	public void hideFirstItem(boolean flag) {
		hideFirstItme = flag;
	}
	
	public boolean isFirstItemHide() {
		return hideFirstItme;
	}
	

	private ReplyInterface mOnReplyClickListener;
	/**
	 * Callback that receives a ReplyInfo; a listener is stored through setOnReplyClickListener.
	 */
	public interface ReplyInterface{
		void onReplyClickListener(ReplyInfo replyInfo);
	}
	
	public void setOnReplyClickListener(ReplyInterface listener) {
		mOnReplyClickListener = listener;
	}
	
	public void setOwnerUid(String uid) {
		mOwnerUid = uid;
	}
	
	private class SosHolder {
		public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mReplyTime;
        public ImageView mRouteImage;
        public Button mAlarmButton;
        public View mVoiceLayout;
        public ImageView mVoiceProcess;
    }
	private class RaceInviteHolder {
		public RoundedImageView mFriendIcon;
        public TextView mFriendName;
        public TextView mReplyTime;
        public TextView mReplyContent;
        public TextView mReplyButton;
    }
	/**
	 * Turns a timestamp string into a short "time ago" label in whole units, rounded down. For
	 * example, 90 minutes gives min 90, which is below 1440, so it shows 90/60 = 1 with the hour
	 * suffix. Anything up to 1 minute, including a future time, shows the "just" string.
	 */
	private String formatReplyTime(String msgCreateTime) {
		// An empty or missing time yields an empty label instead of being parsed.
		if (StringUtils.isEmpty(msgCreateTime)) {
			return "";
		}
		
		long scanTime = System.currentTimeMillis();
		long messageTime = TimeUtils.getTimeStamp(msgCreateTime);
		long intervalTime = scanTime - messageTime;

		long min = intervalTime / 1000 / 60;
		StringBuilder showStr = new StringBuilder();
		if (min <= 1) {
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_just));
		} else if (min < 60) {
			showStr.append(String.valueOf(min));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_fen));
		} else if (min < 1440) {
			min = min / 60;
			showStr.append(String.valueOf(min));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_shi));
		} else {
			// From 1440 minutes on, the count is in whole days: 3000 minutes gives 3000/60/24 = 2.
			min = min / 60 / 24;
			showStr.append(String.valueOf(min));
			showStr.append(mContext.getResources().getString(R.string.last_sync_note_day));
		}
		
		return showStr.toString();
	}
	
	/**
	 * The ImageView's drawable must be an AnimationDrawable. Stopping it also selects the frame at
	 * index 2, so the idle icon shows a fixed frame instead of the one where the animation paused.
	 */
	public void showSyncProcessBar(ImageView v, boolean show) {
		AnimationDrawable d = (AnimationDrawable) v.getDrawable();
		if (show) {
			d.start();
		} else {
			if (d != null) {
				d.stop();
				d.selectDrawable(2);
			}
		}
	}
	
	/**
	 * Opens ImagePagerActivity with the URL array and the index of the image to show first, passed
	 * under the extra keys the pager reads.
	 */
	private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        // 图片的地址数组
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        
        mContext.startActivity(intent);
    }
	
	/**
	 * Builds a static-map request centred on the point with one large marker labelled A. Longitude
	 * comes before latitude, so latitude 30.5 and longitude 114.3 give "location=114.3,30.5", and
	 * the size is written as width*height, for example 768*1038.
	 */
	private String getRouteImageUrl(double latitude, double longtitude, int zoom, int width, int height) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://restapi.amap.com/v3/staticmap?");
		sb.append("location=");
		sb.append(longtitude);
		sb.append(",");
		sb.append(latitude);
		sb.append("&zoom=");
		sb.append(zoom);
		sb.append("&size=");
		sb.append(width);
		sb.append("*");
		sb.append(height);
		sb.append("&markers=large,,A:");
		sb.append(longtitude);
		sb.append(",");
		sb.append(latitude);
		sb.append("&key=YOUR_AMAP_KEY");
		
		return sb.toString();
		
	}

}
