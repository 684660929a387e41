/*
 * Validates the name and password fields, then either logs in or registers through
 * AppServerManager, whose callbacks decide the next step. A successful login returns RESULT_OK at
 * once. A successful registration saves the user and opens UserRegisterInformationActivity;
 * whatever that screen returns, this activity then returns RESULT_OK. Failures show a toast that
 * includes the server message when there is one.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.zalvazo.smartwatch.mobile.data.mode.UserInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

/**
 * Logs a user in, or registers one and then asks for the profile in UserRegisterInformationActivity.
 * Its caller starts it for a result and reads the login from AppServerManager when it returns.
 */
public class UserLoginActivity extends SherlockActivity implements View.OnClickListener {
	private EditText mUserName;
	private EditText mPassword;
	private EditText mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_layout);
		mUserName = (EditText) findViewById(R.id.login_user_name);
		mPassword = (EditText) findViewById(R.id.login_password);
		mEmail = (EditText) findViewById(R.id.login_email);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.register_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed but the password is taken as typed, so spaces in a password count.
		// Both buttons share this empty check before the switch.
		String name = mUserName.getText().toString().trim();
		String pwd = mPassword.getText().toString();
		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(pwd)) {
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		final AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) getApplication());
		switch (v.getId()) {
		case R.id.login_button:
			appServerManager.userLogin(name, pwd, new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object resultObj) {
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void PostDataError(Object errorObj) {
					showError(errorObj);
				}
			});
			break;
		case R.id.register_button:
			// Only registration needs an email, so it is checked here and not with the shared
			// fields.
			String email = mEmail.getText().toString().trim();
			if (!AppUtils.checkEmailFitRegex(email)) {
				Toast.makeText(this, R.string.login_email_invalid, Toast.LENGTH_SHORT).show();
				return;
			}
			appServerManager.userRegister(name, pwd, email, "Android", new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object resultObj) {
					UserInfo user = (UserInfo) resultObj;
					appServerManager.saveUserInfo(user);
					Intent intent = new Intent(UserLoginActivity.this, UserRegisterInformationActivity.class);
					// The new user's id, name and icon go to the profile screen under these extra
					// keys; its return is handled in onActivityResult.
					intent.putExtra("Uid", user.getId());
					intent.putExtra("NickName", user.getUserName());
					intent.putExtra("HeadIcon", user.getHeadIcon());
					startActivityForResult(intent, UserRegisterInformationActivity.REQUEST_CODE);
				}

				@Override
				public void PostDataError(Object errorObj) {
					showError(errorObj);
				}
			});
			break;
		}
	}

	private void showError(Object errorObj) {
		String message = getString(R.string.login_fail);
		// Only a ServerResultInfo with a non-empty message adds detail after a colon; any other
		// error object gives the bare login_fail text.
		if (errorObj instanceof ServerResultInfo && !StringUtils.isEmpty(((ServerResultInfo) errorObj).getResultMessage())) {
			message = message + ": " + ((ServerResultInfo) errorObj).getResultMessage();
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The profile screen's result code is ignored: coming back from it with any result still
		// ends this screen with RESULT_OK, because registration has already succeeded by then.
		if (requestCode == UserRegisterInformationActivity.REQUEST_CODE) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
