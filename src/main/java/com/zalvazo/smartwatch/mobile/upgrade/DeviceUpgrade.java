/*
 * Keeps one shared instance that fetches firmware and bootloader upgrade info from the server into
 * the local device table, then checks a version string reported for a device against the stored
 * version code. When the stored code is higher, it looks for a cached .hex file and downloads it
 * first with a background task if it is missing. Once the file exists, it opens FontDialogActivity
 * with a title, a file type code and the file path, but only when the first bound device is
 * connected over BLE and the link is free. Firmware uses type 6 and bootloader uses type 7
 * throughout, and each kind has its own download task field.
 */
package com.zalvazo.smartwatch.mobile.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.FontDialogActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.data.mode.UpgradeData;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class DeviceUpgrade {
	/**
	 * Called on the main thread by UpgradeFileTask, only after a download whose byte count matched
	 * the server's Content-Length.
	 */
	interface OnTaskCompleteListener {
		void taskComplete();

	}

	/**
	 * Created on the first getInstance call; the context passed to later calls is ignored.
	 */
	private static DeviceUpgrade mInstance;
	private Context mContext;
	private UpgradeFileTask mFirmwareDownLoadTask;
	private UpgradeFileTask mBootloaderDownLoadTask;

	private final static boolean DEBUG = true;
	private final static String SDCARD_PATH = "Upgrade";

	private DeviceUpgrade(Context context) {
		// Holds the application context so the long-lived singleton does not keep an activity
		// alive.
		mContext = context.getApplicationContext();
	}

	public static DeviceUpgrade getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DeviceUpgrade(context);
		}
		return mInstance;
	}

	/**
	 * 更新信息
	 * 
	 */
	public void uploadConfigDatas(String deviceType,String deviceAddress) {
		// Both server requests start at once and answer independently; each one updates its own
		// version columns of the device row found by address.
		getFirmwareDatas(deviceType,deviceAddress);
		getBootloaderDatas(deviceType,deviceAddress);
	}

	/**
	 * Expects three underscore-separated parts, with the device name first and a numeric code
	 * second; for example "W1_12_x" with a stored firmware code of 15 gives 15 > 12, so a download
	 * starts. A non-numeric code is caught and nothing happens.
	 */
	public void firmwareCheck(String address, String version) {
		if (version != null) {
			String[] versionInfo = version.split("_");
			if (versionInfo != null && versionInfo.length == 3) {
				Device device = SqliteHelper.getInstance(mContext).getDeviceByAddress(address);
				if (device != null) {
					if (device.getName().equals(versionInfo[0])) {
						try {
							if (device.getFirmwareVersionCode() > Integer.parseInt(versionInfo[1])) {
								if (DEBUG)
									Log.i("Test", "check new firmware version");
								downloadFirmwareFile(device);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same as firmwareCheck, but the version string has exactly two parts; for example "W1_3"
	 * against a stored bootloader code of 5 starts a download.
	 */
	public void bootloaderCheck(String address, String version) {
		if (version != null) {
			String[] versionInfo = version.split("_");
			if (versionInfo != null && versionInfo.length == 2) {
				Device device = SqliteHelper.getInstance(mContext).getDeviceByAddress(address);
				if (device != null) {
					if (device.getName().equals(versionInfo[0])) {
						try {
							if (device.getBootloaderVersionCode() > Integer.parseInt(versionInfo[1])) {
								if (DEBUG)
									Log.i("Test", "check new bootloadler version");
								downloadBootloderFile(device);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * The file goes to <cache>/Upgrade/firmware/<version>.hex. An existing file is handed on at
	 * once. A request that arrives while a download is still pending or running is logged and
	 * dropped, not queued.
	 */
	private void downloadFirmwareFile(Device device) {
		final File file = getFileSubPath("firmware", device.getFirmwareVersion() + ".hex");
		if (!file.exists()) {
			if (DEBUG)
				Log.i("Test", "File not exists,begin download ");
			// A new task is built each time because an AsyncTask instance can execute only once.
			if ((mFirmwareDownLoadTask == null) || (mFirmwareDownLoadTask.getStatus() == AsyncTask.Status.FINISHED)) {
				mFirmwareDownLoadTask = new UpgradeFileTask();
				mFirmwareDownLoadTask.setOnTaskCompleteListener(new OnTaskCompleteListener() {
					@Override
					public void taskComplete() {
						if (DEBUG)
							Log.i("Test", "the download task finished");
						downloadFileToDevice(6, file.getAbsolutePath());
					}
				});
				// The URL is params[0] and the destination path is params[1], as doInBackground
				// reads them.
				mFirmwareDownLoadTask.execute(device.getFirmwareUrl(), file.getAbsolutePath());
			} else {
				if (DEBUG)
					Log.i("Test", "the download task is funning");
			}
		} else {
			if (DEBUG)
				Log.i("Test", "File exists: " + file.getAbsolutePath());
			downloadFileToDevice(6, file.getAbsolutePath());
		}
	}

	private void downloadBootloderFile(Device device) {
		// Uses the "bootloder" subfolder and type 7; otherwise it mirrors the firmware flow.
		final File file = getFileSubPath("bootloder", device.getBootloaderVersion() + ".hex");
		if (!file.exists()) {
			if (DEBUG)
				Log.i("Test", "Bootloder File not exists,begin download ");
			if ((mBootloaderDownLoadTask == null) || (mBootloaderDownLoadTask.getStatus() == AsyncTask.Status.FINISHED)) {
				mBootloaderDownLoadTask = new UpgradeFileTask();
				mBootloaderDownLoadTask.setOnTaskCompleteListener(new OnTaskCompleteListener() {
					@Override
					public void taskComplete() {
						if (DEBUG)
							Log.i("Test", "the Bootloder download task finished");
						downloadFileToDevice(7,  file.getAbsolutePath());
					}
				});
				mBootloaderDownLoadTask.execute(device.getBootloaderUrl(), file.getAbsolutePath());
			} else {
				if (DEBUG)
					Log.i("Test", "the Bootloder download task is funning");
			}
		} else {
			if (DEBUG)
				Log.i("Test", "Bootloder File exists: " + file.getAbsolutePath());
			downloadFileToDevice(7, file.getAbsolutePath());
		}
	}

	/**
	 * Writes to "<path>.tmp" and renames it to the final path only when the byte count matches.
	 * The final file therefore exists only after a full download, which is what the existence
	 * check in the download methods relies on.
	 */
	private class UpgradeFileTask extends AsyncTask<String, Integer, String> {
		private OnTaskCompleteListener mOnTaskCompleteListener;
		/**
		 * Progress threshold in percent; it grows by a random 0–4 with each report.
		 */
		int updateRate = 0;
		int mTotalSize = 0;
		int mDownloadSize = 0;

		public void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
			mOnTaskCompleteListener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			File saveFile = new File(params[1]);
			File tempFile = new File(params[1] + ".tmp");
			boolean complete = false;
			InputStream in = null;
			FileOutputStream out = null;
			HttpURLConnection urlConn = null;
			try {
				URL url = new URL(params[0]);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setConnectTimeout(10 * 1000);
				urlConn.setReadTimeout(30 * 1000);
				mTotalSize = urlConn.getContentLength();
				// If the length is unknown, the method returns null; the finally block still
				// deletes the temp file and disconnects, and onPostExecute logs a failure.
				if (mTotalSize == -1) {
					return null;
				}
				in = urlConn.getInputStream();
				// Passing false overwrites any temp file left by an earlier attempt.
				out = new FileOutputStream(tempFile, false);
				byte buffer[] = new byte[1024 * 4];
				int readsize = 0;
				int rate = 0;
				Random random = new Random();
				while ((readsize = in.read(buffer)) > 0) {
					out.write(buffer, 0, readsize);
					mDownloadSize += readsize;
					// The first chunk is always reported. After that, for example with 100000
					// bytes, a first step of 3 sets updateRate to 3, so the next report comes once
					// the percent done minus 3 is more than 3, that is at 7%. The long cast keeps
					// bytes*100 from overflowing int.
					if ((updateRate == 0) || ((((long) mDownloadSize * 100 / mTotalSize) - rate) > updateRate)) {
						rate = random.nextInt(5);
						updateRate += rate;
						publishProgress(mDownloadSize);
					}
					// Cancellation is checked after each chunk; returning null leaves complete
					// false, so the temp file is deleted.
					if (isCancelled()) {
						return null;
					}
				}
				// The stream is closed before the rename so every byte is on disk; setting it to
				// null stops the finally block from closing it again.
				out.close();
				out = null;
				if (mDownloadSize == mTotalSize) {
					// File.renameTo is platform-dependent when the target exists, so any old file
					// is removed first.
					if (saveFile.exists()) {
						saveFile.delete();
					}
					complete = tempFile.renameTo(saveFile);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Covers every failure path, including exceptions, an unknown length, cancellation
				// and a size mismatch.
				if (!complete) {
					tempFile.delete();
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
			return complete ? saveFile.getPath() : null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts.
			mDownloadSize = 0;
			mTotalSize = 0;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success needs both the renamed path and matching sizes; only then does the listener
			// hand the file on.
			if (result != null && mDownloadSize == mTotalSize) {
				if (DEBUG)
					Log.i("Test", mContext.getResources().getString(R.string.upgrade_end));
				if (mOnTaskCompleteListener != null) {
					mOnTaskCompleteListener.taskComplete();
				}
			} else {
				if (DEBUG)
					Log.i("Test", mContext.getResources().getString(R.string.upgrade_download_fail));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (DEBUG)
				Log.i("Test", "download: " + (int) ((long) values[0] * 100 / mTotalSize) + "%");
		}

		/**
		 * A cancelled download neither logs nor calls the listener.
		 */
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Requests type-6 upgrade info for deviceType and stores its version, download path and
	 * version code on the device row with this address. A null reply is only logged, and errors
	 * are ignored.
	 */
	private void getFirmwareDatas(final String deviceType,final String deviceAddress) {
		AppApplication appApplication = (AppApplication) mContext.getApplicationContext();
		AppServerManager dataMgr = AppServerManager.getInstance(appApplication);
		dataMgr.getUpgradeInfo(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				if (datas == null) {
					Log.i("Test", "upgrade error");
				} else {
					UpgradeData upgradeDatas = (UpgradeData) datas;
					SqliteHelper.getInstance(mContext).updateDeviceFirmwareVersion(deviceAddress, upgradeDatas.getVersion(), upgradeDatas.getDownPath(),upgradeDatas.getVersionCode());
				}
			}

			@Override
			public void PostDataError(Object result) {
			}
		}, 6, deviceType);
	}
	
	/**
	 * Same as getFirmwareDatas, but for type 7, updating the bootloader columns.
	 */
	private void getBootloaderDatas(final String deviceType,final String deviceAddress) {
		AppApplication appApplication = (AppApplication) mContext.getApplicationContext();
		AppServerManager dataMgr = AppServerManager.getInstance(appApplication);
		dataMgr.getUpgradeInfo(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				if (datas == null) {
					Log.i("Test", "upgrade error");
				} else {
					UpgradeData upgradeDatas = (UpgradeData) datas;
					SqliteHelper.getInstance(mContext).updateDeviceBootloaderVersion(deviceAddress, upgradeDatas.getVersion(), upgradeDatas.getDownPath(),upgradeDatas.getVersionCode());
				}
			}

			@Override
			public void PostDataError(Object result) {
			}
		}, 7, deviceType);
	}
	
	/**
	 * 将升级文件放到各升级过程中转发处理
	 */
	private void downloadFileToDevice(int fileType, final String fileName) {
		// Does nothing when there is no bound device, the core service is not running, or the
		// first bound device is not connected.
		if(SqliteHelper.getInstance(mContext).hasBoundDevices())
		{
			Device nowRunDevice = (Device) SqliteHelper.getInstance(mContext).getBoundDevice().get(0);
			if(CoreServiceManager.getInstance(mContext).isCoreServiceRun()){
				ZalvaZoSWatchBleEntity bleEntity = ZalvaZoSWatchBleEntity.getInstance();
				if(bleEntity!=null && bleEntity.isConnect(nowRunDevice.getAddress())){
					// Stops when the BLE entity status is nonzero, unless AppUpgrade's status is
					// 1.
					if(bleEntity.getStatus() != 0 && AppUpgrade.getInstance(mContext).getStatus() != 1){
						if (DEBUG) {
							Log.i("Test", "downloadFileToDevice , ble operation is busy");
						}
						return;
					}
					
					Intent i = new Intent(mContext, FontDialogActivity.class);
					// Starting an activity from an application context requires
					// FLAG_ACTIVITY_NEW_TASK.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("StartMode", 2);
					String title = getDescriptionByFileType(fileType);
					i.putExtra("title", title);
					// Converts the internal type into the code the dialog expects (6 → 254, 7 →
					// 250).
					i.putExtra("fileType",getFiltType(fileType));
					i.putExtra("file", fileName);
					mContext.startActivity(i);
				}
			}
		}

	}
	
	/**
	 * Unknown types fall back to the generic "other upload" string.
	 */
	private String getDescriptionByFileType(int fileType) {
		String desStr = mContext.getString(R.string.device_setting_other_upload);
		switch (fileType) {
		case 6:
			desStr = mContext.getString(R.string.device_setting_firmware_upload);
			break;
		case 7:
			desStr = mContext.getString(R.string.device_setting_bootloader_upload);
			break;
		default:
			break;
		}
		return desStr;
	} 
	
	/**
	 * Any type other than 7, including 6, maps to 254.
	 */
	private int getFiltType(int fileType) {
		int ret = 254;
		switch (fileType) {
		case 7:
			ret = 250;
			break;
		case 6:
			ret = 254;
			break;
		default:
			break;
		}
		return ret;
	} 
	/**
	 * Uses the external cache under Upgrade/<sub> when external storage is mounted, otherwise
	 * <cacheDir>/Upgrade/<sub>.
	 */
	private File getDownloadPath(String filePath) {
		String path = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = AppUtils.getExternalCacheDir(mContext, SDCARD_PATH + File.separator + filePath).getPath();
		} else {
			path = mContext.getCacheDir().getPath() + File.separator + SDCARD_PATH + File.separator + filePath;
		}
		return new File(path);
	}

	private File getFileSubPath(String parentPath, String fileName) {
		File dirFile = getDownloadPath(parentPath);
		// Missing folders are created so the download can open its temp file in this directory.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return new File(dirFile.getPath() + File.separator + fileName);
	}
}
