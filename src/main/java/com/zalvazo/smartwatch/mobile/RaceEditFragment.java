/*
 * Lets the user create a new race or edit an existing one; which mode applies depends on whether a
 * RaceInfo arrives in the fragment arguments. Tapping a date field opens a date-time picker that
 * writes formatted text into it. The establish button or the save menu item checks those fields,
 * fills a RaceInfo and sends it through AppServerManager, and a successful reply replaces this
 * screen with the invite-friends screen for the returned race id. Tapping the icon starts a chain
 * of activity results: a gallery pick or camera shot goes to a square crop, and the cropped bitmap
 * is rounded, shown and saved as a png. The mInfo field is shared state: null means create mode,
 * and a failed create resets it to null.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.RaceInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.DateTimePickerDialog;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.BmobConstants;
import com.zalvazo.smartwristband.bitmapCache.PhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 创建或编辑赛事
 */
public class RaceEditFragment extends CustomFragment implements View.OnClickListener{
	private View mIconLayout;
	private RoundedImageView mIcon;
	private EditText mRaceDesEdit;
	private EditText mRaceGoalStep;
	private EditText mRaceStopTimeDate;
	private EditText mRaceStopTime;
	private EditText mRaceStartTimeDate;
	private EditText mRaceStartTime;
	private Button mRaceEstablish;
	
	/**
	 * Null while creating; otherwise the race being edited. Filled from the form in
	 * createOrUpdateRace and sent to the server.
	 */
	private RaceInfo mInfo;
	// Navigation that a reply asked for after the activity saved its state; onResume runs it.
	private Runnable mOnResume = null;
	
	/**
	 * Argument key for the RaceInfo to edit; onCreate reads it, and without it the fragment opens
	 * in create mode.
	 */
	public static final String RACE_INFO = "race_info";
	/**
	 * Index 0 is the gallery label and index 1 the camera label, matching the cases in
	 * selectHeadIcon's item listener.
	 */
	private String[] headIconDialogitems = new String[2];
	
