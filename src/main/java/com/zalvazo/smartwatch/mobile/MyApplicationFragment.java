/*
 * Shows the watch currently bound to the phone and lets the user open the instructions screen or
 * unbind it. Each resume rereads the bound devices from the local SQLite database. It shows either
 * the first device's name with the disconnect button, or a "no device" message with that button
 * hidden. Unbinding goes through a confirmation dialog that deletes the device record, clears two
 * saved settings and then refreshes the same view. The host activity's bottom panel is hidden
 * while this screen is in use and restored in onDestroy.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.List;

public class MyApplicationFragment extends OriginalFragment implements
		View.OnClickListener {

	private static final int MENU_SAVE = 11;
	private View rootView;
	private ProgressDialog mSyncProgressDialog;
	private Button btn_unconnect, btn_instructions;
	private PullToRefreshScrollView mMyVigorScrollView;
	private TextView mDeviceName;
	private View btn_unconnect_layout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stores the host as MainActivity, so attaching to any other activity type throws a
		// ClassCastException here.
		hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_apply, null);
		mMyVigorScrollView = (PullToRefreshScrollView) rootView
				.findViewById(R.id.my_vigor_scrollView);
		// The scroll view serves only as a container; its pull loading indicators are hidden.
		mMyVigorScrollView.hideAllLoadingViews();

		initView();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitle(R.string.myapply);
	}

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setBottomPanelVisibility(View.GONE);
		initStates();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	/**
	 * Looks up the views and registers the click handlers, so it must run after rootView is
	 * inflated, as onCreateView does.
	 */
	public void initView() {
		mDeviceName = (TextView) rootView
				.findViewById(R.id.my_apply_device_name_tv);
		btn_instructions = (Button) rootView
				.findViewById(R.id.btn_instructions);
		btn_unconnect = (Button) rootView.findViewById(R.id.btn_unconnect);
		btn_unconnect_layout = (View) rootView
				.findViewById(R.id.btn_unconnect_layout);
		btn_instructions.setOnClickListener(this);
		btn_unconnect.setOnClickListener(this);
	}

	private void initStates() {
		AppConfig.getInstance(hostActivity);
		List<Device> devices = SqliteHelper.getInstance(hostActivity)
				.getBoundDevice();
		// A null list and an empty list are treated alike, as no bound device.
		if (devices == null || devices.size() == 0) {
			mDeviceName.setText(hostActivity.getResources().getString(
					R.string.no_device_connnect));
			btn_unconnect_layout.setVisibility(View.GONE);
		} else {
			// Only the first bound device is shown, even if more are stored.
			Device device = devices.get(0);
			mDeviceName.setText(device.getName());
			btn_unconnect_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_instructions:
			hostActivity.switchHomeAsUpFragment(new InstructionsFragment(),
					true, "InstructionsFragment");
			break;
		case R.id.btn_unconnect:
			disconnectDevicesDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void disconnectDevicesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		builder.setMessage(R.string.app_ble_disconnect);
		// The negative button holds the confirming action, while the positive button only
		// dismisses the dialog.
		builder.setNegativeButton(R.string.app_exit_confirm_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the first bound device by its address, the same one initStates
						// displays; with no bound device, only the settings below are cleared.
						if (SqliteHelper.getInstance(hostActivity)
								.hasBoundDevices()) {
							SqliteHelper
									.getInstance(hostActivity)
									.deleteDevice(
											((Device) SqliteHelper
													.getInstance(hostActivity)
													.getBoundDevice().get(0))
													.getAddress());
							Toast.makeText(hostActivity,
									R.string.unconnect_succ, Toast.LENGTH_SHORT).show();
						}
						// These two entries are removed whether or not a device record was
						// deleted.
						AppConfig.getInstance(hostActivity).removeConfig(
								"application_time_sync");
						AppConfig.getInstance(hostActivity).removeConfig(
								"remote.version");
						hostActivity.setBottomPanelShowSyncLayout();
						dialog.dismiss();
						// Re-reads the database so the screen switches to the "no device" state
						// right away.
						initStates();
					}
				});
		builder.setPositiveButton(R.string.app_exit_confirm_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Consumes the first Back press (repeat count 0); together with setCancelable(false), this
		// leaves the two buttons as the only way to close the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}

		});
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds an indeterminate "please wait" dialog that Back cannot close; it is only created
	 * here, not shown.
	 */
	private void initProgressDialog() {
		mSyncProgressDialog = new ProgressDialog(hostActivity);
		mSyncProgressDialog.setMessage(hostActivity.getResources().getString(
				R.string.sync_datas_please_wait));
		mSyncProgressDialog.setIndeterminate(true);
		mSyncProgressDialog.setCancelable(false);
		mSyncProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
	}
}
