/*
 * Shows one friend's profile (avatar, name with a sex icon, today's steps and sleep) from a
 * FriendInfo passed in the fragment arguments, and lets the user follow or unfollow that person or
 * open their data centre. onCreate reads the info, onCreateView binds the views and click
 * handling, and onResume fills them through showDatas, so views exist before any data is written.
 * Follow toggling posts to AppServerManager behind a loading dialog and, on success, pops this
 * fragment and asks MainActivity to refresh.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwatch.mobile.view.MarqueeText;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class FriendDetailInfoFragment extends CustomFragment implements View.OnClickListener{

	private Button mDataCentreButton;//数据中心
	private Button mAttentionButton;//关注

	private RoundedImageView mHeadImage;//头像
	private MarqueeText mUserNameTv;//姓名
	private TextView mTodayStepTv;//步数
	private TextView mTodaySleepTv;//睡眠数据

	private FriendInfo mInfo;
	
	private Typeface mGothamTypeFace;//自定义字体
	
	/**
	 * Callers must put a Serializable FriendInfo under this key; onCreate casts it unchecked, so
	 * absent arguments or a missing entry end in a null dereference.
	 */
	public static final String ARGUMENTS_FRIEND_INFO = "friend_info";
	/**
	 * Created lazily by showDialog with the first message id and reused afterwards, so later calls
	 * keep that first message.
	 */
	LoadingFragmentDialog mLoadingFragmentDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		mInfo = (FriendInfo)b.getSerializable(ARGUMENTS_FRIEND_INFO);
		// Loaded once per creation and applied only to the step and sleep texts in onCreateView.
		mGothamTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/gotham-book.ttf");
		((MainActivity)getSherlockActivity()).setActionBarTitle(mInfo.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not resolved against the
		// container.
		View v = inflater.inflate(R.layout.friend_detail_info_layout,null);	
		mTodaySleepTv = (TextView)v.findViewById(R.id.today_sleep);
		mTodayStepTv = (TextView)v.findViewById(R.id.today_step);
		mHeadImage = (RoundedImageView)v.findViewById(R.id.friend_info_headicon);
		mUserNameTv = (MarqueeText)v.findViewById(R.id.friend_info_name);
		
		mDataCentreButton = (Button)v.findViewById(R.id.data_centre_button);
		mAttentionButton = (Button)v.findViewById(R.id.attention_button);
		
		mDataCentreButton.setOnClickListener(this);
		mAttentionButton.setOnClickListener(this);
		
		mTodaySleepTv.setTypeface(mGothamTypeFace);
		mTodayStepTv.setTypeface(mGothamTypeFace);
		mHeadImage.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but mInfo is only set in onCreate, so the same data is redrawn.
		showDatas();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.friend_info_headicon:
			imageBrower(0 , new String[] { mInfo.getIcon() });

			break;
		case R.id.data_centre_button:
			// Only friends can open the data centre; for others showDatas turns this button into a
			// greyed tip.
			if(mInfo.isFriend()){
				gotoDataCentre();
			}

			break;
		case R.id.attention_button:
			friendAttention();
			break;
		default:
				break;
		}
		
	}
	//显示数据
	private void showDatas() {
		ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(mInfo.getIcon(), mHeadImage,128,128);
		mUserNameTv.setText(mInfo.getName());
		mUserNameTv.setCompoundDrawables(null, null, getSexDrawable(mInfo.getSex()), null);
		// Zero or negative step counts leave the layout's default text.
		if(mInfo.getTotayStep() > 0)
			mTodayStepTv.setText(new StringBuilder().append(mInfo.getTotayStep()).append(getResources().getString(R.string.foot_num)).toString());
		if(mInfo.getTotaySleep() > 0){
			// Sleep is in seconds: 5400 gives hours 1 and minutes 30, shown as "1" plus the hour
			// unit then "30" plus the minute unit.
			int hours = mInfo.getTotaySleep()/60/60;
			int minutes = (mInfo.getTotaySleep()/60)%60;

			// Under 60 seconds both parts are 0, so the sleep text is left unchanged.
			if(hours + minutes > 0){
				StringBuilder sleepTime = new StringBuilder();
				// The hour part is omitted below one hour; minutes are always appended.
				if(hours > 0){
					sleepTime.append(new StringBuilder().append(hours).append(getResources().getString(R.string.friend_info_unit_shi)).toString());
				}
				sleepTime.append(new StringBuilder().append(minutes).append(getResources().getString(R.string.friend_info_unit_fen)).toString());

				mTodaySleepTv.setText(sleepTime.toString());
			}
		}
		if(!mInfo.isFriend()){
			mAttentionButton.setText(R.string.friend_info_attention_add);
			String uid =AppServerManager.getInstance((AppApplication)hostActivity.getApplication()).getUserId();
			// When the profile is the signed-in user's own, the follow button is hidden instead of
			// showing the tip.
			if(uid==null||!mInfo.getUid().equals(uid)){
				mDataCentreButton.setText(R.string.friend_info_attention_tip);
				mDataCentreButton.setTextColor(0xff999999);
			}else{
				
				mAttentionButton.setVisibility(View.GONE);
			}
		}
	}
	//获取性别图标
	private Drawable getSexDrawable(int sex) {
		Drawable rightDrawable;
		// Only 0 selects the man icon; every other value gets the woman icon.
		if(sex == 0){
			rightDrawable = getResources().getDrawable(R.drawable.ic_sex_man);
		}else{
			rightDrawable = getResources().getDrawable(R.drawable.ic_sex_woman);
		}
		// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
		// minimum size.
		rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight()); 

		return rightDrawable;
	}
	//关注好友
	private void friendAttention() {
		final AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());

		// True means a follow request, false an unfollow; it is final so the callback can pick its
		// message.
		final boolean added = !mInfo.isFriend();
		showDialog(R.string.friend_info_user_attention);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", added?"add":"delete");
		map.put("user", mInfo.getName());
		// The analytics event is sent before the request, whether or not it later succeeds.
		MobclickAgent.onEvent(hostActivity, "follow_friends",map);
		appServerManager.friendAttention(added, mInfo.getUid(), new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataError(Object result) {
				dismissDialog();

				// The callback may arrive after the fragment is detached, hence the null check
				// before the toast.
				if(getSherlockActivity() != null){
					Toast.makeText(getSherlockActivity(), R.string.friend_info_attention_fail, Toast.LENGTH_SHORT).show();
				}
				
				
			}

			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();

				// Pops back to the friend list and then triggers its refresh.
				if(getSherlockActivity() != null){
					//返回好友列表，刷新一下好友列表
					getSherlockActivity().getSupportFragmentManager().popBackStack();
					((MainActivity)getSherlockActivity()).notifyOnRefresh();
					if(added){
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.friend_info_attention_add_tip)+mInfo.getName(), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.friend_info_attention_del_tip)+mInfo.getName(), Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}

	private void gotoDataCentre() {
		FriendDataCentreFragment f = new FriendDataCentreFragment();
		Bundle b = new Bundle();
		// The FriendInfo is passed under the same key string as ARGUMENTS_FRIEND_INFO.
		b.putInt("start_mode", 2);
		b.putSerializable("friend_info", mInfo);
		f.setArguments(b);
		
		hostActivity.switchHomeAsUpFragment(f, true, "FriendDataCentreFragment");
	}
	
	private void showDialog(int resId) {
		if(mLoadingFragmentDialog == null){
			mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
		}
		 // Shown through this fragment's manager under the tag "dialog".
		 mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
	}
	
	private void dismissDialog(){
		// Dismiss only when showDialog has already created the dialog.
		if(mLoadingFragmentDialog!=null)
		mLoadingFragmentDialog.dismiss();
	}
	
	//图片浏览器
	private void imageBrower(int position, String[] urls) {
		// Opens the image pager with a single URL at index 0.
		Intent intent = new Intent(hostActivity, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		hostActivity.startActivity(intent);
	}

}
