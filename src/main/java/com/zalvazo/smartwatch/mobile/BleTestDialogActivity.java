/*
 * A test screen that moves files between the phone and the first bound watch over BLE, and shows
 * CRC32 values so the two sides can be compared. Picking a file in the open-file dialog starts
 * writeFileToDevice, and on success the file's local CRC32 appears on the picker button. The read
 * button clears the buffer and registers ServiceRecallHandler as the core service's reply
 * messenger, which appends each received data chunk to testReadBytes. It then starts
 * readFromDevice, and on success the CRC32 of the gathered bytes appears on the read button. Both
 * transfers drive the NumberProgressBar.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import com.zalvazo.smartwatch.mobile.common.CallbackBundle;
import com.zalvazo.smartwatch.mobile.common.OpenFileDialog;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.view.NumberProgressBar;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class BleTestDialogActivity extends Activity implements View.OnClickListener {

	private NumberProgressBar progressBar;
	private int mProgress;

	private Button mFilePickerBt;
	private Button mFileReadBt;
	/**
	 * Holds 300 * 1024 = 307200 bytes; data arriving after it is full is dropped by the clamp in
	 * ServiceRecallHandler.
	 */
	private byte testReadBytes[] = new byte[300 * 1024]; // buffer for data read from the device
	/**
	 * Count of valid bytes in testReadBytes; getCrc32 covers only this prefix, not the whole
	 * array.
	 */
	private int testReadLength = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_test_layout);
		setTitle(R.string.device_setting_other_upload);
		
		progressBar = (NumberProgressBar)findViewById(R.id.progress);
		mFilePickerBt = (Button)findViewById(R.id.file_picker_button);
		mFileReadBt = (Button)findViewById(R.id.file_read_button);
		setFinishOnTouchOutside(false);
		
		mFilePickerBt.setOnClickListener(this);
		mFileReadBt.setOnClickListener(this);
	}
	
	/**
	 * Posts a what=1 message to workHandler after 200 ms with arg1 in 0..99; mProgress is
	 * post-incremented, so a value of 150 sends 50 and leaves 151. workHandler calls this again,
	 * so one call starts a repeating cycle.
	 */
	private void increaseProgress() { 
	    Message msg = Message.obtain(workHandler); 
	    msg.what = 1; 
	    msg.arg1 = mProgress++ % 100; 
	    workHandler.sendMessageDelayed(msg, 200);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.file_picker_button) {
			showDialog(openfileDialogId);
		} else if(v.getId() == R.id.file_read_button) {
			// Zeroing the buffer and its length keeps bytes from an earlier read out of the next
			// CRC.
			for(int i = 0; i < testReadBytes.length; i ++)
				testReadBytes[i] = 0;
			testReadLength = 0;
			// Must run before readFile so the reply handler is in place when data starts arriving.
			updateDeviceStatus();
			readFile();
			return;
		}
	}
	
	/**
	 * Passed to showDialog; onCreateDialog builds the file dialog only for this id and returns
	 * null for any other.
	 */
	private static int openfileDialogId = 0; 
	@Override 
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null; 
		if(id == openfileDialogId) { 
			// Maps the root, parent-folder, folder and "txt" entries to the icons the file dialog
			// shows.
			Map<String, Integer> images = new HashMap<String, Integer>(); 
			// 下面几句设置各文件类型的图标
			images.put("/", R.drawable.filedialog_root); // 根目录图标 
			images.put("..", R.drawable.filedialog_folder_up); // 返回上一层的图标 
			images.put(".", R.drawable.filedialog_folder); // 文件夹图标 
			images.put("txt", R.drawable.file_txt); // 文本文件图标 
			images.put("", R.drawable.filedialog_root); 
			dialog = OpenFileDialog.createDialog(id, this, "打开文件", new CallbackBundle() { 
				@Override 
				public void callback(Bundle bundle) { 
					// The chosen file's path comes back under the "path" key, is shown as the
					// title and is sent straight to the watch.
					String filepath = bundle.getString("path"); 
					setTitle(filepath);
					updateFontFile(filepath);
				} 
			}, "", images); 
		} 
		return dialog; 
	}
	
    /**
     * Returns 0 when the name is empty, the file is missing or opening or reading fails, because
     * crcValue is only set after the whole file is read. The loop body is empty because reading
     * through CheckedInputStream is what updates the CRC32, 1 KiB at a time.
     */
    public static long getFileCrc32(String fileName) {
    	long crcValue = 0;
    	if(ZalvaZoStringUtils.isEmpty(fileName)) {
    		Log.w("ZalvaZo_Api_Wrist_Android", "getFileCrc32 : fileName is null");
    		return crcValue;
    	}
    	File file = new File(fileName);
        if(file == null || !file.exists()) {
            Log.w("ZalvaZo_Api_Wrist_Android", "getFileCrc32 file is not exist : " + fileName);
            return crcValue;
        }
        CRC32 crc32 = new CRC32();
        try {
            FileInputStream fis = new FileInputStream(file);
            CheckedInputStream cis = new CheckedInputStream(fis, crc32);
            byte[] buf = new byte[1024];
            while (cis.read(buf) != -1) {
            }
            crcValue = crc32.getValue();
            fis.close();
            cis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return crcValue;
    }
    
    /**
     * CRC32 of the bytes received so far; with testReadLength 0 this is the CRC of empty input, 0.
     */
    private long getCrc32() {
    	CRC32 crc32 = new CRC32();
    	crc32.update(testReadBytes, 0, testReadLength);
    	return crc32.getValue();
    }
    
    /**
     * The reply messenger is set before the null check, so data replies reach ServiceRecallHandler
     * even when the database returns no device list. A connect-state request is then sent for each
     * bound device.
     */
    private void updateDeviceStatus() {
        List<Device> boundDevices = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice();
        CoreServiceManager.getInstance(getApplicationContext()).setReplyMessenger(new Messenger(new ServiceRecallHandler()));
        if(boundDevices == null) return;
        for(Device device : boundDevices) {
            CoreServiceManager.getInstance(getApplicationContext()).sendMsgToService(SmartWatchCoreService.MSG_WL_CORE_SERVICE_GET_CONNECT_STATE, device.getAddress());
        }
    }
    
    
    
    private class ServiceRecallHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                    
                // Appends each data chunk from the core service to the read buffer; all other
                // messages are ignored.
                case SmartWatchCoreService.MSG_WL_DATAS_RECEVIE:
                    byte[] realData = (byte[]) msg.obj;
                    if(realData == null) break;
                    // Copies no more than the space left; with 307000 bytes stored and a 300-byte
                    // chunk, only 200 are copied and the rest is lost. Once the buffer is full,
                    // copyLength is 0.
                    int copyLength = Math.min(realData.length, testReadBytes.length - testReadLength);
                    for(int i = 0 ; i < copyLength ; i ++) {
                        testReadBytes[testReadLength + i] = realData[i];
                    }
                    testReadLength += copyLength;
                    break;
                default:
                    break;
            }
        }
    }
    
    //============================================================================
    // test for read file
    private void readFile() {
    	ZalvaZoSWatchBleEntity mEntity = ZalvaZoSWatchBleEntity.getInstance();
    	// Quietly does nothing when no device is bound or the core service is not running;
    	// otherwise it reads from the first bound device.
    	if(!SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices())
            return;
        List<Device> boundDevices = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice();
        final String deviceAddress = boundDevices.get(0).getAddress();
        if(!CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun())
            return;
        mEntity.readFromDevice(deviceAddress, 0xff, 0, new ZalvaZoBleOperationState() {
			
			@Override
			public boolean bleDeviceWriteStatus(String deviceAddress,
					BleDeviceWriteStatus status, int writeProcess) {
				return false;
			}
			
			@Override
			public boolean bleDeviceRemoteRssiValueRead(String deviceAddress,
					int rssi) {
				return false;
			}
			
			@Override
			public boolean bleDeviceReadStatus(String deviceAddress,
					BleDeviceReadStatus status, int readProcess) {
				// Success shows the CRC of the buffered bytes on the read button, and a reading
				// status moves the progress bar; every status returns true.
				if(status == BleDeviceReadStatus.BLE_READ_SUCC) {
					mFileReadBt.setText(getCrc32() + "");
				}else if(status == BleDeviceReadStatus.BLE_READ_INTERNAL_ERR ||
						status == BleDeviceReadStatus.BLE_READ_TIMEOUT) {
					// read errors are ignored
				}else if(status == BleDeviceReadStatus.BLE_READING) {
					progressBar.setProgress(readProcess);
				}
				return true;
			}
			
			@Override
			public boolean bleDeviceConnectStatus(String deviceAddress,
					BleDeviceConnectStatus status) {
				return false;
			}
		});
    }
    
    //============================================================================
    // test for write file
    private void updateFontFile(String fileName) {
    	
    	// Uses the same guards as readFile: with no bound device or no running core service, no
    	// write starts.
    	ZalvaZoSWatchBleEntity mEntity = ZalvaZoSWatchBleEntity.getInstance();
    	if(!SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices())
            return;
        List<Device> boundDevices = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice();
        String deviceAddress = boundDevices.get(0).getAddress();
        if(!CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun())
            return;
        // Final copies let the anonymous callback use the address and the file name.
        final String deviceAddress2 = deviceAddress;
        final String tFileName = fileName;
        mEntity.writeFileToDevice(deviceAddress2, 0xff, 0, 0, null,
        		fileName,
        		new ZalvaZoBleOperationState() {
            
            @Override
            public boolean bleDeviceWriteStatus(String deviceAddress, BleDeviceWriteStatus status, int writeProcess) {
                if(status == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
                		// Shows the local file's CRC32 on the picker button, to compare against a
                		// later read-back from the watch.
                		mFilePickerBt.setText(getFileCrc32(tFileName) + "");
                		Toast.makeText(getApplicationContext(), R.string.file_write_succ, Toast.LENGTH_SHORT).show();
                } else {
                    if(status == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT || 
                            status == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
                            // A timeout or internal error closes the screen; the toast uses the
                            // application context, so it still shows after finish.
                            finish();
                            Toast.makeText(getApplicationContext(), R.string.file_write_fail, Toast.LENGTH_SHORT).show();
                    } else if(status == BleDeviceWriteStatus.BLE_WRITEING) {
                            progressBar.setProgress(writeProcess);
                            // Only in-progress updates return true; success, failure and other
                            // statuses return false.
                            return true;
                    }
                }
                return false;
            }
            
            @Override
            public boolean bleDeviceConnectStatus(String deviceAddress, BleDeviceConnectStatus status) {
                return false;
            }

			@Override
			public boolean bleDeviceRemoteRssiValueRead(String deviceAddress,
					int rssi) {
				return false;
			}

			@Override
			public boolean bleDeviceReadStatus(String deviceAddress,
					BleDeviceReadStatus status, int readProcess) {
				return false;
			}
        });
    }
    
    
    //============================================================================
    //Handler 定时器
    private Handler workHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each what=1 message sets the bar and queues the next one, so the cycle keeps going
            // every 200 ms once started.
            if(msg.what == 1) {
                progressBar.setProgress(msg.arg1);
                increaseProgress();
            }
        }
    };
}
