/*
 * Sends a file to the bound watch over BLE and shows the write progress in a dialog-styled
 * activity. In manual mode the user picks a file through OpenFileDialog, and the spinner's
 * position becomes the numeric type code. In auto mode the picker row is hidden, and the confirm
 * button sends the intent's "file" extra with its "fileType" extra. updateFontFile looks up the
 * first bound device, requires the core service to be running, packs the file's CRC and starts
 * writeFileToDevice. Its callback swaps the rows for the tip view, drives the progress bar, and
 * finishes the activity with a toast on success, timeout or internal error.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.Dialog;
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

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;

import com.zalvazo.smartwatch.mobile.common.CallbackBundle;
import com.zalvazo.smartwatch.mobile.common.OpenFileDialog;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.view.NumberProgressBar;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.HashMap;
import java.util.Map;

public class FontDialogActivity extends Activity implements View.OnClickListener {

    /**
     * Values of the "StartMode" intent extra; a launch without that extra is treated as
     * MANUAL_START.
     */
    public static final int MANUAL_START = 1;
    public static final int AUTO_START = 2;

    /**
     * Stays 0 until onCreate reads the intent. Any value other than MANUAL_START takes the title
     * from the "title" extra, but only AUTO_START changes which rows initView shows.
     */
    private int mStartMode = 0;
    private View mFilePickerLayout;
    private View mUpgradeConfirmLayout;

    private NumberProgressBar progressBar;
    private Button mFilePickerBt;
    private Button mUpgradeConfirmBt;
    private Button mUpgradeCancelBt;
    private Spinner mFileInputType;
    private TextView mDownloadTipTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_layout);

        mStartMode = getIntent().getIntExtra("StartMode", MANUAL_START);

        if (mStartMode == MANUAL_START) {
            setTitle(R.string.device_setting_other_upload);
        }
        else {
            setTitle(getIntent().getStringExtra("title"));
        }

        initView();
    }

    private void initView() {

        mFilePickerLayout = findViewById(R.id.file_picker_layout);
        mUpgradeConfirmLayout = findViewById(R.id.upgrade_confirm_layout);

        progressBar = (NumberProgressBar) findViewById(R.id.progress);
        mFilePickerBt = (Button) findViewById(R.id.file_picker_button);

        mUpgradeConfirmBt = (Button) findViewById(R.id.upgrade_button);
        mUpgradeCancelBt = (Button) findViewById(R.id.cancel_button);

        mFileInputType = (Spinner) findViewById(R.id.file_type);
        mDownloadTipTextView = (TextView) findViewById(R.id.upgrade_tip_textview);

        // Stops a tap outside the dialog-themed window from finishing the activity, so it stays
        // open while a file is chosen or sent.
        setFinishOnTouchOutside(false);

        mFilePickerBt.setOnClickListener(this);
        mUpgradeConfirmBt.setOnClickListener(this);
        mUpgradeCancelBt.setOnClickListener(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.device_upgrade_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFileInputType.setAdapter(adapter);

        // In auto mode the file and type already come from the intent, so only the confirm/cancel
        // row is shown.
        if (mStartMode == AUTO_START) {
            mFilePickerLayout.setVisibility(View.GONE);
            mUpgradeConfirmLayout.setVisibility(View.VISIBLE);
        }
        
    }

    /**
     * Counter read by increaseProgress. The bar gets it modulo 100, so it cycles 0..99; for
     * example mProgress 100 is sent as 0.
     */
    private int mProgress;

    /**
     * Posts a what=1 message 200 ms later. workHandler sets the bar and calls back here, so once
     * one message is queued the bar advances one step every 200 ms.
     */
    private void increaseProgress() {
        Message message = Message.obtain(workHandler);
        message.what = 1;
        message.arg1 = mProgress++ % 100;
        workHandler.sendMessageDelayed(message, 200);
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog; it is static, so every instance uses
     * 0.
     */
    private static int openfileDialogId = 0;
    /**
     * A Handler built without a Looper binds to the creating thread's looper. This field is set
     * while the activity is constructed on the main thread, so handleMessage may touch views.
     */
    private Handler workHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                progressBar.setProgress(msg.arg1);
                increaseProgress();
            }
        };
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.file_picker_button) {
            // Managed dialog: onCreateDialog runs only the first time this id is shown, and later
            // calls reuse the same Dialog.
            showDialog(openfileDialogId);
        }
        else if (v.getId() == R.id.upgrade_button) {
            // When the intent has no "fileType" extra, 254 is used, the same default getFileType
            // returns.
            updateFontFile(getIntent().getStringExtra("file"), getIntent().getIntExtra(
                    "fileType", 254));
        }
        else if (v.getId() == R.id.cancel_button) {
            finish();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == openfileDialogId) {
            // Icon resources for the file browser, keyed by path markers and by the "txt"
            // extension, handed to OpenFileDialog.
            Map<String, Integer> images = new HashMap<String, Integer>();
            // 下面设置文件浏览器的图标
            images.put("/", R.drawable.filedialog_root);
            images.put("..", R.drawable.filedialog_folder_up);
            images.put(".", R.drawable.filedialog_folder);
            images.put("txt", R.drawable.file_txt);
            images.put("", R.drawable.filedialog_root);
            dialog = OpenFileDialog.createDialog(id, this, "打开文件", new CallbackBundle() {
                @Override
                public void callback(Bundle bundle) {
                    // Runs after the user selects a file. The chosen path becomes the window title
                    // and is sent with the type code from the spinner's current selection.
                    String filepath = bundle.getString("path");
                    setTitle(filepath); // 把文件路径显示在标题上
                    updateFontFile(filepath, getFileType());
                }
            }, "", images);
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming BACK (returning true) blocks leaving while the tip view is visible. That view
        // becomes visible on the first in-progress write report.
        if (mDownloadTipTextView.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the spinner position to a type code: 1→250, 2→32, 3→33. Position 0 and any other value,
     * including no selection, give 254.
     */
    private int getFileType() {
        int fileType = 254;
        switch (mFileInputType.getSelectedItemPosition()) {
            case 1: {
                fileType = 250;
                break;
            }
            case 2: {
                fileType = 32;
                break;
            }
            case 3: {
                fileType = 33;
                break;
            }
            default:
        }
        return fileType;
    }

    /**
     * this function is to translate file to bytes and extract crc32 value
     * 
     * @param pathName path of the file to be translate
     * @return crc32 value of the file
     */
    public static int getFileCrc32(String pathName) {
        return (int) ZalvaZoAppUtils.getFileCrc32(pathName);
    }

    private void updateFontFile(String pathString, int fileType) {
        ZalvaZoSWatchBleEntity mZalvaZoSWatchBleEntity = ZalvaZoSWatchBleEntity.getInstance();

        // With no bound device, or with the core service stopped, nothing is sent and the views
        // stay unchanged; no message is shown.
        if (SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices()) {
            // Only the first entry of the bound-device list is used.
            Device boundDevice = (Device) SqliteHelper.getInstance(getApplicationContext()).getBoundDevice()
                    .get(0);
            if (CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun()) {
                // The CRC comes from ZalvaZoAppUtils.getFileCrc32 and is packed into 4 bytes by
                // StringUtils.intToBytes.
                mZalvaZoSWatchBleEntity.writeFileToDevice(boundDevice.getAddress(),
                        254,
                        1, fileType,
                        StringUtils.intToBytes((int) ZalvaZoAppUtils.getFileCrc32(pathString), 4),
                        pathString, new ZalvaZoBleOperationState() {
                            @Override
                            public boolean bleDeviceWriteStatus(String address,
                                    BleDeviceWriteStatus writeStatus, int progress) {
                                // The success, timeout and internal-error statuses close the
                                // activity and show a toast. The callback returns true only for
                                // the in-progress status.
                                if (writeStatus == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
                                    FontDialogActivity.this.finish();
                                    mDownloadTipTextView.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), R.string.file_write_succ, Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                else if (writeStatus == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT
                                        || writeStatus == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
                                    FontDialogActivity.this.finish();
                                    mDownloadTipTextView.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), R.string.file_write_fail, Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                else if (writeStatus == BleDeviceWriteStatus.BLE_WRITEING) {
                                    // The first in-progress report swaps both rows for the tip
                                    // view. The visibility check makes later reports only move the
                                    // bar, and the visible tip also arms the BACK block in
                                    // onKeyDown.
                                    if (mDownloadTipTextView.getVisibility() != View.VISIBLE) {
                                        mDownloadTipTextView.setVisibility(View.VISIBLE);
                                        mFilePickerLayout.setVisibility(View.GONE);
                                        mUpgradeConfirmLayout.setVisibility(View.GONE);
                                    }
                                    // The progress value from the callback is given to the bar
                                    // unchanged.
                                    progressBar.setProgress(progress);
                                    return true;
                                }
                                return false;
                            }

                            // Connect, read and RSSI events are ignored here and return false.
                            @Override
                            public boolean bleDeviceConnectStatus(String address,
                                    BleDeviceConnectStatus connectStatus) {
                                return false;
                            }

                            @Override
                            public boolean bleDeviceReadStatus(String address,
                                    BleDeviceReadStatus readStatus, int progress) {
                                return false;
                            }

                            @Override
                            public boolean bleDeviceRemoteRssiValueRead(String address, int rssi) {
                                return false;
                            }
                        });
            }
        }
    }
}