	/**
     * 请求识别码
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    /**
     * Flow of the codes: a gallery pick (0) or a camera shot (1) each leads to startPhotoZoom,
     * whose crop comes back as 2 and goes to setImageToView.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;

    /**
     * The camera writes its full photo to this file; the crop step writes to the capture file
     * below.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    private static final String IMAGE_FILE_CAPTURE_NAME = "faceImageCapture.jpg";
	private String iconFilePath = null;
	LoadingFragmentDialog mLoadingFragmentDialog = null;
	
	 boolean isFromCamera = false;// 区分拍照旋转
     int degree = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no arguments, or no RACE_INFO entry in them, mInfo stays null and the screen works
		// in create mode.
		if(getArguments() != null) {
			mInfo = (RaceInfo)getArguments().get(RACE_INFO);
		}
		
		headIconDialogitems[0] = hostActivity.getResources().getString(R.string.user_information_headicon_local).toString();
		headIconDialogitems[1] = hostActivity.getResources().getString(R.string.user_information_headicon_camera).toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The runnable is cleared after running, so a deferred navigation happens once.
		if(mOnResume != null){
			mOnResume.run();
			mOnResume = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.race_edit_layout, null);
		
		mIconLayout = view.findViewById(R.id.social_icon_layout);
		mIcon = (RoundedImageView)view.findViewById(R.id.social_icon);
		mRaceGoalStep = (EditText)view.findViewById(R.id.race_goal_step_edit);
		mRaceStopTimeDate = (EditText)view.findViewById(R.id.race_stop_time_date);
		mRaceStopTime = (EditText)view.findViewById(R.id.race_stop_time);
		mRaceStartTimeDate = (EditText)view.findViewById(R.id.race_start_time_date);
		mRaceStartTime = (EditText)view.findViewById(R.id.race_start_time);
		mRaceDesEdit = (EditText)view.findViewById(R.id.race_des_edit);
		mRaceEstablish = (Button)view.findViewById(R.id.race_establish_button);
		
		//取消图标点击时的黑色覆盖层
		mIcon.setTouchable(false);
		
		// The title follows the mode: a new race when mInfo is null, editing otherwise.
		if(mInfo == null){
			((MainActivity)getSherlockActivity()).setActionBarTitle(R.string.race_establish);
		
		}
		else {
			((MainActivity)getSherlockActivity()).setActionBarTitle(R.string.socials_edit);
		}
		
		// Only these four views react to taps; onClick tells them apart by view id.
		mIconLayout.setOnClickListener(this);
		mRaceEstablish.setOnClickListener(this);
		mRaceStartTimeDate.setOnClickListener(this);
		mRaceStopTimeDate.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.social_icon_layout) {
			selectHeadIcon();
		} else if(v.getId() == R.id.race_establish_button){
			createOrUpdateRace();
		} else if(v.getId() == R.id.race_start_time_date){
			createDateTimeDialog(mRaceStartTimeDate);
		}else if(v.getId() == R.id.race_stop_time_date){
			createDateTimeDialog(mRaceStopTimeDate);
		}
	}
	
	//编辑赛事时加“保存”
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only edit mode gets the save item; in create mode the establish button is the only
		// trigger. The id 11 is the one onOptionsItemSelected checks.
		if(mInfo != null){
			 menu.add(Menu.NONE, 11, Menu.NONE, "save").
	         setTitle(R.string.user_information_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 11){
			createOrUpdateRace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void createOrUpdateRace(){
		AppServerManager appMgr = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		final boolean isCreate = mInfo == null;
		// When the user is not logged in, the method stops with a toast before any field is read.
		if(!appMgr.isLogining()) {
			Toast.makeText(getSherlockActivity(), R.string.pl_login_first, Toast.LENGTH_SHORT).show();
			return;
		}
		// When editing, the form fields are checked and read into the RaceInfo passed in the
		// arguments.
		if(StringUtils.isEmpty(mRaceGoalStep.getText().toString()) || StringUtils.isEmpty(mRaceStopTimeDate.getText().toString())
				|| StringUtils.isEmpty(mRaceStartTimeDate.getText().toString())) {
			Toast.makeText(getSherlockActivity(), R.string.race_establish_input_incomplete, Toast.LENGTH_SHORT).show();
			return;
		}
		// 2*60*60*1000 is 7,200,000, two hours in milliseconds; a result below that rejects the
		// form before mInfo is touched.
		if(TimeUtils.getOffsetTimes(mRaceStartTimeDate.getText().toString(), mRaceStopTimeDate.getText().toString()) < 2*60*60*1000){
			Toast.makeText(getSherlockActivity(), R.string.race_establish_time_too_shot, Toast.LENGTH_SHORT).show();
			return;
		}
		// A new RaceInfo is made only in create mode, with the creator set to the logged-in user
		// id.
		if(isCreate){
			mInfo = new RaceInfo();
			mInfo.setCreateUid(appMgr.getUserId());
		}
		// An empty description falls back to the field's hint text, so the description sent is
		// never empty.
		mInfo.setDes(StringUtils.isEmpty(mRaceDesEdit.getText().toString()) ? mRaceDesEdit.getHint().toString():mRaceDesEdit.getText().toString());
		mInfo.setGoalStep(Integer.parseInt(mRaceGoalStep.getText().toString()));
		mInfo.setStartTime(mRaceStartTimeDate.getText().toString());
		mInfo.setStopTime(mRaceStopTimeDate.getText().toString());
		// The loading dialog opens before the request, and each callback below dismisses it first,
		// even when the fragment is no longer attached.
		showDialog(isCreate ? R.string.race_establish_establishing : R.string.race_establish_editing);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", isCreate ? "create" : "update");
		// Analytics event "create_races" with action "create" or "update", so both modes are
		// counted under one event name.
		MobclickAgent.onEvent(hostActivity, "create_races", map);
		appMgr.establishOrUpdateRace(mInfo, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();
				// The reply can arrive after the fragment has left its activity; then nothing more
				// is done.
				if(getSherlockActivity() == null) return;
				if(datas != null) {
					final RaceInfo info = (RaceInfo)datas;
					Toast.makeText(getSherlockActivity(), isCreate ? R.string.race_establish_success : R.string.race_edit_success, Toast.LENGTH_SHORT).show();

					// Navigation uses the race id from the server's reply, not from mInfo, so a
					// newly created race gets its server id. The edit screen is popped first, so
					// going back from the invite screen skips it.
					Runnable openInvite = new Runnable() {
						@Override
						public void run() {
							getSherlockActivity().getSupportFragmentManager().popBackStack();
							RaceInviteFriendsFragment fragment = new RaceInviteFriendsFragment();
							Bundle bundler = new Bundle();
							bundler.putString("race_id", info.getRaceId());
							fragment.setArguments(bundler);
							hostActivity.switchHomeAsUpFragment(fragment, true, "RaceInviteFriendsFragment");
						}
					};
					// isResumed is false when the reply arrives while the fragment is paused; the
					// runnable then waits in mOnResume.
					if(isResumed()) openInvite.run(); else mOnResume = openInvite;
				}
			}

			@Override
			public void PostDataError(Object result) {
				// Resetting mInfo after a failed create keeps the next attempt in create mode with
				// a fresh RaceInfo.
				if(isCreate) mInfo = null;
				dismissDialog();
				if(getSherlockActivity() == null) return;
				Toast.makeText(getSherlockActivity(), isCreate?R.string.race_establish_fail:R.string.race_edit_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

    private void  selectHeadIcon() {
        new AlertDialog.Builder(hostActivity)   
              .setTitle(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_title)   
              .toString())   
              .setItems(headIconDialogitems, new DialogInterface.OnClickListener() {   
                 @Override
                 public void onClick(DialogInterface dialog, int which) {   
                     switch (which) {
	                     //local
	                     case 0 :
	                    	 Intent intentFromGallery = new Intent();
	                    	 intentFromGallery.setType("image/*"); // 设置文件类型
	                    	 intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
	                     	 startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
	                     	 break;
	                     //camera
	                     case 1 :
	                    	 // With a mounted card the camera writes to the head-icon file;
	                    	 // without one, no output file is given and onActivityResult later
	                    	 // shows the no-card toast.
	                    	 Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                    	 // 判断存储卡是否可以用，可用进行存储
	                    	 if (hasSdcard()) {
	                    		 intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(getHeadTempFile(true, IMAGE_FILE_NAME)));
	                    	 }
	                    	 startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	                    	 break;
	                     default:
	                    	 break;
                     }
                 }
        })   
        .setNegativeButton(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_cancel).toString(),    
                     new DialogInterface.OnClickListener() {   
                         public void onClick(DialogInterface dialog, int which) {   
                            dialog.dismiss();   
                         }   
        }) 
        .show(); 
    }

    
    /**    
     * 获取头像目录下的图片文件，目录或文件不存在时创建
     *  isDelete  	未使用
     *  fileName  	图片名称 
     */   
    private File getHeadTempFile(boolean isDelete, String fileName) {   
        File file = null;   
        String usrDirPath = AppUtils.getAppConfigFilePath(hostActivity, "HeadIcon");
   
        file = new File(usrDirPath);   
        if (!file.exists()) {   
         file.mkdirs();
        }   
       
        // The file is created empty when missing; if createNewFile fails the error is printed and
        // the File is still returned.
        file = new File(usrDirPath + File.separator + fileName);   
        if (!file.exists()) {   
            try {   
                  file.createNewFile();   
             } catch (IOException e) {   
                   e.printStackTrace();   
             }
        }
        return file;   
    }
   
