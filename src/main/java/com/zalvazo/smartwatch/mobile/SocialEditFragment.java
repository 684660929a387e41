/*
 * Creates a new social group or edits an existing one, depending on whether a SocialInfo arrived
 * in the arguments. Without it the form starts empty with a create button; with it the fields are
 * prefilled, the button is hidden, and a save menu item runs the same createOrUpdateSocials path.
 * The icon is picked from the gallery or camera, passed through the system crop activity, rounded,
 * shown and saved to a file whose path goes up with the request. On success the fragment pops
 * itself and asks MainActivity to refresh. When a create fails, mInfo goes back to null so the
 * form stays in create mode.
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.SocialInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.bitmapCache.BmobConstants;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.bitmapCache.PhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SocialEditFragment extends CustomFragment implements View.OnClickListener {
	
	public static final String SOCIAL_INFO = "social_info";

	/**
	 * Request codes that let onActivityResult tell gallery, camera and crop replies apart.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * The camera writes its photo to the first name; the crop activity writes to the second.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    private static final String IMAGE_FILE_CAPTURE_NAME = "faceImageCapture.jpg";
    /**
     * Labels for the picker dialog; index 0 is gallery and 1 is camera, matching the which values
     * handled in selectHeadIcon.
     */
    private String[] headIconDialogitems = new String[2];
    private View	mIconLayout;
	private RoundedImageView	mIcon;
	private EditText			mSocialName;
	private EditText			mSocialDes;
	private EditText			mSocialNotice;
	private Button				mSocialEstablish;
	
	/**
	 * Set only by setImageToView after a crop; null means no new icon, which blocks a create and
	 * sends no file on an update.
	 */
	private String iconFilePath = null;
	
	/**
	 * Null means create mode; non-null means editing this group.
	 */
	private SocialInfo	mInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mInfo = (SocialInfo)getArguments().get(SocialEditFragment.SOCIAL_INFO);
		}
		
		// Needs hostActivity to be set already when onCreate runs.
		headIconDialogitems[0] = hostActivity.getResources().getString(R.string.user_information_headicon_local).toString();
        headIconDialogitems[1] = hostActivity.getResources().getString(R.string.user_information_headicon_camera).toString();
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.social_edit_layout, null);
		PullToRefreshScrollView social_scrollView = (PullToRefreshScrollView) view.findViewById(R.id.socials_scrollView);
		// Loading indicators are hidden, so the scroll view acts only as a container.
		social_scrollView.hideAllLoadingViews();
		mIconLayout = view.findViewById(R.id.social_icon_layout);
		mIcon = (RoundedImageView)view.findViewById(R.id.social_icon);
		mSocialName = (EditText)view.findViewById(R.id.social_name_edit);
		mSocialDes = (EditText)view.findViewById(R.id.social_des_edit);
		mSocialNotice = (EditText)view.findViewById(R.id.social_notice_edit);
		mSocialEstablish = (Button)view.findViewById(R.id.social_establish_button);
		// The icon itself ignores touches; taps are handled by mIconLayout instead.
		mIcon.setTouchable(false);
		if (mInfo == null) {
			((MainActivity)getSherlockActivity()).setActionBarTitle(R.string.socials_establish);
		} else {
			((MainActivity)getSherlockActivity()).setActionBarTitle(R.string.socials_edit);
			mSocialName.setText(mInfo.getName());
			mSocialDes.setText(mInfo.getDescription());
			mSocialNotice.setText(mInfo.getNotice());
			ImageCacheLoader.getInstance(getSherlockActivity()).loadImage(mInfo.getIcon(), mIcon, 128, 128);
			// In edit mode the button is hidden and saving goes through the menu item.
			mSocialEstablish.setVisibility(View.GONE);
		}
		mIconLayout.setOnClickListener(this);
		mSocialEstablish.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.social_icon_layout) {
			selectHeadIcon();
		} else if (v.getId() == R.id.social_establish_button) {
			createOrUpdateSocials();
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
		// The save item exists only in edit mode; its id Menu.FIRST + 10 is matched in
		// onOptionsItemSelected.
		if (mInfo != null) {
			menu.add(Menu.NONE, Menu.FIRST + 10, 0, "save").setTitle(R.string.user_information_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST + 10) {
			createOrUpdateSocials();
		}
		return super.onOptionsItemSelected(item);
	}

	private void createOrUpdateSocials() {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getSherlockActivity().getApplication());
		// Captured before mInfo may be replaced below, so the callbacks still know which mode
		// started the request.
		final boolean isCreate = (mInfo == null);
		// Login is checked first, so a logged-out user gets no validation and no dialog.
		if (!serverManager.isLogining()) {
			Toast.makeText(getSherlockActivity(), R.string.pl_login_first, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mInfo == null) {
			// A create needs all four inputs: icon, name, description and notice; if any is empty,
			// a toast is shown and nothing is sent.
			if (StringUtils.isEmpty(iconFilePath) || StringUtils.isEmpty(mSocialName.getText().toString()) 
					|| StringUtils.isEmpty(mSocialDes.getText().toString()) || StringUtils.isEmpty(mSocialNotice.getText().toString())) {
				Toast.makeText(getSherlockActivity(), R.string.socials_input_incomplete, Toast.LENGTH_SHORT).show();
				return;
			}
			// From here on mInfo is non-null unless the create fails, so any later call on this
			// fragment instance after a successful create takes the update branch.
			mInfo = new SocialInfo();
			mInfo.setCreateUid(serverManager.getUserId());
			mInfo.setCreateTime(TimeUtils.getCurrentTime());
			mInfo.setName(mSocialName.getText().toString());
			mInfo.setDescription(mSocialDes.getText().toString());
			mInfo.setNotice(mSocialNotice.getText().toString());
		} else {
			// On update an emptied field keeps its old value, so an edit can never clear a field.
			if (!StringUtils.isEmpty(mSocialName.getText().toString())) {
				mInfo.setName(mSocialName.getText().toString());
			}
			if (!StringUtils.isEmpty(mSocialDes.getText().toString())) {
				mInfo.setDescription(mSocialDes.getText().toString());
			}
			if (!StringUtils.isEmpty(mSocialNotice.getText().toString())) {
				mInfo.setNotice(mSocialNotice.getText().toString());
			}
		}
		// The message matters only on the first call, because the dialog is built once and then
		// reused.
		showDialog(isCreate ? R.string.socials_establishing : R.string.socials_editing);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", isCreate ? "create" : "update");
		map.put("social name", mInfo.getName());
		MobclickAgent.onEvent(hostActivity, "create_soicals", map);
		serverManager.establishOrUpdateSocials(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				dismissDialog();
				if (getSherlockActivity() != null) {
					// Pops just this entry, returning to the screen that opened the form.
					getSherlockActivity().getSupportFragmentManager().popBackStack();
					((MainActivity)getSherlockActivity()).notifyOnRefresh();
					Toast.makeText(getSherlockActivity(), isCreate ? R.string.socials_establish_success : R.string.socials_edit_success, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void PostDataError(Object result) {
				dismissDialog();
				if (isCreate) {
					// Resetting lets the next tap validate again and build a fresh SocialInfo
					// instead of updating a group that was never created.
					mInfo = null;
				}
				if (getSherlockActivity() != null) {
					Toast.makeText(getSherlockActivity(), isCreate ? R.string.socials_establish_fail : R.string.socials_edit_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}, isCreate, mInfo, iconFilePath != null ? new File(iconFilePath) : null);
	}
	
	private void selectHeadIcon() {
    	new AlertDialog.Builder(hostActivity)
    		.setTitle(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_title).toString())
    		.setItems(headIconDialogitems, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intentFromGallery = new Intent();
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        // GET_CONTENT with an image type lets any installed picker answer.
                        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intentFromGallery,
                                IMAGE_REQUEST_CODE);
						break;
					case 1:
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera is told to write to the temp file only when external storage
                        // is mounted.
                        if (hasSdcard()) {
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(getHeadTempFile(true, IMAGE_FILE_NAME)));
                        }
                        startActivityForResult(intentFromCapture,
                                CAMERA_REQUEST_CODE);
						break;
					default:
						break;
					}
				}
			})
    		.setNegativeButton(hostActivity.getResources().getString(R.string.user_information_headicon_dialog_cancel).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
    		.show();
    }
    
    /**
     * Resolves a file in the app's "HeadIcon" config directory, creating the directory and an
     * empty file when missing; a creation failure is only printed, and the File is still returned.
     */
    private File getHeadTempFile(boolean deleteFile, String fileName) {
    	String configPath = AppUtils.getAppConfigFilePath(hostActivity, "HeadIcon");
    	File dir = new File(configPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File configFile = new File(configPath + File.separator + fileName); 
		if (!configFile.exists()) {
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return configFile;
    }
    
    /*
     * 判断sdcard是否被挂载
     */
    public boolean hasSdcard() {
    	boolean result = false;
    	try {
    		// Any exception is printed and leaves the result false.
    		result = Environment.getExternalStorageState().equals(
			                Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 结果码不等于取消时候
        if (resultCode != Activity.RESULT_CANCELED) {

            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    // The gallery reply's Uri goes straight to cropping.
                    startPhotoZoom(data.getData());
                    break;
                case CAMERA_REQUEST_CODE:
                    if (hasSdcard()) {
                        // Reads back the photo the camera wrote through EXTRA_OUTPUT.
                        startPhotoZoom(Uri.fromFile(getHeadTempFile(false,
                                IMAGE_FILE_NAME)));
                    } else {
                        Toast.makeText(hostActivity.getApplicationContext(),
                                hostActivity.getResources().getString(R.string.user_information_headicon_nosdcard).toString(),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case RESULT_REQUEST_CODE:
                    // setImageToView reads the cropped bitmap from the extras, so a reply without
                    // data is skipped.
                    if (data != null) {
                        setImageToView(data);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void startPhotoZoom(Uri uri) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }

        // Requests a square 1:1 crop at 480 by 480; return-data makes the bitmap come back in the
        // "data" extra that setImageToView reads.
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
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(getHeadTempFile(false,IMAGE_FILE_CAPTURE_NAME)));
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }
    
    /**
     * When true and degree is not 0, setImageToView rotates the bitmap by degree before showing
     * it.
     */
    boolean isFromCamera = false; // 区分拍照旋转
    int degree = 0;
    private void setImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Log.i("life", "avatar - bitmap = " + photo);
            if (photo != null) {
            	// Corners are rounded with radius 10 before display and saving.
            	photo = PhotoUtil.toRoundCorner(photo, 10);
                if (isFromCamera && degree != 0) {
                    photo = PhotoUtil.rotaingImageView(degree, photo);
                }
                mIcon.setImageBitmap(photo);
                // The name is a twelve-digit timestamp to the second, so two saves within the same
                // second share a name.
                String name = new SimpleDateFormat("yyMMddHHmmss").format(new Date())
                        + ".png";
                // createOrUpdateSocials later turns this path into the File it uploads.
                iconFilePath = BmobConstants.MyAvatarDir + name;
                PhotoUtil.saveBitmap(BmobConstants.MyAvatarDir, name, photo,
                        true);
                if(photo != null && photo.isRecycled()){
                    photo.recycle();
                }
            }
            
        }
    }
    
    /**
     * Built on the first showDialog and reused, so it keeps the first message it was given.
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
            mLoadingFragmentDialog.dismiss();
        }
    }
    
}
