/*
 * Collects a user's sex, birth date, height, weight and optional head icon on one screen, then
 * posts them to the app server. Stored config values and intent extras fill the fields on create,
 * and the pickers and dialogs update both the member fields and their labels. The save menu item
 * builds a UserInfo from those fields and hands it to AppServerManager, and the caller receives a
 * result code once the server replies. The head icon goes from the gallery or camera to a system
 * crop request whose output lands in a fixed file, and only a returned crop sets iconFilePath,
 * which tells the submit step to upload that file.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.LoadingBar;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwatch.mobile.view.WheelView;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;

import java.io.File;
import java.io.IOException;

public class UserRegisterInformationActivity extends SherlockFragmentActivity
		implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public static final int REQUEST_CODE = 1;
	/**
	 * Result codes passed to setResult from the server callbacks: 2 after a successful update, 3
	 * after a failed one.
	 */
	public static final int RESULT_CODE_REG_SUCC = 2;
	public static final int RESULT_CODE_REG_FAIL = 3;
	/**
	 * The camera writes its photo to the first name, and the crop step writes to the second, which
	 * is also the file shown in the avatar and uploaded on save; both live in the HeadIcon
	 * directory built by getHeadTempFile.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	private static final String IMAGE_FILE_CAPTURE_NAME = "faceImageCapture.jpg";
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult to route
	 * gallery, camera and crop results.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	private RoundedImageView mTouXiang;
	private RadioGroup mSexRadioGroup;
	private View mUserBornDateView;
	private TextView mUserBornText;
	private View mUserHeightView;
	private TextView mUserHeightText;
	private View mUserWeightView;
	private TextView mUserWeightText;
	/**
	 * Labels of the head icon chooser; index 0 opens the gallery and index 1 the camera, matching
	 * the which switch in selectHeadIcon.
	 */
	private String[] headIconDialogitems = new String[2];

	/**
	 * Defaults shown when nothing is stored. The month is one-based (10 is October), unlike
	 * DatePicker's zero-based month, so it is converted when the date dialog opens and when a date
	 * is set.
	 */
	private int mUserBornYear = 1988;
	private int mUserBornMonthOfYear = 10;
	private int mUserBornDayOfMonth = 1;
	private int mUserHeight = 170;
	private int mUserWeight = 65;

	/**
	 * From the Uid extra; when it is null, submitUserInfo only finishes and posts nothing.
	 */
	private String mUserId;

	/**
	 * Assigned in onCreateDialog, so it stays null until showDialog(0) has created the loading
	 * dialog.
	 */
	private LoadingBar mLoadingBar = null;

	/**
	 * Stays null until a crop result arrives; when non-null, submitUserInfo uploads the cropped
	 * file instead of reusing the HeadIcon extra.
	 */
	private String iconFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserId = getIntent().getStringExtra("Uid");
		headIconDialogitems[0] = getResources().getString(
				R.string.user_information_headicon_local).toString();
		headIconDialogitems[1] = getResources().getString(
				R.string.user_information_headicon_camera).toString();
		initActionBar();
		setContentView(R.layout.user_data_layout);
		// initViews must run before initDatas, because initDatas writes into the views it looks
		// up.
		initViews();
		initDatas();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0x2 is the one onOptionsItemSelected matches; show-as-action 1 is the if-room
		// mode.
		menu.add(0, 0x2, 0, "save")
				.setTitle(R.string.user_information_save)
				.setIcon(R.drawable.save_selectore)
				.setShowAsAction(1);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 处理菜单项点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0x2:
			// Only starts the asynchronous update; the activity finishes later from the server
			// callback.
			submitUserInfo();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.user_title);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mSexRadioGroup = (RadioGroup) findViewById(R.id.radio);
		mUserBornDateView = findViewById(R.id.linear_birthday);
		mUserHeightView = findViewById(R.id.linear_height_result);
		mUserWeightView = findViewById(R.id.linear_weight_result);
		mUserBornText = (TextView) findViewById(R.id.tv_birthday_time);
		mUserHeightText = (TextView) findViewById(R.id.tv_height_result);
		mUserWeightText = (TextView) findViewById(R.id.tv_weight_result);
		mTouXiang = (RoundedImageView) findViewById(R.id.nav_touxiang);
		mUserBornDateView.setOnClickListener(this);
		mUserHeightView.setOnClickListener(this);
		mUserWeightView.setOnClickListener(this);
		mTouXiang.setOnClickListener(this);
		mSexRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {

		AppConfig appConfig = AppConfig.getInstance(this);
		int userSex = 0;
		if (!StringUtils.isEmpty(appConfig.getConfig("user.born.date"))) {
			// The date is stored as year/month/day, e.g. "1990/5/12" gives 1990, 5 and 12; any
			// other number of parts keeps the defaults.
			String[] dates = appConfig.getConfig("user.born.date").split("/");
			if (dates != null && dates.length==3) {
				mUserBornYear = Integer.parseInt(dates[0]);
				mUserBornMonthOfYear = Integer.parseInt(dates[1]);
				mUserBornDayOfMonth = Integer.parseInt(dates[2]);
			}
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.height"))) {
			// Height and weight may be stored as decimal text, so they are parsed as float and
			// truncated, e.g. "170.6" becomes 170.
			mUserHeight = (int)Float.parseFloat(appConfig.getConfig("user.height"));
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.weight"))) {
			mUserWeight = (int)Float.parseFloat(appConfig.getConfig("user.weight"));
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.sex"))) {
			userSex = Integer.parseInt(appConfig.getConfig("user.sex"));
		}

		// Sex 0 checks man and 1 checks woman; any other stored value leaves the group as the
		// layout set it.
		if (userSex == 0) {
			mSexRadioGroup.check(R.id.radio_man);
		} else if (userSex == 1){
			mSexRadioGroup.check(R.id.radio_woman);
		}

		mUserBornText.setText(new StringBuilder(String.valueOf(mUserBornYear))
				.append("/").append(mUserBornMonthOfYear).append("/")
				.append(mUserBornDayOfMonth));
		mUserHeightText.setText(new StringBuilder(String.valueOf(mUserHeight))
				.append("cm"));
		mUserWeightText.setText(new StringBuilder(String.valueOf(mUserWeight))
				.append("kg"));
		// The HeadIcon extra is loaded into the avatar at a 128 by 128 target size.
		if (getIntent().getStringExtra("HeadIcon") != null) {
			ImageCacheLoader.getInstance(this).loadImage(
					getIntent().getStringExtra("HeadIcon"), mTouXiang, 128,
					128);
		}
	}

	private int getUserSex() {
		// A group with nothing checked falls back to 0, the same value as man.
		if (mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_man) {
			return 0;
		} else if (mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_woman) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Left empty because the sex is read only when needed, through getUserSex.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_touxiang:
			selectHeadIcon();
			break;
		case R.id.linear_birthday: {
			// The dialog gets month minus one and onDateSet adds one back, e.g. a stored 10 opens
			// on October (9), and picking October stores 10 again.
			DatePickerDialog dateDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							monthOfYear+=1;
							mUserBornText.setText(new StringBuilder(String.valueOf(year)).append("/").append(monthOfYear).append("/").append(dayOfMonth));
							mUserBornYear = year;
							mUserBornMonthOfYear = monthOfYear;
							mUserBornDayOfMonth = dayOfMonth;
						}
					}, mUserBornYear, mUserBornMonthOfYear-1, mUserBornDayOfMonth);
			dateDialog.show();
		}
			break;
		case R.id.linear_height_result:
			// The current value is parsed back from the label by stripping its unit, e.g. "170cm"
			// gives 170, which sets the starting wheel positions.
			showPickerDialog(R.string.set_height_title, mUserHeightText, Integer.parseInt(mUserHeightText.getText().toString().replace("cm", "")));
			break;
		case R.id.linear_weight_result:
			showPickerDialog(R.string.set_weight_title, mUserWeightText, Integer.parseInt(mUserWeightText.getText().toString().replace("kg", "")));
			break;
		}
	}

	@SuppressWarnings("unused")
	private void saveInfoToConf(){
		AppConfig appConfig = AppConfig.getInstance(this);
		appConfig.setConfig("user.born.date", new StringBuilder(String.valueOf(mUserBornYear)).append("/").append(mUserBornMonthOfYear).append("/").append(mUserBornDayOfMonth).toString());
		appConfig.setConfig("user.height", String.valueOf(mUserHeight));
		appConfig.setConfig("user.weight", String.valueOf(mUserWeight));
		appConfig.setConfig("user.sex", String.valueOf(getUserSex()));
	}

	/**
	 * 设置轮盘属性
	 */
	public void setWhell(WheelView wheel, boolean IsRoll) {

		// Styles a wheel; the 18 and 22 point sizes are multiplied by the factor from
		// DisplayUtil.display and truncated to int.
		wheel.setValue_text_color(Color.BLACK);
		wheel.setClickable(true);
		wheel.setCyclic(true);
		wheel.setIsRoll(IsRoll);

		wheel.SetWheel_bg(R.drawable.wheel_bg_data);
		wheel.setIsLine(true);
		wheel.setItemTextColor(0xff7a7a7a);
		wheel.setTextSize((int) (18 * DisplayUtil
				.display(getApplicationContext())));
		wheel.setTextSizeVal((int) (22 * DisplayUtil
				.display(getApplicationContext())));
		wheel.setAdditionItemHeightOffset(60);
	}

	/**
	 * 创建简单对话框
	 */
	public void showPickerDialog(final int titleId, final TextView text, int index) {
		// Shared with the confirm listener, which appends the three digits once when the dialog is
		// confirmed.
		final StringBuilder sb = new StringBuilder();
		// One wheel each for hundreds, tens and units; the hundreds wheel only offers 0 to 2, so a
		// picked value ranges from 0 to 299.
		String[] hundreds = new String[] { "0 ", "1 ", "2 ", };
		String[] unit = new String[] { "0 ", "1 ", "2 ", "3 ", "4 ", "5 ",
				"6 ", "7 ", "8 ", "9 " };
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(titleId);
		View view = LayoutInflater.from(this).inflate(R.layout.data_dialog, null);
		final WheelView hundredsWheel = (WheelView) view.findViewById(R.id.wheel);
		final WheelView tensWheel = (WheelView) view.findViewById(R.id.wheel1);
		final WheelView unitsWheel = (WheelView) view.findViewById(R.id.wheel2);

		hundredsWheel.setIsRoll(true);
		tensWheel.setIsRoll(true);
		unitsWheel.setIsRoll(true);

		// Confirm uses the negative button slot and cancel the neutral one; both buttons close the
		// dialog.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Wheel indices, not labels, are joined into the number, so wheels at 1,
						// 7, 5 give "175" and 175, and "065" parses to 65.
						sb.append(hundredsWheel.getCurrentItem());
						sb.append(tensWheel.getCurrentItem());
						sb.append(unitsWheel.getCurrentItem());
						int index = Integer.parseInt(sb.toString());
						// The title id chooses which field and unit are updated, so only the
						// height and weight titles have any effect.
						if (titleId == R.string.set_height_title) {
							text.setText(new StringBuilder(String.valueOf(index)).append("cm"));
							mUserHeight = index;
						} else if (titleId == R.string.set_weight_title) {
							text.setText(new StringBuilder(String.valueOf(index)).append("kg"));
							mUserWeight = index;
						}
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		hundredsWheel.setVisibleItems(3);
		tensWheel.setVisibleItems(3);
		unitsWheel.setVisibleItems(3);

		setWhell(hundredsWheel, true);
		setWhell(tensWheel, true);
		setWhell(unitsWheel, true);
		hundredsWheel.setAdapter(new ArrayWheelAdapter<String>(hundreds));
		tensWheel.setAdapter(new ArrayWheelAdapter<String>(unit));
		unitsWheel.setAdapter(new ArrayWheelAdapter<String>(unit));
		// Splits the starting value into digits, e.g. 175 gives positions 1, 7 and 5.
		hundredsWheel.setCurrentItem(index/100);
		tensWheel.setCurrentItem(index/10%10);
		unitsWheel.setCurrentItem(index%10);
		dialog.setView(view);
		// Not cancelable, so only the two buttons can close it.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every managed dialog is this loading dialog; creating it is also
        // what assigns mLoadingBar.
        Dialog dialog = new Dialog(this, R.style.LoginDialogTheme);
		dialog.setContentView(R.layout.login_bar_layout);
		dialog.setCancelable(false);
		mLoadingBar = (LoadingBar) dialog.findViewById(R.id.login_loading_bar);
		return dialog;
	}

	private void showLoading(int strId){
		// showDialog(0) creates the dialog through onCreateDialog on first use, so mLoadingBar is
		// set before setText is called.
		showDialog(0);
		mLoadingBar.setText(getResources().getString(strId));
	}

	private void hideLoading(){
		dismissDialog(0);
		mLoadingBar.setText("");
	}

	private void submitUserInfo(){
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getApplication());
		// Without a user id nothing is posted and no result is set, so the caller sees the default
		// canceled result.
		if (mUserId == null) {
			finish();
			return;
		}
		UserInfo userInfor = new UserInfo();
		userInfor.setId(mUserId);
		userInfor.setSex(getUserSex());
		userInfor.setHeight(mUserHeight);
		userInfor.setWeight(mUserWeight);
		userInfor.setUserName(getIntent().getStringExtra("NickName"));
		userInfor.setBornDate(new StringBuilder(String.valueOf(mUserBornYear))
				.append("/").append(mUserBornMonthOfYear).append("/")
				.append(mUserBornDayOfMonth).toString());
		// With no crop done, an existing HeadIcon extra is sent as a string and no file is
		// uploaded; after a crop, the cropped file is uploaded whether or not the extra exists.
		File headIcon = null;
		if (getIntent().getStringExtra("HeadIcon") == null) {
			if(iconFilePath != null){
				headIcon = getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME);
			}
		} else{
			if (iconFilePath == null) {
				userInfor.setHeadIcon(getIntent().getStringExtra("HeadIcon"));
			} else {
				headIcon = getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME);
			}
		}
		showLoading(R.string.login_info_submit);
		// Both callbacks set a result and finish; the failure path also hides the loading dialog
		// first.
		appServerManager.updateUserInfo(userInfor, headIcon, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				setResult(RESULT_CODE_REG_SUCC);
				finish();
			}

			@Override
			public void PostDataError(Object result) {
				hideLoading();
				setResult(RESULT_CODE_REG_FAIL);
				finish();
			}
		});
	}

	private void selectHeadIcon() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.user_information_headicon_dialog_title).toString())
				.setItems(headIconDialogitems, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Opens a picker for any image; the returned URI comes back under
							// IMAGE_REQUEST_CODE.
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// With storage mounted, the camera is told to write its photo into the
							// IMAGE_FILE_NAME file, which the camera branch of onActivityResult
							// passes on to the crop step.
							if (hasSdcard()) {
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT, Uri
												.fromFile(getHeadTempFile(true,
														IMAGE_FILE_NAME)));
							}
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.user_information_headicon_dialog_cancel).toString(),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private File getHeadTempFile(boolean mkDir, String fileName) {
		// Builds the HeadIcon directory from AppUtils, creating the directory and an empty file
		// when they are missing. A failure to create the file is only printed, and the File object
		// is still returned.
		String configPath = AppUtils.getAppConfigFilePath(this, "HeadIcon");
		File configFile = new File(configPath);
		if (!configFile.exists()) {
			configFile.mkdirs();
		}
		File newConfigFile = new File(configPath + File.separator + fileName);
		if (!newConfigFile.exists()) {
			try {
				newConfigFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return newConfigFile;
	}

	/**
	 * 检查是否存在SDCard
	 */
	public boolean hasSdcard() {
		// True only when the external storage state equals MEDIA_MOUNTED; any exception leaves it
		// false.
		boolean state = false;
		try {
			state = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * 启动系统图片裁剪功能，并在onActivityResult中获取裁剪后的图片
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are skipped, so backing out of the gallery, camera or crop leaves the
		// avatar and iconFilePath unchanged.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery URI goes straight to the crop step.
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (hasSdcard()) {
					startPhotoZoom(Uri.fromFile(getHeadTempFile(false,
							IMAGE_FILE_NAME)));
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.user_information_headicon_nosdcard).toString(),
							Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				// The crop result is applied only when data is present; the image itself is read
				// from the output file.
				if (data != null) {
					setImageToView(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统intent折腾图片大小
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		// Asks the system crop activity for a square 1:1 crop at 480 by 480, written into the
		// IMAGE_FILE_CAPTURE_NAME file that setImageToView and submitUserInfo read.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
				.fromFile(getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME)));
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 相机或相册选取图片后才更改头像
	 */
	private void setImageToView(Intent data) {
		File file = getHeadTempFile(false, IMAGE_FILE_CAPTURE_NAME);
		// The view is cleared first so that the same file URI loads the new image after each crop.
		mTouXiang.setImageURI(null);
		mTouXiang.setImageURI(Uri.fromFile(file));
		// Records that a new icon exists, which makes submitUserInfo upload this file.
		iconFilePath = file.getAbsolutePath();
	}

}