    /**   
     * 检查当前系统SDcard是否可用   
     *   
     * @return   
     */   
    public boolean hasSdcard() {   
        try {   
           String state = Environment.getExternalStorageState();   
           // True only when the state is MEDIA_MOUNTED; any other state, or an exception, gives
           // false.
           if (state.equals(Environment.MEDIA_MOUNTED)) {   
             return true;   
           } else {   
             return false;   
            }   
          } catch (Exception e) {   
           e.printStackTrace();   
           return false;   
         }   
    } 
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// A cancelled result skips all handling, but super.onActivityResult still runs for every
		// result.
		if (resultCode != Activity.RESULT_CANCELED) {
	
		// 根据上面发送过去的请求码来区别  
		switch (requestCode) {  
			case IMAGE_REQUEST_CODE: // 从相册返回的数据
				// The gallery result gives the picked image's content Uri, which goes straight to
				// the crop step.
				startPhotoZoom(data.getData());
				break;  
				
			case CAMERA_REQUEST_CODE: // 从相机返回的数据
				if (hasSdcard()) {
					// The camera result is read back from the head-icon file it was told to write.
					startPhotoZoom(Uri.fromFile(getHeadTempFile(false, IMAGE_FILE_NAME)));
				} else {
					Toast.makeText(hostActivity.getApplicationContext(),hostActivity.getResources().getString(R.string.user_information_headicon_nosdcard).toString(), Toast.LENGTH_LONG).show();
				}
				break;  
			
			case RESULT_REQUEST_CODE:// 从剪切图片返回的数据
				// The crop result is used only when an Intent came back; setImageToView then reads
				// its extras.
				if (data != null) {
					setImageToView(data); // 设置图片
				}
				break;  
		}  
		}
		
