/*
 * Runs a Bluetooth LE scan that takes the first device it hears and then leaves the screen.
 * onResume starts the scan animations and a short start-up timer whose timeout calls startScan.
 * startScan arms a second timer of SCAN_TIMEOUT and starts the LE scan. The scan ends on the first
 * scan report or when that second timer times out. A report also saves the device, hands it to
 * DeviceUpgrade and pops this fragment. isScaning is the flag that both paths and onPause read,
 * and the host's bottom panel stays hidden from onCreate until onPause.
 */
package com.zalvazo.smartwatch.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.common.CustomTimer;
import com.zalvazo.smartwatch.mobile.common.CustomTimerCallback;
import com.zalvazo.smartwatch.mobile.upgrade.DeviceUpgrade;
import com.zalvazo.smartwristband.db.SqliteHelper;

public class DevicesConnectFragment extends CustomFragment {
    private View rootView;
    private static final String TAG = "DevicesConnectFragment";
    private static final boolean DEBUG = false;

    private ImageView mImageViewUp;

    private AnimationDrawable animationDrawableUp;
    private AnimationDrawable animationDrawableBottom;

    private ImageView mImageViewBottom;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True only while an LE scan started by scanBleDevices is running. It is cleared before
     * stopLeScan, so reports still queued on the UI thread are dropped.
     */
    private boolean isScaning;
    private final int SCAN_TIMEOUT = 10;
    private CustomTimer mDeviceScanTimer;
    /**
     * Fires when SCAN_TIMEOUT runs out with no device found. On the UI thread it shows the timeout
     * text, stops the bottom animation and ends the scan.
     */
    private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
        @Override
        public void onTimeout() {
            hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("Test", "onTimeout");
                    mDevices_sacn_text.setText(R.string.ble_scan_timeout);
                    showImageViewBottom(false);
                    scanBleDevices(false);
                    isScaning = false;
                }
            });

        }

        @Override
        public void onTick(int second) {
        }
    };

    private TextView mDevices_sacn_text;
    /**
     * Start-delay timer armed in onResume. It is null once it has fired or been stopped, which
     * tells onPause whether a scan start is still pending.
     */
    private CustomTimer mScanProcessTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        hostActivity.setBottomPanelVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.device_scan_connect_layout, null);
        mImageViewUp = (ImageView) rootView.findViewById(R.id.devices_sacn_bg_up);
        mImageViewBottom = (ImageView) rootView.findViewById(R.id.devices_sacn_bg_down);

        mDevices_sacn_text = (TextView) rootView.findViewById(R.id.devices_sacn_text);

        setTitle(R.string.device_connect_scan);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        hostActivity.setBottomPanelVisibility(View.GONE);

        showImageViewUp(true);
        showImageViewBottom(true);
        mDevices_sacn_text.setText(R.string.ble_scaning);
        // The scan only starts when this timer times out, so a pause before then cancels it in
        // onPause and no scan begins.
        mScanProcessTimer = new CustomTimer(null, 3, new CustomTimerCallback() {
            @Override
            protected void onTimeout() {
                startScan();
                mScanProcessTimer = null;
            }

            @Override
            protected void onTick(int second) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        showImageViewUp(false);
        showImageViewBottom(false);

        if (mScanProcessTimer != null) {
            mScanProcessTimer.stop();
            mScanProcessTimer = null;
        }

        // Only a running scan is stopped here. stopScan also stops the timeout timer, so its
        // callback does not later show the timeout text.
        if (isScaning) {
            stopScan();
        }

        // Restores the bottom panel that onCreate and onResume hide.
        hostActivity.setBottomPanelVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The resource is set again on each call, so start or stop acts on the drawable the ImageView
     * holds after that reset rather than on the field's earlier value.
     */
    private void showImageViewUp(boolean show) {
        mImageViewUp.setImageResource(R.drawable.scan_devices_anim);
        animationDrawableUp = (AnimationDrawable) mImageViewUp
                .getDrawable();
        if (show)
            animationDrawableUp.start();
        else
            animationDrawableUp.stop();
    }

    private void showImageViewBottom(boolean show) {
        mImageViewBottom.setImageResource(R.drawable.sync_process_anim);
        animationDrawableBottom = (AnimationDrawable) mImageViewBottom
                .getDrawable();
        Log.i("DevicesConnectFragment", "  flag " + show);
        if (show)
            animationDrawableBottom.start();
        else
            animationDrawableBottom.stop();

        // After stopping, the animation is replaced by a static image, so the bottom view does not
        // stay on whatever frame was current.
        if (!show) {
            mImageViewBottom.setImageResource(R.drawable.tb_q1_03);
        }
    }

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Any reported device is accepted, with no check on name or rssi. The first report
        // stops the scan, and later reports are ignored.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String name = device.getName();
            final String mac = device.getAddress();
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A report can arrive after the scan was stopped by the timeout, by onPause or
                    // by an earlier report. This check makes only the first one act.
                    if (!isScaning) {
                        return;
                    }
                    // stopScan clears isScaning, so any later queued report returns at the check
                    // above.
                    stopScan();
                    Toast.makeText(getSherlockActivity(), hostActivity.getResources().getString(R.string.ble_find_device) + name, Toast.LENGTH_SHORT).show();
                    hostActivity.getSupportFragmentManager().popBackStack();
                    // Stores the device's name and address with the value 10, then hands the same
                    // pair to DeviceUpgrade.
                    SqliteHelper.getInstance(hostActivity).insertDevice(name, mac, 10);
                    DeviceUpgrade.getInstance(hostActivity.getApplicationContext())
                            .uploadConfigDatas(name, mac);
                    hostActivity.setBottomPanelShowSyncLayout();
                }
            });
        }
    };

    private void scanBleDevices(final boolean enable) {
        if (enable) {
            // The flag takes startLeScan's return value. A scan that fails to start leaves
            // isScaning false, while the timer armed in startScan still runs and later shows the
            // timeout text.
            isScaning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            isScaning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void startScan() {
        // The timer is armed before the scan starts, so even a scan that fails to start ends with
        // the timeout message.
        mDeviceScanTimer = new CustomTimer(null, SCAN_TIMEOUT, mPgScanCallback);
        scanBleDevices(true);
    }

    /**
     * Stops and drops the timeout timer if one is armed, then ends the LE scan, which also clears
     * isScaning.
     */
    private void stopScan() {
        if (mDeviceScanTimer != null) {
            mDeviceScanTimer.stop();
            mDeviceScanTimer = null;
        }
        scanBleDevices(false);
    }
}
