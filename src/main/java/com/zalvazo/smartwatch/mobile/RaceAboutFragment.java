/*
 * Shows one race's details and lets the current user join, exit or delete it, or invite friends to
 * it. The race arrives as a serialized argument in onCreate, views are bound in onCreateView, and
 * onResume fills them and tags the button with its action string, while the options menu tags the
 * status view with "EXIT" or "DELETE". Button clicks and menu picks read those tags and call
 * actionRequest, which shows a loading dialog and sends a numbered action to the server. On
 * success it pops this page and asks the host activity to refresh.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class RaceAboutFragment extends SherlockFragment implements View.OnClickListener {
	/**
	 * Argument key: onCreate reads the RaceInfo stored under this key, so callers must put it into
	 * the arguments bundle before the fragment is added.
	 */
	public static final String RACE_INFO 			= "race_info";
	public MainActivity hostActivity;
	LoadingFragmentDialog mLoadingFragmentDialog = null;  // 等待对话框
	private TextView mMembersTv;
	private TextView mGoalStepTv;
	private TextView mDistanceTv;
	private TextView mCalorieTv;
	private TextView mRaceDurationTv;
	private TextView mRaceTimeTv;
	private TextView mRaceStatusTv;
	private TextView mRaceDesTv;
	private Button   mRaceButton;
    private RaceInfo mRaceInfo;
	
    public RaceAboutFragment() {
	}
	
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity; it is used for strings, analytics,
		// fragment switching and refresh.
		hostActivity = (MainActivity) activity;
	}

	@Override
	public  void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Every later method reads mRaceInfo, so it must be set here before any view or menu code
		// runs.
		mRaceInfo = (RaceInfo) getArguments().getSerializable(RACE_INFO);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle savedInstanceState) {
		View v = infl.inflate(R.layout.race_about_layout, null);
		mMembersTv  = (TextView) v.findViewById(R.id.race_about_members_tv);
		mGoalStepTv = (TextView) v.findViewById(R.id.race_about_goal_step_tv);
		mDistanceTv = (TextView) v.findViewById(R.id.race_about_distance_tv);
		mCalorieTv  = (TextView) v.findViewById(R.id.race_about_calorie_tv);
		mRaceDurationTv = (TextView) v.findViewById(R.id.race_about_duration_tv);
		mRaceTimeTv     = (TextView) v.findViewById(R.id.race_about_time_tv);
		mRaceStatusTv   = (TextView) v.findViewById(R.id.race_about_statues_tv);
		mRaceDesTv      = (TextView) v.findViewById(R.id.race_about_des_tv);
		
		mRaceButton     = (Button) v.findViewById(R.id.race_about_join_button);
		mRaceButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		// This runs on every resume, so the status and interval texts are recomputed against the
		// current clock each time the page comes back into view.
		initViews();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * create race exit or delete menu item
     * 
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater infalter) {
    	super.onCreateOptionsMenu(menu, infalter);
        // History races get no menu item, just as setButtonAction hides their button.
        if (mRaceInfo.isHistory())
        	return;
		String userApi = AppServerManager.getInstance((AppApplication) hostActivity.getApplication()).getUserId();
		// A creator gets Delete and a joined non-creator gets Exit, both under item id 2; the tag
		// on mRaceStatusTv records which one it is. Any other user gets no item.
		if (userApi!= null && userApi.equals(mRaceInfo.getCreateUid())) {
			mRaceStatusTv.setTag("DELETE");
			menu.add(0, 2, 0, hostActivity.getString(R.string.race_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		} else{
			if (mRaceInfo.isJoined()) {
				mRaceStatusTv.setTag("EXIT");
				menu.add(0, 2, 0, hostActivity.getString(R.string.race_exit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
	}
    
	/*
	 * if delete or exit option menu item is selected 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	     case 2:
	    	// Item id 2 is only added together with one of these tags, so the tag tells exit from
	    	// delete.
	    	String action = (String) mRaceStatusTv.getTag();
	 		if (action.equals("EXIT"))
	 			actionRequest(2);
	 		else if (action.equals("DELETE"))
	 			actionRequest(3);
	         break;
		}
		return super.onOptionsItemSelected(item);
	}
	/*
	 * join or exit or delete or invite friend after button click 
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.race_about_join_button) {
			// The tag comes from setButtonAction, which was run by initViews in onResume.
			String action = (String) mRaceButton.getTag();
			if (action.equals("JOIN")){
				actionRequest(1);
				// The analytics event is sent as soon as the request is dispatched, whatever the
				// server later answers.
				HashMap<String,String> map=new HashMap<String,String>();
		        map.put("action", "JOIN");
		        MobclickAgent.onEvent(hostActivity, "add_races", map);
			}
			else if (action.equals("EXIT"))
				actionRequest(2);
			else if (action.equals("DELETE"))
				actionRequest(3);
			else if (action.equals("INVITE")) {
				RaceInviteFriendsFragment fragment = new RaceInviteFriendsFragment();  
				Bundle bundler = new Bundle();  
				// The invite screen gets only the race id, under the key "race_id".
				bundler.putString("race_id", mRaceInfo.getRaceId());
				fragment.setArguments(bundler);
				hostActivity.switchHomeAsUpFragment(fragment, true,"RaceInviteFriendsFragment");
			}
		}
	}
	
	/**
	 * init page views and button action   
	 */
	private void initViews() {
		// The member count is followed by a localized unit string.
		mMembersTv.setText(mRaceInfo.getUserNumbers()+hostActivity.getResources().getString(R.string.socials_member_unit));
		mGoalStepTv.setText(""+mRaceInfo.getGoalStep());
		// "%.1f" keeps one decimal, so 5000 shows as "5000.0"; the decimal
		// separator follows the default locale.
		mDistanceTv.setText(String.format("%.1f",mRaceInfo.getPlanMetres()) );
		mCalorieTv.setText(String.format("%.1f",mRaceInfo.getPlanCalorie()));
		mRaceDesTv.setText(mRaceInfo.getDes());
		// Both times arrive as "yyyy-MM-dd HH:mm:ss" and are shortened to "MM/dd HH:mm", then
		// joined by " ~ ".
		String startTime = TimeUtils.convertTimeFormat(mRaceInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss","MM/dd HH:mm");
    	String stopTime = TimeUtils.convertTimeFormat(mRaceInfo.getStopTime(), "yyyy-MM-dd HH:mm:ss","MM/dd HH:mm");
		mRaceDurationTv.setText(startTime + " ~ " + stopTime);
		setStatusTv();
		setButtonAction();
	}
	/**
	 * set button display and tag according to create of join 
	 * if active create or join, is active 
	 */
	private void setButtonAction() {
		String userApi = AppServerManager.getInstance((AppApplication) hostActivity.getApplication()).getUserId();
		if (mRaceInfo.isHistory()) {
			mRaceButton.setVisibility(View.GONE);
		} else {
			if (userApi!= null && userApi.equals(mRaceInfo.getCreateUid())) {
	    		mRaceButton.setText(R.string.race_invite_title);
	    		mRaceButton.setTag("INVITE");
	    	} else {
	    		if (mRaceInfo.isJoined()) {
	    			mRaceButton.setText(R.string.race_invite_title);
	        		mRaceButton.setTag("INVITE");
	    		} else {
	    			mRaceButton.setText(R.string.race_join);
	    			mRaceButton.setTag("JOIN");
	    		}
	    	}
		}
	}

	/**
	 * The current time is checked against three windows. Before the start, it shows the countdown
	 * label and the interval from now to the start. From the start up to the stop, it shows in
	 * progress and the interval measured from the start. At or after the stop, it shows complete
	 * and the interval measured from the stop. For example, with a start at 10:00, a stop at 12:00
	 * and a current time of 11:00, the race shows as in progress.
	 */
	private void setStatusTv(){
		StringBuilder stringBuilder = new StringBuilder();
		long startTimeStamp = TimeUtils.getTimeStamp(mRaceInfo.getStartTime());
		long endTimeStamp = TimeUtils.getTimeStamp(mRaceInfo.getStopTime());
		long currentTimeStamp = System.currentTimeMillis();
		if (currentTimeStamp < startTimeStamp){
			mRaceStatusTv.setText(R.string.race_count_down);
			mRaceTimeTv.setText(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),mRaceInfo.getStartTime()));
		} else if (currentTimeStamp >= startTimeStamp && currentTimeStamp < endTimeStamp){
			mRaceStatusTv.setText(R.string.race_in_progress);
			mRaceTimeTv.setText(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),mRaceInfo.getStartTime()));
		} else if(currentTimeStamp >= endTimeStamp){
			mRaceStatusTv.setText(R.string.race_complete);
			mRaceTimeTv.setText(AppUtils.getDisplayIntervalTime(TimeUtils.getCurrentTime(),mRaceInfo.getStopTime()));
		}
	}
	
    private void showDialog(int resId){
	    // The dialog is built once with the first resId, and later calls reuse it with that same
	    // text.
	    if(mLoadingFragmentDialog == null){
	    	mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
	    }
	    mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
   }
   
   private void dismissDialog(){
    	// Dismissing only happens if showDialog has created the dialog.
    	if(mLoadingFragmentDialog != null){
    		mLoadingFragmentDialog.dismiss();
    	}
   }
   
   
   private void showToast(int id) {
       Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
   }
   
	/**
	 * send race request action follow "ration"
	 * 
	 * @param ration race action
	 */
    private void actionRequest(int ration){
    	AppServerManager manager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
    	showDialog(R.string.friend_info_user_attention);
    	// Both callbacks dismiss the dialog first, then check getSherlockActivity because the
    	// fragment may have been detached before the server answered.
    	manager.raceAction(ration, mRaceInfo.getRaceId(), new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();
				if(getSherlockActivity()!=null){
					// Popping leaves this page, and notifyOnRefresh lets the host reload the race
					// list so it shows the new join, exit or delete state.
					getSherlockActivity().getSupportFragmentManager().popBackStack();
	    			((MainActivity) getSherlockActivity()).notifyOnRefresh();
	    			Toast.makeText(hostActivity, R.string.friend_info_attention_succ, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void PostDataError(Object result) {
				dismissDialog();
				if(getSherlockActivity()!=null){
					Toast.makeText(hostActivity, R.string.friend_info_attention_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

}