		super.onActivityResult(requestCode, resultCode, data);  
	}   
    
    /** 
     * 剪切图片 
     * 
     */  
    public void startPhotoZoom(Uri uri) {  
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");  
        }
        // A 1:1 crop at 480 by 480 pixels; return-data asks for the bitmap in the result extras
        // under "data", which setImageToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*"); 
        // 设置裁剪
        intent.putExtra("crop", "true");  
        // aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        // outputX outputY 是裁剪图片宽高  
        intent.putExtra("outputX", 480);  
        intent.putExtra("outputY", 480);  
        intent.putExtra("return-data", true);  
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME)));
        startActivityForResult(intent, RESULT_REQUEST_CODE);  
    }
   
    
    /** 
     * 保存裁剪之后的图片数据
     */  
    private void setImageToView(Intent data) {  
        Bundle extras = data.getExtras();
        if (extras != null) {  
            Bitmap photo = extras.getParcelable("data");
            Log.i("life", "avatar - bitmap = " + photo);  
            if (photo != null) {
                 // Corners are rounded with radius 10 before any rotation.
                 photo = PhotoUtil.toRoundCorner(photo,10);// 把图片变成圆角
                 // Rotation applies only when isFromCamera is set and degree is non-zero;
                 // otherwise the cropped bitmap is used as it is.
                 if (isFromCamera && degree != 0) {
                    photo = PhotoUtil.rotaingImageView(degree, photo);//旋转照片角度,防止头像横着显示
                 }
                 mIcon.setImageBitmap(photo);//显示图片
                 
                 // The name is the current time in yyMMddHHmmss form, twelve digits, plus ".png",
                 // so saves made in different seconds get different names.
                 String filename = new SimpleDateFormat("yyMMddHHmmss")
                             .format(new Date())+".png";// 照片命名
                 iconFilePath =BmobConstants.MyAvatarDir +filename;//该照片的绝对路径
                 PhotoUtil.saveBitmap(BmobConstants.MyAvatarDir, filename, photo, true);//保存格式转换为png并保存
                 if(photo !=null && photo.isRecycled()) {
                     photo.recycle(); 
                 }
           }
        }  
    }
   
	private void showDialog(int text) {
    	// The dialog is built once, with the text of the first call; later calls show that same
    	// instance again.
    	if(mLoadingFragmentDialog == null) {
    		mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(text);
    	}
        mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
    }
    
    private void dismissDialog() {
    	if(mLoadingFragmentDialog != null){
    		mLoadingFragmentDialog.dismiss();
    	}
    }
    
    /**
     * Fills the given field with the picked moment; createOrUpdateRace later reads that text for
     * the start and stop times and for the two-hour check.
     */
    private void createDateTimeDialog(final EditText editView){
    	 DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(
    		hostActivity,  new DateTimePickerDialog.ICustomDateTimeListener(){
    			@Override
    			public void onSet(Calendar calendarSelected, Date dateSelected,
    					int year, String monthFullName, String monthShortName,
    					int monthNumber, int date, String weekDayFullName,
    					String weekDayShortName, int hour24, int hour12, int min,
    					int sec, String AM_PM){
    				SimpleDateFormat sf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
    				// Seconds are zeroed, so the text always ends in ":00", in the "yyyy-MM-dd
    				// HH:mm:ss" form above.
    				dateSelected.setSeconds(0);
    				editView.setText(sf.format(dateSelected));
    			}
    			
    			@Override
    			public void onCancel() {

    			}
            } );
        dateTimePicker.set24HourFormat(true);
        dateTimePicker.showDialog();
    }
    
}
