/*
 * Lets the user enter a name and phone number and write them to the first bound watch over BLE.
 * The fields are refilled from AppConfig in onResume and saved back in onPause, so typed values
 * persist even when the write is never confirmed. Confirm checks that both fields are filled,
 * shows a loading dialog and calls writeUserCardInfo. The outcome arrives in the write-status
 * callback, which dismisses the dialog and, on success, finishes the screen. A touch-down outside
 * the focused input may hide the soft keyboard.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;
import com.zalvazo.smartwristband.db.SqliteHelper;

public class UserInformationDialogActivity extends SherlockFragmentActivity
		implements View.OnClickListener {

	private Button mConfireButton;
	private Button mCancelButton;
	private EditText mEditName;
	private EditText mEditPhone;
	private LoadingFragmentDialog mLoadingFragmentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_user_data_edit);
		setTitle(R.string.device_setting_other_user_information);

		mConfireButton = (Button) findViewById(R.id.confire_button);
		mCancelButton = (Button) findViewById(R.id.cancle_button);
		mEditName = (EditText) findViewById(R.id.et_name);
		mEditPhone = (EditText) findViewById(R.id.et_phone);

		mConfireButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		// Touches outside the window do not close it.
		setFinishOnTouchOutside(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, and a stored non-empty value replaces the current field text.
		readFromDisk();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause includes the pause caused by finish(), whether it follows a
		// successful write or a cancel.
		saveInforToDisk();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confire_button:
			writeInforToDevice();
			break;
		case R.id.cancle_button:
			finish();
			break;
		}
	}

	private void writeInforToDevice() {
		// Only emptiness is checked, so whitespace-only input passes.
		if (mEditName.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(),
					R.string.user_information_name_null, Toast.LENGTH_SHORT)
					.show();
		} else if (mEditPhone.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(),
					R.string.user_information_phone_null, Toast.LENGTH_SHORT)
					.show();
		} else {
			ZalvaZoSWatchBleEntity zalvaZoSWatchBleEntity = ZalvaZoSWatchBleEntity
					.getInstance();
			showProgressDialog(R.string.user_information_commiting);
			// ret stays false when no device is bound, when the core service is not running, or
			// when writeUserCardInfo returns false. In each of those cases the failure toast below
			// runs at once.
			boolean ret = false;
			if (SqliteHelper.getInstance(getApplicationContext())
					.hasBoundDevices()) {
				Device device = SqliteHelper
						.getInstance(getApplicationContext()).getBoundDevice()
						.get(0);
				if (CoreServiceManager.getInstance(getApplicationContext())
						.isCoreServiceRun()) {
					ret = zalvaZoSWatchBleEntity.writeUserCardInfo(
							device.getAddress(), mEditPhone.getText()
									.toString(), mEditName.getText().toString(),
							new ZalvaZoBleOperationState() {
								@Override
								public boolean bleDeviceReadStatus(
										String address,
										BleDeviceReadStatus state, int value) {
									return false;
								}

								@Override
								public boolean bleDeviceConnectStatus(
										String address,
										BleDeviceConnectStatus state) {
									return false;
								}

								@Override
								public boolean bleDeviceWriteStatus(
										String address,
										BleDeviceWriteStatus state, int value) {
									// On success the callback shows a toast, dismisses the dialog
									// and finishes. On internal error or timeout it shows a
									// failure toast and dismisses the dialog but keeps the screen
									// open. Any other status leaves the dialog showing.
									if (state == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
										Toast.makeText(
												getApplicationContext(),
												R.string.user_information_commit_succ,
												Toast.LENGTH_SHORT).show();
										dismissDialog();
										finish();
									} else if (state == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR
											|| state == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT) {
										Toast.makeText(
												getApplicationContext(),
												R.string.user_information_commit_fail,
												Toast.LENGTH_SHORT).show();
										dismissDialog();
									}
									return true;
								}

								@Override
								public boolean bleDeviceRemoteRssiValueRead(
										String address, int rssi) {
									return false;
								}
							});
				}
			}
			if (!ret) {
				Toast.makeText(getApplicationContext(),
						R.string.user_information_commit_fail,
						Toast.LENGTH_SHORT).show();
				dismissDialog();
			}
		}
	}

	private void saveInforToDisk() {
		AppConfig appConfig = AppConfig.getInstance(this);
		appConfig.setConfig("user_information_name", mEditName.getText()
				.toString());
		appConfig.setConfig("user_information_phone", mEditPhone.getText()
				.toString());
	}

	private void readFromDisk() {
		AppConfig appConfig = AppConfig.getInstance(this);
		String userName = appConfig.getConfig("user_information_name");
		String userPhone = appConfig.getConfig("user_information_phone");

		if (!StringUtils.isEmpty(userName)) {
			mEditName.setText(userName);
		}

		if (!StringUtils.isEmpty(userPhone)) {
			mEditPhone.setText(userPhone);
		}
	}

	private void showProgressDialog(int resId) {
		// The dialog is built once with the first resId; later calls reuse it and ignore a
		// different resId.
		if (mLoadingFragmentDialog == null) {
			mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
		}
		mLoadingFragmentDialog.show(getSupportFragmentManager(), "dialog");
	}

	private void dismissDialog() {
		if (mLoadingFragmentDialog != null) {
			mLoadingFragmentDialog.dismiss();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			// AppUtils decides from the focused view and the touch whether the keyboard should
			// close; the event is still dispatched normally afterwards.
			if (AppUtils.isShouldHideInput(view, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				AppUtils.hideSoftInput(view.getWindowToken(), imm);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
