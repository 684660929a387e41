/*
 * Imports a downloaded set of health records into the local SQLite store while showing progress,
 * in a screen that can be started manually or automatically. onCreate reads the start mode from
 * the intent, and initView wires the buttons. The confirm button calls startInsertDatas, which
 * runs the inserts on a worker thread. That thread posts progress and completion messages to
 * workHandler, which updates the bar on the thread that created it. When the inserts are done, the
 * handler closes the screen, shows a toast and sends a broadcast.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.upgrade.UserDataUpgrade;
import com.zalvazo.smartwatch.mobile.view.NumberProgressBar;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.Random;

public class UserDatasDownloadActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Values for the "StartMode" intent extra; only AUTO_START changes the initial layout.
	 */
	public static final int MANUAL_START = 1;
	public static final int AUTO_START = 2;
	private int mStartMode = 0;

	private View mFilePickerLayout;
	private View mUpgradeConfirmLayout;

	private Button mFilePickerBt;
	private Button mUpgradeConfirmBt;
	private Button mUpgradeCancelBt;
	private Spinner mFileInputType;
	private NumberProgressBar progressBar;
	private TextView mDownloadTipTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_layout);

		Intent intent = this.getIntent();
		// When the extra is missing, the mode falls back to MANUAL_START.
		mStartMode = intent.getIntExtra("StartMode", MANUAL_START);
		setTitle(R.string.health_data_download_tip);
		initView();
	}

	private void initView() {
		mFilePickerLayout = (View) findViewById(R.id.file_picker_layout);
		mUpgradeConfirmLayout = (View) findViewById(R.id.upgrade_confirm_layout);
		progressBar = (NumberProgressBar)findViewById(R.id.progress);
		mFilePickerBt = (Button) findViewById(R.id.file_picker_button);
		mUpgradeConfirmBt = (Button) findViewById(R.id.upgrade_button);
		mUpgradeCancelBt = (Button) findViewById(R.id.cancel_button);
		mFileInputType = (Spinner) findViewById(R.id.file_type);
		mDownloadTipTextView = (TextView) findViewById(R.id.upgrade_tip_textview);

		// Touches outside the window do not close it, so the user must leave through a button.
		setFinishOnTouchOutside(false);
		mFilePickerBt.setOnClickListener(this);
		mUpgradeConfirmBt.setOnClickListener(this);
		mUpgradeCancelBt.setOnClickListener(this);
		mUpgradeConfirmBt.setText(R.string.dialog_confirm_ok);
		mDownloadTipTextView.setText(R.string.health_data_donloading_tip);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.device_upgrade_type,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFileInputType.setAdapter(adapter);

		mFilePickerLayout.setVisibility(View.GONE);
		// In any other mode the confirm layout keeps whatever visibility the layout file gives it.
		if (mStartMode == AUTO_START)
			mUpgradeConfirmLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there
	 * even though messages come from the insert thread. Message what 1 carries a percentage in
	 * arg1, and what 2 signals completion.
	 */
	private Handler workHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				progressBar.setProgress(msg.arg1);
			} else if (msg.what == 2) {
				// The toast uses the application context, so it still appears after the activity
				// finishes.
				finish();
				Toast.makeText(getApplicationContext(), R.string.sync_datas_succ, Toast.LENGTH_SHORT).show();
				Intent mIntent = new Intent(
						"com.zalvazo.smartwatch.mobile.USER_DATA_DOWNLOAD");
				sendBroadcast(mIntent);
			}
		};
	};

	private void reportProgress(int progress) {
		Message message = Message.obtain(workHandler);
		message.what = 1;
		message.arg1 = progress;
		workHandler.sendMessage(message);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.upgrade_button) {
			startInsertDatas();
		} else if (v.getId() == R.id.cancel_button) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 正在下载不允许用户退出
		if (mDownloadTipTextView.getVisibility() == View.VISIBLE
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startInsertDatas() {
		final HealthDatas datas = UserDataUpgrade.getInstance(getApplicationContext()).getHealthDatas();
		// When no health data is available, the click does nothing.
		if(datas != null){
			if (mDownloadTipTextView.getVisibility() != View.VISIBLE) {
				mDownloadTipTextView.setVisibility(View.VISIBLE);
				mUpgradeConfirmLayout.setVisibility(View.GONE);
			}
				new Thread(new Runnable() {
					@Override
					public void run() {
						Random r = new Random();  
						int mPress = 0;
						int throld = 0;
						// With an empty list the loop body never runs, so no division by zero
						// occurs and completion is sent at once.
						int listsize = datas.getSports().size();
						for (int i = 0; i < listsize; i++) {
							SqliteHelper.getInstance(getApplicationContext()).insertSportValueSql(
									datas.getSports().get(i).getUid(), 
									datas.getSports().get(i).getSportTime(), 
									datas.getSports().get(i).getStep(),
									datas.getSports().get(i).getDistance(),
									datas.getSports().get(i).getCalorie(), 
									datas.getSports().get(i).getModel(), 
									datas.getSports().get(i).getStatus(), 0);
							// Only some rows are reported: throld is a random step of 0 to 2 added
							// to mPress, and the next report waits until the percentage exceeds
							// mPress by more than throld, or comes at once when the step drew 0.
							// For example, with 50 rows, i=0 reports 0, draws 2 and sets mPress to
							// 2. At i=1 and i=2 the differences are 2-2=0 and 4-2=2, not above 2.
							// At i=3 the difference is 6-2=4, so 6 is reported.
							if(throld == 0 || i * 100 / listsize - mPress > throld){
								throld = r.nextInt(3);
								mPress += throld;
								// The last value reported here is at most
								// (listsize-1)*100/listsize, which is below 100; completion is
								// signalled separately by message 2.
								reportProgress(i * 100 / listsize);
							}
						}
						workHandler.sendEmptyMessage(2);
					}
				}).start();
		}
	}

}
