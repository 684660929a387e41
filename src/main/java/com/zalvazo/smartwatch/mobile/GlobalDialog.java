/*
 * Shows app-wide dialogs from a dedicated activity so any Context can raise one:
 * createGlobalDialog starts this activity with the dialog id as an extra, and onCreate reads it
 * back and builds the matching dialog. Only id 1, the upgrade prompt, is handled; its buttons
 * either start the download or just dismiss, and both close the activity.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.upgrade.AppUpgrade;
import com.zalvazo.smartwatch.mobile.view.NormalDialog;

public class GlobalDialog extends Activity {
	// 升级更新Dialog
	public static final int UPGRADE_DIALOG = 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only 1, equal to UPGRADE_DIALOG, builds a dialog; other ids show nothing.
		int createViewType = getIntent().getExtras().getInt("GlobalDialog");
		switch (createViewType) {
		case 1:
			showUpgradeDialog();
			break;
		default:
			break;
		}
	}

	private void showUpgradeDialog() {
		final NormalDialog upgradeDialog = new NormalDialog(GlobalDialog.this);
		// The title is the new-version text followed by the server's version name from AppUpgrade.
		upgradeDialog.setTitle(getResources().getText(R.string.new_version) + AppUpgrade.getInstance(this).getServerVersionName());
		upgradeDialog.setMessage(AppUpgrade.getInstance(this).getServerVersionDes(), false);
		upgradeDialog.setLeftButton(R.string.sure_upgrade);
		upgradeDialog.setRightButton(R.string.later_upgrade);
		upgradeDialog.setBackEnable(true);
		upgradeDialog.setButtonListener(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download needs mounted external storage; without it a toast is shown and
				// nothing is fetched, but the dialog still closes.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Uses the application context, which stays valid after this activity finishes
					// a few lines below.
					AppUpgrade.getInstance(GlobalDialog.this.getApplicationContext()).downloadFile();
				} else {
					Toast.makeText(GlobalDialog.this, R.string.upgrade_no_sdcard, Toast.LENGTH_SHORT).show();
				}
				upgradeDialog.dismiss();
				GlobalDialog.this.finish();
			}
		});
		upgradeDialog.setButtonListener(1, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgradeDialog.dismiss();
				GlobalDialog.this.finish();
			}
		});
		upgradeDialog.show();
	}

	/**
	 * 创建GlobalDialog
	 * 
	 * @param dialogId
	 *            需要显示的dialog id (UPGRADE_DIALOG)
	 * @param context
	 */
	public static void createGlobalDialog(int dialogId, Context context) {
		Intent intent = new Intent(context, GlobalDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("GlobalDialog", dialogId);
		intent.putExtras(bundle);
		// The new-task flag lets a Context that is not an activity, such as a service or the
		// application, start this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
