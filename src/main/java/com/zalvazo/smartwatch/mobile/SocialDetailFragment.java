/*
 * Shows one social group's details, taken from the fragment arguments, and lets the user join it,
 * leave it or dissolve it. From here the user can also open the member ranking or, in edit mode,
 * the edit screen. onCreate reads the SocialInfo and the start mode, onCreateView binds the
 * widgets, and each onResume fills the views from mInfo and asks the server for members, whose
 * icons fill up to four slots. The action button sends a join or leave request through
 * AppServerManager while a loading dialog shows. On success it pops two back-stack entries, asks
 * MainActivity to refresh, and adds or removes the group id as a push tag. mPopOnResume defers
 * those pops when the reply arrives while the fragment is not resumed.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.android.pushservice.PushManager;
import com.zalvazo.smartwatch.mobile.data.mode.FriendInfo;
import com.zalvazo.smartwatch.mobile.data.mode.FriendsList;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialDetailFragment extends CustomFragment implements View.OnClickListener {

    /**
     * Argument key for the Serializable SocialInfo; the same key is reused when handing the group
     * to the ranking screen.
     */
    public static final String SOCIAL_INFO = "social_info";
    
    /**
     * Argument key holding START_EDIT or START_NORMAL; only START_EDIT adds the edit menu item.
     */
    public static final String START_MODE = "start_mode";

    public static final int START_EDIT = 1;
    
    public static final int START_NORMAL = 0;

    private int     mStartMode = START_NORMAL;
    private RoundedImageView    mIcon;
    private TextView    mSocialName;
    private TextView    mSocialDes;
    private TextView    mSocialTime;
    private TextView    mSocialNoti;
    private TextView    mSocialDetailDes;
    private TextView    mSocialMembers;
    private RoundedImageView    mUserIcon1;
    private RoundedImageView    mUserIcon2;
    private RoundedImageView    mUserIcon3;
    private RoundedImageView    mUserIcon4;
    private Button              mActionButton;
    private View                mSocialMemberLayout;

    /**
     * The group on screen; initViews, getSocialMembers and socialAttention dereference it without
     * a null check, so the arguments must supply it.
     */
    private SocialInfo  mInfo;
    // Set when the join/leave reply comes after the activity saved its state; onResume pops then.
    private boolean     mPopOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No null check on getArguments, so this fragment must always be created with an arguments
        // Bundle.
        mInfo = (SocialInfo) getArguments().get(SOCIAL_INFO);
        
        // getInt returns 0 for a missing key, which is START_NORMAL, so edit mode must be asked
        // for explicitly.
        mStartMode = getArguments().getInt(START_MODE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View socialDetail = inflater.inflate(R.layout.social_detail_layout, null);
        mIcon = (RoundedImageView)socialDetail.findViewById(R.id.social_icon);
        mSocialName = (TextView) socialDetail.findViewById(R.id.social_name);
        mSocialDes = (TextView) socialDetail.findViewById(R.id.social_des);
        mSocialTime = (TextView) socialDetail.findViewById(R.id.social_time);
        mSocialNoti = (TextView) socialDetail.findViewById(R.id.social_notice);
        mSocialDetailDes = (TextView) socialDetail.findViewById(R.id.social_detail_des);
        mSocialMembers = (TextView) socialDetail.findViewById(R.id.social_member);
        mUserIcon1 = (RoundedImageView)socialDetail.findViewById(R.id.social_user1_icon);
        mUserIcon2 = (RoundedImageView)socialDetail.findViewById(R.id.social_user2_icon);
        mUserIcon3 = (RoundedImageView)socialDetail.findViewById(R.id.social_user3_icon);
        mUserIcon4 = (RoundedImageView)socialDetail.findViewById(R.id.social_user4_icon);
        mActionButton = (Button)socialDetail.findViewById(R.id.social_button);
        mSocialMemberLayout = socialDetail.findViewById(R.id.socials_member_layout);
        return socialDetail;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPopOnResume) {
        	mPopOnResume = false;
        	// Same double pop as the success path in socialAttention, done here once the fragment
        	// may change the back stack again.
        	getSherlockActivity().getSupportFragmentManager().popBackStack();
        	getSherlockActivity().getSupportFragmentManager().popBackStack();
        	return;
        }
        // Views and the member list are rebuilt on every other resume, so text refreshes when
        // returning from the edit or rank screens.
        initViews();
        getSocialMembers();
    }

    @Override
    public void onClick(View v) {
        // The button joins, leaves or dissolves; tapping the members row opens the ranking screen
        // for the same group.
        if (v.getId() == R.id.social_button) {
            socialAttention();
        } else if (v.getId() == R.id.socials_member_layout) {
        	SocialMemberRankFragment socialRank = new SocialMemberRankFragment();
        	
        	Bundle bundler = new Bundle();
        	bundler.putSerializable(SOCIAL_INFO, mInfo);
        	socialRank.setArguments(bundler);
        	hostActivity.switchHomeAsUpFragment(socialRank, true, "SocialMemberRankFragment");
        	
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	// The edit item appears only when a group is present and the fragment was started with
    	// START_EDIT.
    	if (mInfo != null && mStartMode == START_EDIT) {
    		// The id Menu.FIRST + 10 must match the check in onOptionsItemSelected.
    		menu.add(Menu.NONE, Menu.FIRST + 10, 0, "edit").setTitle(R.string.socials_edite_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST + 10) {
			SocialEditFragment socialEdit = new SocialEditFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(SocialEditFragment.SOCIAL_INFO, mInfo);
			socialEdit.setArguments(bundle);
			((MainActivity)getSherlockActivity()).switchHomeAsUpFragment(socialEdit, true, "SocialDetailFragment");
		}
		// The superclass result is returned even after handling the edit item.
		return super.onOptionsItemSelected(item);
	}

    private void initViews() {
        mSocialName.setText(mInfo.getName());
        mSocialDes.setText(mInfo.getDescription());
        // The creation time is appended as stored, after the localized label.
        mSocialTime.setText(getResources().getString(R.string.socials_detail_create_time) + mInfo.getCreateTime());
        mSocialNoti.setText(mInfo.getNotice());
        mSocialDetailDes.setText(mInfo.getDescription());
        // Count then unit label, e.g. a group of 12 shows 12 followed by the unit string.
        mSocialMembers.setText(mInfo.getMembers() + getResources().getString(R.string.socials_member_unit));
        // Member avatars are display only and do not react to touches.
        mUserIcon1.setTouchable(false);
        mUserIcon2.setTouchable(false);
        mUserIcon3.setTouchable(false);
        mUserIcon4.setTouchable(false);
        // Joined and current user is the creator gives dissolve; joined but not creator gives
        // exit; not joined gives enter.
        if (mInfo.isJoin()) {
        	if (AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication()).getUserId().equals(mInfo.getCreateUid())) {
        		mActionButton.setText(R.string.socials_detail_dissolve);
        	} else {
        		mActionButton.setText(R.string.socials_detail_exit);
        	}
        } else {
        	mActionButton.setText(R.string.socials_detail_enter);
        }
        ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(mInfo.getIcon(), mIcon, 128, 128);
        hostActivity.setActionBarTitle(mInfo.getName());
        // Listeners are set on every resume; setting the same listener again just replaces it.
        mActionButton.setOnClickListener(this);
        mSocialMemberLayout.setOnClickListener(this);
    }

    private void getSocialMembers() {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
        serverManager.getSocialMembers(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
            	// The reply can arrive after the fragment has left its activity; a null activity
            	// means the result is dropped.
            	if (getSherlockActivity() != null) {
            		FriendsList lists = (FriendsList) datas;
                    if (lists != null) {
                        showMembers(lists);
                    }
            	}
            }

            @Override
            public void PostDataError(Object result) {

            }
        }, AppServerManager.WRIST_SOCIAL_GET_MEMBERS_PATH, mInfo.getId(), "Sport");
    }

    private void socialAttention() {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
        // Shown before the request and dismissed in both callbacks.
        showDialog(R.string.friend_info_user_attention);
        HashMap<String, String> map = new HashMap<String, String>();
        // The analytics event records "exit" when currently joined, otherwise "add", together with
        // the group name.
        map.put("action", mInfo.isJoin()? "exit" : "add");
        map.put("social name", mInfo.getName());
        MobclickAgent.onEvent(hostActivity, "follow_socials", map);
        // mInfo is not updated after the request, so isJoin in the callbacks still reflects the
        // state before it, which picks the exit or enter toast and tag change.
        serverManager.socialAttention(mInfo.isJoin(), mInfo.getId(), new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                dismissDialog();
                if (getSherlockActivity() != null) {
                	// Two calls pop two back-stack entries, so this fragment and the one below it
                	// are removed, not just this one. After the state is saved they wait for onResume.
                	if (isResumed()) {
                		getSherlockActivity().getSupportFragmentManager().popBackStack();
                		getSherlockActivity().getSupportFragmentManager().popBackStack();
                	} else {
                		mPopOnResume = true;
                	}
                	((MainActivity)getSherlockActivity()).notifyOnRefresh();
                	if (mInfo.isJoin()) {
                		Toast.makeText(hostActivity, getResources().getString(R.string.socials_detail_exit_success) + mInfo.getName(), Toast.LENGTH_SHORT).show();
                		List<String> tags = new ArrayList<String>();
                		tags.add(mInfo.getId());
                		// The group id is the push tag, so pushes for this group stop when leaving
                		// and start when joining.
                		PushManager.delTags(hostActivity, tags);
                	} else {
                		Toast.makeText(hostActivity, getResources().getString(R.string.socials_detail_enter_success) + mInfo.getName(), Toast.LENGTH_SHORT).show();
                		List<String> tags = new ArrayList<String>();
                		tags.add(mInfo.getId());
                		PushManager.setTags(hostActivity, tags);
                	}
                }
            }

            @Override
            public void PostDataError(Object result) {
                dismissDialog();
                if (getSherlockActivity() != null) {
                	// On failure only a toast is shown; mInfo and the button text stay as they
                	// were.
                	Toast.makeText(hostActivity, R.string.friend_info_attention_fail, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    private void showMembers(FriendsList lists) {
        // Icons fill in list order up to four; with 2 members only slots 1 and 2 load, and slots
        // past the list length are left untouched.
        if (lists.getFriends().size() > 0) {
        	ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(((FriendInfo) lists.getFriends().get(0)).getIcon(), mUserIcon1, 120, 120);
        }
        if (lists.getFriends().size() > 1) {
        	ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(((FriendInfo) lists.getFriends().get(1)).getIcon(), mUserIcon2, 120, 120);
        }
        if (lists.getFriends().size() > 2) {
        	ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(((FriendInfo) lists.getFriends().get(2)).getIcon(), mUserIcon3, 120, 120);
        }
        if (lists.getFriends().size() > 3) {
        	ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(((FriendInfo) lists.getFriends().get(3)).getIcon(), mUserIcon4, 120, 120);
        }
    }

    /**
     * Built on the first showDialog and reused, so its message is always the first resId passed.
     */
    LoadingFragmentDialog mLoadingFragmentDialog = null;

    private void showDialog(int resId) {
        if (mLoadingFragmentDialog == null) {
            mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
        }
        mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
    }

    private void dismissDialog() {
        if (mLoadingFragmentDialog != null) {
            // Does nothing when showDialog was never called.
            mLoadingFragmentDialog.dismiss();
        }
    }

}
