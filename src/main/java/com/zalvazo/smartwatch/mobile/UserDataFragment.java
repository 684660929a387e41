/*
 * Edits the user's profile: birth date, height, weight, sex, name and avatar. initDatas reads
 * stored values from AppConfig into fields and views. Each editor writes back into those same
 * fields: the date picker, a three-wheel number dialog and the gallery-or-camera-then-crop avatar
 * flow. The save menu item shows a loading dialog and sends a UserInfo built from the fields to
 * AppServerManager.updateUserInfo. The loading dialog is dismissed in both the success and the
 * error callback. initViews must run before initDatas because initDatas writes into the views it
 * finds.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwatch.mobile.view.WheelView;
import com.zalvazo.smartwristband.bitmapCache.BmobConstants;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.bitmapCache.PhotoUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户数据
 */
public class UserDataFragment extends CustomFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private View mRootView;
	private RadioGroup mSexRadioGroup;
	private RoundedImageView mNavTouxiang;
	private TextView mUserDataName;
	
	private View mUserBornDateView, mUserHeightView, mUserWeightView;
	private TextView mUserBornText, mUserHeightText, mUserWeightText;
	/**
	 * Filled in onActivityCreated; index 0 (gallery) and 1 (camera) must match the switch in
	 * selectHeadIcon.
	 */
	private String [] headIconDialogitems = new String [2];
	/**
	 * The three request codes let onActivityResult tell gallery, camera and crop results apart.
	 */
	private final static int IMAGE_REQUEST_CODE = 0;
    private final static int CAMERA_REQUEST_CODE = 1;
    private final static int RESULT_REQUEST_CODE = 2;
    /**
     * The camera writes its photo to this file, while the crop step writes to
     * IMAGE_FILE_CAPTURE_NAME.
     */
    private final static String IMAGE_FILE_NAME = "faceImage.jpg";
	private final static String IMAGE_FILE_CAPTURE_NAME = "faceImageCapture.jpg";
	private final static int MENU_TIME = 3;
	/**
	 * These defaults are used when no value is stored. The month is 1-based (10 means October) and
	 * is shifted to 0-based only when passed to DatePickerDialog.
	 */
	private int mUserBornYear = 1988, mUserBornMonthOfYear = 10, mUserBornDayOfMonth = 1;
	/**
	 * Whole centimetres and kilograms; they are shown with a "cm" or "kg" suffix that onClick
	 * strips to read them back.
	 */
	private int mUserHeight = 170;
	private int mUserWeight = 65;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.user_data_layout, null);
		return mRootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_TIME, 0, "save").setTitle(R.string.user_information_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_TIME:
				// The submit is asynchronous; the dialog stays up until one of the update
				// callbacks dismisses it.
				showDialog(R.string.sync_datas_please_wait);
				sumbimtUserInfo();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.user_title);
		initViews();
		initDatas();
		
		headIconDialogitems [0] = hostActivity.getResources().getString(R.string.user_information_headicon_local).toString();
		headIconDialogitems [1] = hostActivity.getResources().getString(R.string.user_information_headicon_camera).toString();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void initViews(){
		mSexRadioGroup = (RadioGroup) mRootView.findViewById(R.id.radio);
		
		mUserBornDateView = mRootView.findViewById(R.id.linear_birthday);
		mUserHeightView = mRootView.findViewById(R.id.linear_height_result);
		mUserWeightView = mRootView.findViewById(R.id.linear_weight_result);
		
		mUserBornText = (TextView) mRootView.findViewById(R.id.tv_birthday_time);
		mUserHeightText = (TextView) mRootView.findViewById(R.id.tv_height_result);
		mUserWeightText = (TextView) mRootView.findViewById(R.id.tv_weight_result);
		
		RadioButton radio_man = (RadioButton) mRootView.findViewById(R.id.radio_man);
		RadioButton radio_woman = (RadioButton) mRootView.findViewById(R.id.radio_woman);
		mNavTouxiang = (RoundedImageView) mRootView.findViewById(R.id.nav_touxiang);
		mNavTouxiang.setOnClickListener(this);
		mUserDataName = (TextView) mRootView.findViewById(R.id.user_data_name);
		
		radio_man.setEnabled(true);
		radio_woman.setEnabled(true);
		
		mUserBornDateView.setOnClickListener(this);
		mUserHeightView.setOnClickListener(this);
		mUserWeightView.setOnClickListener(this);
		mSexRadioGroup.setOnCheckedChangeListener(this);
	}
	
	private void initDatas(){
		AppConfig appConfig = AppConfig.getInstance(getActivity());
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getActivity().getApplication());
		
		int userSex = 0;
		// The stored date must be "year/month/day" with exactly three parts, for example
		// "1990/3/15" gives 1990, 3 and 15. Any other part count keeps the defaults, and a
		// non-numeric part throws NumberFormatException.
		if(!StringUtils.isEmpty(appConfig.getConfig("user.born.date"))){
			String [] dates = appConfig.getConfig("user.born.date").split("/");
			if(dates != null && dates.length == 3){
				mUserBornYear = Integer.parseInt(dates[0]);
				mUserBornMonthOfYear = Integer.parseInt(dates[1]);
				mUserBornDayOfMonth = Integer.parseInt(dates[2]);
			}
		}
		
		if(!StringUtils.isEmpty(appConfig.getConfig("user.height"))){
			// Parsed as a float and then truncated, so "172.6" becomes 172.
			mUserHeight = (int) Float.parseFloat(appConfig.getConfig("user.height"));
		}
		
		if(!StringUtils.isEmpty(appConfig.getConfig("user.weight"))){
			mUserWeight = (int) Float.parseFloat(appConfig.getConfig("user.weight"));
		}
		
		if(!StringUtils.isEmpty(appConfig.getConfig("user.sex"))){
			// 0 checks the man button and 1 the woman button; any other value leaves the group
			// untouched.
			userSex = Integer.parseInt(appConfig.getConfig("user.sex"));
		}
		
		// The avatar and name are filled only when a user is logged in; the avatar is loaded at
		// 128 by 128 without a fade-in.
		if(appServerManager.isLogining()){
			if(!StringUtils.isEmpty(appConfig.getConfig("user.headicon"))){
				ImageCacheLoader.getInstance(hostActivity).setImageFadeIn(false);
				ImageCacheLoader.getInstance(hostActivity).loadImage(appConfig.getConfig("user.headicon"), mNavTouxiang, 128, 128);
			} else {
				mNavTouxiang.setImageResource(R.drawable.default_headicon);
			}
			
			if(!StringUtils.isEmpty(AppConfig.getInstance(hostActivity).getConfig("user.name"))){
				mUserDataName.setText(AppConfig.getInstance(hostActivity).getConfig("user.name"));
			}
		}
		
		if(userSex == 0){
			mSexRadioGroup.check(R.id.radio_man);
		} else if(userSex == 1){
			mSexRadioGroup.check(R.id.radio_woman);
		}
		
		mUserBornText.setText(new StringBuilder(String.valueOf(mUserBornYear)).append("/").append(mUserBornMonthOfYear).append("/").append(mUserBornDayOfMonth));
		mUserHeightText.setText(new StringBuilder(String.valueOf(mUserHeight)).append("cm"));
		mUserWeightText.setText(new StringBuilder(String.valueOf(mUserWeight)).append("kg"));
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.nav_touxiang:
				selectHeadIcon();
				break;
			case R.id.linear_birthday :
				DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are 0-based, so picking March gives 2, which becomes 3
						// here; the dialog is opened with month minus 1 for the same reason.
						monthOfYear ++;
						mUserBornText.setText(new StringBuilder(String.valueOf(year))
							.append("/").append(monthOfYear).append("/").append(dayOfMonth));
						mUserBornYear = year;
						mUserBornMonthOfYear = monthOfYear;
						mUserBornDayOfMonth = dayOfMonth;
					}
				}, mUserBornYear, mUserBornMonthOfYear - 1, mUserBornDayOfMonth);
				dateDialog.show();
				break;
				
			case R.id.linear_height_result:
				// The current value is read back from the label, for example "170cm" becomes 170,
				// to seed the wheels.
				showPickerDialog(R.string.set_height_title, mUserHeightText, Integer.parseInt(mUserHeightText.getText().toString().replace("cm", "")));
				break;
				
			case R.id.linear_weight_result:
				showPickerDialog(R.string.set_weight_title, mUserWeightText, Integer.parseInt(mUserWeightText.getText().toString().replace("kg", "")));
				break;
		}
	}
	
	private int getUserSex(){
		// With nothing checked the id is -1, which falls through to sex 0.
		int radioid = mSexRadioGroup.getCheckedRadioButtonId();
		int sex = 0;
		if(radioid == R.id.radio_man){
			sex = 0;
		} else if(radioid == R.id.radio_woman){
			sex = 1;
		}
		return sex;
	}
	
	/**
	 * Three wheels pick hundreds (0 to 2), tens and units, so values run from 0 to 299. titleId
	 * decides whether text and mUserHeight or mUserWeight are updated.
	 */
	public void showPickerDialog(int titleId, TextView text, int mInitIndex ) {
		StringBuilder sb = new StringBuilder();
		final String[] hundreds = new String[] { "0 ", "1 ", "2 " };
		final String[] unit = new String[] { "0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8 ", "9 " };
		AlertDialog dialog = (new AlertDialog.Builder(getActivity())).create();
		dialog.setTitle(titleId);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.data_dialog, null);
		final WheelView hundredsWheel = (WheelView) view.findViewById(R.id.wheel);
		final WheelView tensWheel = (WheelView) view.findViewById(R.id.wheel1);
		final WheelView unitsWheel = (WheelView) view.findViewById(R.id.wheel2);
		hundredsWheel.setIsRoll(true);
		tensWheel.setIsRoll(true);
		unitsWheel.setIsRoll(true);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The wheel indices are joined as digits: 1, 7 and 5 give "175" and then 175. A
				// leading zero drops out on parsing, so 0, 6, 5 gives 65.
				sb.append(hundredsWheel.getCurrentItem());
				sb.append(tensWheel.getCurrentItem());
				sb.append(unitsWheel.getCurrentItem());
				int index = Integer.parseInt(sb.toString());
				if (titleId == R.string.set_height_title) {
					text.setText(new StringBuilder(String.valueOf(index)).append("cm"));
					mUserHeight = index;
				} else if (titleId == R.string.set_weight_title) {
					text.setText(new StringBuilder(String.valueOf(index)).append("kg"));
					mUserWeight = index;
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		hundredsWheel.setVisibleItems(3); // Number of items
		tensWheel.setVisibleItems(3); // Number of items
		unitsWheel.setVisibleItems(3); // Number of items
		setWhell(hundredsWheel, true);
		setWhell(tensWheel, true);
		setWhell(unitsWheel, true);
		hundredsWheel.setAdapter(new ArrayWheelAdapter<String>(hundreds));
		tensWheel.setAdapter(new ArrayWheelAdapter<String>(unit));
		unitsWheel.setAdapter(new ArrayWheelAdapter<String>(unit));
		// The start value is split into digits, for example 175 gives a hundreds index of 1, a
		// tens index of 7 and a units index of 5.
		hundredsWheel.setCurrentItem(mInitIndex / 100);
		tensWheel.setCurrentItem(mInitIndex / 10 % 10);
		unitsWheel.setCurrentItem(mInitIndex % 10);
		dialog.setView(view);
		// The dialog is not cancelable, so it closes only through its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Styles one wheel as cyclic with a background and lines. Both text sizes are multiplied by
	 * the factor from DisplayUtil.display.
	 */
	public void setWhell(WheelView wheel, boolean isRoll) {
		wheel.setValue_text_color(Color.BLACK);
		wheel.setClickable(true);
		wheel.setCyclic(true);
		wheel.setIsRoll(isRoll);
		wheel.SetWheel_bg(R.drawable.wheel_bg_data);
		wheel.setIsLine(true);
		wheel.setItemTextColor(0xff7a7a7a);
		wheel.setTextSize((int) (18.0f * DisplayUtil.display(getActivity()
				.getApplicationContext())));
		wheel.setTextSizeVal((int) (22.0f * DisplayUtil.display(getActivity()
				.getApplicationContext())));
		wheel.setAdditionItemHeightOffset(60);
	}
	
	/**
	 * 提交用戶信息
	 */
	private void sumbimtUserInfo(){
		// Builds the server update from the edited fields. The birth date uses the same
		// "year/month/day" form that initDatas parses, so a saved value reads back unchanged.
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)hostActivity.getApplication());
		UserInfo userInfor = new UserInfo();
		userInfor.setId(appServerManager.getUserId());//设置id
		userInfor.setSex(getUserSex());//性别
		userInfor.setHeight(mUserHeight);//身高
		userInfor.setWeight(mUserWeight);//体重
		//用户昵称
		userInfor.setUserName(AppConfig.getInstance(hostActivity).getConfig("user.name"));
		userInfor.setBornDate(new StringBuilder(String.valueOf(mUserBornYear)).append("/").append(mUserBornMonthOfYear).append("/").append(mUserBornDayOfMonth).toString());
		
		// The stored avatar value is sent by default. If a new avatar was cropped and saved, its
		// local path replaces that value and the file is passed for upload; otherwise headIcon
		// stays null.
		userInfor.setHeadIcon(AppConfig.getInstance(hostActivity).getConfig("user.headicon"));
		File headIcon = null;
		if(iconFilePath != null){
			headIcon = new File(iconFilePath);
			userInfor.setHeadIcon(iconFilePath);
		}
		
		appServerManager.updateUserInfo(userInfor, headIcon, new AppServerManager.PostDataCallback(){
			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();
				// On success the navigation panel refreshes its user info before this fragment is
				// popped.
				hostActivity.mNavigateFrament.displayUserInfo();
				hostActivity.getSupportFragmentManager().popBackStack();
				Toast.makeText(hostActivity, R.string.user_information_commit_succ, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void PostDataError(Object result) {
				dismissDialog();
				Toast.makeText(hostActivity, R.string.user_information_commit_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
	
	private void selectHeadIcon(){
		new AlertDialog.Builder(hostActivity)
			.setTitle(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_title).toString())
			.setItems(headIconDialogitems, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
						case 0:
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*");
							intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
							break;
							
						case 1:
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                // The camera is told to write into the temp file only when external
			                // storage is mounted; otherwise no output location is given.
			                if(hasSdcard()){
			                	intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getHeadTempFile(true, IMAGE_FILE_NAME)));
			                }
							startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
							break;
					}
				}
			}).setNegativeButton(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_cancel).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Creates the HeadIcon directory and an empty file if they are missing. The File is returned
	 * even when createNewFile fails, because that error is only printed.
	 */
	private File getHeadTempFile(boolean deleteFile, String fileName) {
		String configPath = AppUtils.getAppConfigFilePath(hostActivity, "HeadIcon");
		File configFile = new File(configPath);
		
		if(!configFile.exists()){
			configFile.mkdirs();
		}
		
		File _configFile = new File(configPath + File.separator + fileName);
		
		if(!_configFile.exists()){
			try {
				_configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return _configFile;
	}
	
	/**
	 * Any exception while reading the storage state is treated as no storage.
	 */
	public boolean hasSdcard() {
		boolean flag = false;
		try{
			flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}catch(Exception e){ e.printStackTrace(); }
		return flag;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case IMAGE_REQUEST_CODE:
					startPhotoZoom(data.getData());
					break;
					
				case CAMERA_REQUEST_CODE:
					if (hasSdcard()) {
						// The camera's photo is read from the same temp file that was named when
						// the capture was started.
						File tempFile = getHeadTempFile(false, IMAGE_FILE_NAME);
						startPhotoZoom(Uri.fromFile(tempFile));
					} else {
						Toast.makeText(hostActivity.getApplicationContext(), hostActivity.getResources().getString(R.string.user_information_headicon_nosdcard).toString(), Toast.LENGTH_LONG).show();
					}
					
					break;
					
				case RESULT_REQUEST_CODE:
					// The cropped bitmap arrives in the result's extras, so a null intent leaves
					// the avatar unchanged.
					if (data != null) {
						setImageToView(data);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens a square crop at 480 by 480. The bitmap is returned in the result's extras, and the
	 * crop is also pointed at a second temp file. The result comes back under RESULT_REQUEST_CODE.
	 * A null uri is only logged and the crop intent is still sent.
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", true);
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME)));
		
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	int degree = 0;
	boolean isFromCamera = false;
	/*保存流中的图片*/
	private void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Log.i("life", "avatar - bitmap = " + photo);
			if (photo != null) {
				// Corners are rounded with a radius of 10 before the avatar is shown and saved.
				// Rotation applies only when isFromCamera is true and degree is non-zero.
				photo = PhotoUtil.toRoundCorner(photo, 10);
				if(isFromCamera && degree != 0) photo = PhotoUtil.rotaingImageView(degree, photo);
				mNavTouxiang.setImageBitmap(photo);
				
				// The file name is a 12-digit timestamp, two digits each for year, month, day,
				// hour, minute and second. iconFilePath records where the file is saved so
				// sumbimtUserInfo can upload it.
				String filename = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                iconFilePath = BmobConstants.MyAvatarDir + filename;
				PhotoUtil.saveBitmap(BmobConstants.MyAvatarDir, filename, photo, true);
				
				if (photo != null && photo.isRecycled())
                {
					photo.recycle();
                }
			}
		}
	}
	
	/**
	 * Null until a cropped avatar is saved; while it is null, submits keep the stored avatar value
	 * and send no file.
	 */
	private String iconFilePath;
	
	/**
	 * Holds the most recently shown loading dialog; dismissDialog does nothing if none was shown.
	 */
	LoadingFragmentDialog mLoadingFragmentDialog = null;
	private void showDialog(int resId) {
		mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
		mLoadingFragmentDialog.show(getFragmentManager(), "dialog");
	}
	
	private void dismissDialog(){
		if(mLoadingFragmentDialog != null){
			mLoadingFragmentDialog.dismiss();
		}
	}

}
