/*
 * Checks a server for a newer app version, then downloads and installs its APK. A single instance
 * from getInstance reads the installed versionCode and versionName. A delayed boot check or a
 * manual check runs on a looper thread and asks AppServerManager for upgrade data, which is copied
 * into mServerUpgradeDatas. If the server's version code is higher, a global dialog opens.
 * UpgradeFileTask saves the APK into a cache folder, shows progress in a custom notification, and
 * starts the installer only when the byte count read equals the announced length.
 */
package com.zalvazo.smartwatch.mobile.upgrade;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.GlobalDialog;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.data.mode.UpgradeData;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.dialog.LoadingFragmentDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AppUpgrade {
	private static final boolean DEBUG = false;
	/**
	 * Values for mStatusFlag. It is RUNNING only while UpgradeFileTask is inside doInBackground.
	 */
	public final static int STATUS_IDLE = 1;
	public final static int STATUS_RUNNING = 2;
	/**
	 * Message code handled by MainHandler. It shares the value 2 with STATUS_RUNNING, but the two
	 * are used in unrelated places.
	 */
	private static final int UPDATE_PROGRESS = 2;
	private int mStatusFlag;
	private NotificationManager mNotificationManager;
	private Notification mNotificationBuilder;
	/**
	 * A layout resource id reused as the notification id, so every progress and finish update
	 * replaces the same notification.
	 */
	private int NOTIFICATION_ID;
	private Context mContext = null;
	private String mLocalVerName = null;
	private int mLocalVerCode;
	/**
	 * Never reassigned. Server results are copied field by field into this one object, so callers
	 * of the getters always see the latest check.
	 */
	private UpgradeData mServerUpgradeDatas = new UpgradeData();
	private int mDownloadSize; // 已下载的文件大小

	private int mTotalSize; // 目标文件总大小
	private int mVersionCheckType = 0; // 0 : 启动时检查 , 1 : 手动点击升级
	private UpgradeFileTask mUpgradeFileTask = null;


	private static AppUpgrade mInstance = null;
	private final static String SDCARD_PATH = "Upgrade";

	Timer mUpgradeTimer = null;

	LoadingFragmentDialog mLoadingFragmentDialog = null;

	private static final String mTempUpgradeUrl = "http://203.0.113.234:81/MoreScreen/UpgradeServlet?action=doCheckUpgrade&SystemInfo=1";

	/**
	 * Private, so the only way to get an instance is getInstance. Local package info is read once
	 * here and not refreshed later.
	 */
	private AppUpgrade(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NOTIFICATION_ID = R.layout.notification_layout;
		mNotificationBuilder = new Notification();
		getLocalPackageInfo();
		setStatus(STATUS_IDLE);
	}

	/**
	 * The context passed on the first call is stored. Later calls replace it only with a
	 * MainActivity, which showDialog needs because it casts mContext to MainActivity.
	 */
	public static AppUpgrade getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppUpgrade(context);
		} else if (context instanceof MainActivity) {
			// a re-created main screen replaces the destroyed one that showDialog would use
			mInstance.mContext = context;
		}
		return mInstance;
	}

	/**
	 * 检测网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports connected. A missing active
		// network gives false.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前本地版本信息
	 */
	private void getLocalPackageInfo() {
		// If the package lookup fails, mLocalVerCode stays 0 and mLocalVerName stays null, so any
		// server code above 0 counts as newer.
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			mLocalVerCode = packageInfo.versionCode;
			mLocalVerName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取服务器版本信息
	 */
	private void getServerPackageInfo() {
		AppApplication appApp = (AppApplication) mContext
				.getApplicationContext();
		AppServerManager dataMgr = AppServerManager.getInstance(appApp);
		// The loading dialog appears only for a manual check (type 1), which requires mContext to
		// be a MainActivity.
		if (mVersionCheckType == 1) {
			showDialog(R.string.upgrade_loading);
		}
		dataMgr.getUpgradeInfo(new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object obj) {
				if (mVersionCheckType == 1) {
					dismissDialog();
				}
				// A null result is ignored silently, so no comparison runs and no message is
				// shown.
				if (obj != null) {
					UpgradeData upgradeD = (UpgradeData) obj;
					mServerUpgradeDatas.setVersionCode(upgradeD
							.getVersionCode());
					mServerUpgradeDatas.setVersion(upgradeD.getVersion());
					mServerUpgradeDatas
							.setUpDescribe(upgradeD.getUpDescribe());
					mServerUpgradeDatas.setDownPath(upgradeD.getDownPath());
					versionCompare();//比较版本
				}
			}

			@Override
			public void PostDataError(Object obj) {
				if (mVersionCheckType == 1) {
					dismissDialog();
				}
			}
		}, 5, null);
	}

	private void setStatus(int status) {
		mStatusFlag = status;
	}

	public int getStatus() {
		return mStatusFlag;
	}

	public String getVersionName() {
		return mLocalVerName;
	}

	public int getVersionCode() {
		return mLocalVerCode;
	}

	public String getServerVersionName() {
		return mServerUpgradeDatas.getVersion();
	}

	public int getServerVersionCode() {
		return mServerUpgradeDatas.getVersionCode();
	}

	public String getServerVersionDes() {
		return mServerUpgradeDatas.getUpDescribe();
	}

	public String getServerVersionUrl() {
		return mServerUpgradeDatas.getDownPath();
	}


	/**
	 * Looper.prepare gives this worker thread a message queue, so Toasts, dialogs or handlers
	 * created from it can run. Looper.loop then keeps the thread processing messages until its
	 * looper is quit.
	 */
	private void onBootVersionCheck() {
		new Thread() {
			public void run() {
				Looper.prepare();
				mVersionCheckType = 0;
				getServerPackageInfo();
				Looper.loop();
			}
		}.start();
	}

	public void versionCheckOnBoot() {
		// 启动时延时15秒检查
		if (AppUtils.isNetworkConnected(mContext)) {
			// The timer is kept in mUpgradeTimer so a manual versionCheck can cancel the pending
			// boot check. Its own task cancels it once it has fired.
			final Timer timer = new Timer();
			mUpgradeTimer = timer;
			mUpgradeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					getInstance(mContext).onBootVersionCheck();
				}
			}, 15000);
		}
	}

	public void versionCheck() {
		// Cancelling the pending boot timer first prevents a second, automatic check from
		// following the manual one.
		if (mUpgradeTimer != null) {
			mUpgradeTimer.cancel();
			mUpgradeTimer = null;
		}
		new Thread() {
			public void run() {
				Looper.prepare();
				mVersionCheckType = 1;
				getServerPackageInfo();
				Looper.loop();
			}
		}.start();
	}

	private void versionCompare() {
		if (mServerUpgradeDatas != null) {
			// Equal codes count as up to date. For example, local 12 against server 12 only toasts
			// on a manual check, while local 12 against server 13 opens the global dialog.
			if (mLocalVerCode >= mServerUpgradeDatas.getVersionCode()) {
				if (mVersionCheckType == 1) {
					Toast.makeText(mContext, R.string.upgrade_newest,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				GlobalDialog.createGlobalDialog(1, mContext);
			}
		}
	}

	/**
	 * 下载文件
	 */
	public void downloadFile() {
		new Thread() {
			public void run() {
				StartdownloadFile();
			}
		}.start();
	}
	/**
	 * Each call builds a fresh task, because an AsyncTask instance can execute only once. The new
	 * task replaces the one cancelUpgrade would stop.
	 */
	public void StartdownloadFile(){
		String downloadUrl = mServerUpgradeDatas.getDownPath();
		mUpgradeFileTask = new UpgradeFileTask();
		mUpgradeFileTask.execute(downloadUrl);

	}

	/**
	 * 创建通知栏的进度通知
	 * 
	 * @param upgradeSize
	 */
	private void upgradeNotification(int upgradeSize) {
		// percent表示下载百分比
		// 这里显示已下载大小/文件总大小，如7.8MB/7.8MB的样式
		int percent = (int) ((long) upgradeSize * 100 / mTotalSize);
		StringBuilder bandWidth = new StringBuilder();
		if (upgradeSize < 1024 * 1024) {
			bandWidth.append(String.format("%.1f", (double) upgradeSize / 1024)
					+ "KB/");
		} else {
			bandWidth.append(String.format("%.1f",
					(double) upgradeSize / 1024 / 1024) + "MB/");
		}
		if (mTotalSize < 1024 * 1024) {
			bandWidth.append(String.format("%.1f", (double) mTotalSize / 1024)
					+ "KB");
		} else {
			bandWidth.append(String.format("%.1f",
					(double) mTotalSize / 1024 / 1024) + "MB");
		}
		// contentView exists only after UpgradeFileTask.onPreExecute has built it, so this must
		// not run before a download starts.
		mNotificationBuilder.contentView.setTextViewText(
				R.id.notificationPercent, percent + "%");
		mNotificationBuilder.contentView.setProgressBar(
				R.id.notificationProgress, 100, percent, false);
		mNotificationBuilder.contentView.setTextViewText(
				R.id.notificationBandwidth, bandWidth.toString());
		mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder);
	}

	/**
	 * 取消升级
	 */
	public void cancelUpgrade() {
		// The notification is cleared before cancel(true). The task may still be mid-chunk and
		// only stops at its next isCancelled check.
		clearNotification();
		if (mUpgradeFileTask != null)
			mUpgradeFileTask.cancel(true);
	}

	private void clearNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 根据url下载文件，以String字符串返回结果
	 * 
	 * @param url
	 * @return
	 */
	private String getStrFromUrl(String url) {
		// A null url returns null. Lines are joined without separators, and after an exception
		// whatever was read so far is returned, possibly an empty string.
		String result = null;
		if (url != null) {
			HttpURLConnection urlConn = null;
			StringBuffer sb = new StringBuffer();
			BufferedReader buffer = null;
			try {
				urlConn = (HttpURLConnection) new URL(url).openConnection();
				urlConn.setConnectTimeout(3000);
				buffer = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
				String tempStr = "";
				while ((tempStr = buffer.readLine()) != null) {
					sb.append(tempStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					buffer.close();
					if (urlConn != null) {
						urlConn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * 获取下载路径文件夹
	 * 
	 * @return
	 */
	private File getDownloadPath() {
		String cachePath;
		// Uses the external cache subfolder "Upgrade" when external storage is mounted, otherwise
		// "<internal cache>/Upgrade".
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cachePath = AppUtils.getExternalCacheDir(mContext, SDCARD_PATH)
					.getPath();
		} else {
			cachePath = mContext.getCacheDir().getPath() + File.separator
					+ SDCARD_PATH;
		}
		return new File(cachePath);
	}

	/**
	 * 安装新版本
	 */
	private void installUpdateApk(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	@Override
	public String toString() {
		return "AppUpgrade [" + "LocalVerCode = " + mLocalVerCode
				+ "  , LocalVerName = " + mLocalVerName
				+ "  , ServerVerCode = "
				+ mServerUpgradeDatas.getVersionCode()
				+ "  , ServerVerName = " + mServerUpgradeDatas.getVersion();
	}

	private class MainHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				UpgradeConfirmDialog();
				break;
			default:
				break;
			}
		}
		
	}
	private void UpgradeConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mServerUpgradeDatas.getUpDescribe());
		builder.setTitle(R.string.upgrade_tip);
		// The negative slot carries the OK label and starts the download, while the positive slot
		// carries the cancel label and only dismisses.
		builder.setNegativeButton(R.string.app_exit_confirm_ok,new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StartdownloadFile();
			}
		});
		builder.setPositiveButton(R.string.app_exit_confirm_cancel, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		builder.create().show();
	}
	// file download & upgrade
	private class UpgradeFileTask extends AsyncTask<String, Integer, String> {
		/**
		 * Running percentage threshold for progress updates. It grows by a random 0 to 4 on each
		 * publish.
		 */
		int updateRate = 0;

		protected void onPreExecute() {
			// Resetting both counters matters because onPostExecute judges success by comparing
			// them.
			mDownloadSize = 0;
			mTotalSize = 0;
			mNotificationBuilder.when = System.currentTimeMillis();
			mNotificationBuilder.icon = android.R.drawable.stat_sys_download;
			mNotificationBuilder.tickerText = mContext.getResources().getText(
					R.string.upgrading);
			mNotificationBuilder.contentView = new RemoteViews(
					mContext.getPackageName(), R.layout.notification_layout);
			mNotificationBuilder.contentView.setTextViewText(
					R.id.notificationTitle, mContext
							.getResources().getText(R.string.app_name));
			// The ongoing flag keeps the progress notification from being swiped away. It is
			// cleared again in onPostExecute.
			mNotificationBuilder.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationBuilder.contentIntent = PendingIntent
					.getBroadcast(mContext, 0, new Intent(), 0);
			mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder);
		};

		@Override
		protected String doInBackground(String... params) {
			setStatus(STATUS_RUNNING);
			File dirFile = getDownloadPath();
			// mkdir creates only the last folder level. An existing folder is emptied so only the
			// new APK is left in it.
			if (!dirFile.exists()) {
				dirFile.mkdir();
			} else {
				File[] pFileList = dirFile.listFiles();
				for (int i = 0; i < pFileList.length; i++) {
					pFileList[i].delete();
				}
			}
			// The file is named after the server's version name plus ".apk".
			File saveFile = new File(dirFile.getPath() + File.separator
					+ mServerUpgradeDatas.getVersion() + ".apk");
			HttpURLConnection urlConn = null;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(params[0]);
				urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setConnectTimeout(10000);
				urlConn.setReadTimeout(30000);
				mTotalSize = urlConn.getContentLength();
				// An unknown length (-1) stops the download. onPostExecute then finds 0 != -1 and
				// reports failure.
				if (mTotalSize == -1) {
					return null;
				}
				in = urlConn.getInputStream();
				out = new FileOutputStream(saveFile, false);
				int len = 0;
				byte[] buffer = new byte[4 * 1024];
				int updateIncrease = 0;
				Random random = new Random();
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					mDownloadSize += len;
					// The first chunk always publishes. After that, a publish needs percent minus
					// the last increment to exceed updateRate. For example, if the increment is 3
					// then updateRate is 3, and the next publish comes at 7% since 7 - 3 > 3.
					if (updateRate == 0
							|| (long) mDownloadSize * 100 / mTotalSize
									- updateIncrease > updateRate) {
						updateIncrease = random.nextInt(5);
						updateRate += updateIncrease;
						this.publishProgress(mDownloadSize);
					}
					// Checked after each 4 KB chunk, so a cancel stops the loop within one read. A
					// cancelled task gets onCancelled instead of onPostExecute.
					if (isCancelled()) {
						return null;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
			return saveFile.getPath();
		}

		@Override
		protected void onPostExecute(String filePath) {
			setStatus(STATUS_IDLE);
			mNotificationManager.cancel(NOTIFICATION_ID);
			// Success means the bytes written equal the Content-Length. For example, 7,864,320 of
			// 7,864,320 installs, while a stream cut off at 5,000,000 shows the failure toast.
			if (mDownloadSize == mTotalSize) {
				mNotificationBuilder.tickerText = mContext.getResources()
						.getText(R.string.upgrade_end);
			}
			else {
				mNotificationBuilder.tickerText = mContext.getResources()
						.getText(R.string.upgrade_download_fail);
			}
			mNotificationBuilder.icon = android.R.drawable.stat_sys_download_done;
			mNotificationBuilder.flags &= ~Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder);
			mNotificationManager.cancel(NOTIFICATION_ID);
			if (mDownloadSize == mTotalSize) {
				installUpdateApk(filePath);
			} else {
				Toast.makeText(mContext,
						R.string.upgrade_download_fail,
						Toast.LENGTH_SHORT).show();
			}
		};

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the thread that owns the task's callbacks and redraws the notification with
			// the byte count sent by publishProgress.
			upgradeNotification(values[0]);
		}

		@Override
		protected void onCancelled() {
			// Resets the status so getStatus reports idle after a cancel, and removes the progress
			// notification.
			setStatus(STATUS_IDLE);
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private void showDialog(int resId) {
		// The dialog instance is created once and reused, so the message id from the first call
		// stays for later calls.
		if (mLoadingFragmentDialog == null) {
			mLoadingFragmentDialog = LoadingFragmentDialog.newInstance(resId);
		}
		mLoadingFragmentDialog.show(((MainActivity) mContext)
				.getSupportFragmentManager(), "dialog");
	}

	private void dismissDialog() {
		// Does nothing if showDialog never ran.
		if (mLoadingFragmentDialog != null) {
			mLoadingFragmentDialog.dismiss();
		}
	}

}
