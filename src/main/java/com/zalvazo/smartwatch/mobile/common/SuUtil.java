package com.zalvazo.smartwatch.mobile.common;

import android.util.Log;
import android.view.KeyEvent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Commands that need root. Each runs through "su" on a background thread, so the caller never
 * waits for a root prompt. On a phone without su the command is only logged as failed.
 */
public class SuUtil {

	private static final String TAG = "SuUtil";

	/**
	 * Puts the phone on standby (screen off) by pressing the power key as root, when the watch
	 * asks for it. packageName names the requesting app in the log.
	 */
	public static void standby(final String packageName) {
		final String command = "input keyevent " + KeyEvent.KEYCODE_POWER;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int exitValue = execAsRoot(command);
				Log.i(TAG, "standby requested by " + packageName + ", exit value " + exitValue);
			}
		}, "SuUtil-standby").start();
	}

	/** Runs command in a root shell and returns its exit value, or -1 when su cannot run. */
	private static int execAsRoot(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor();
		} catch (IOException e) {
			Log.w(TAG, "su not available: " + e.getMessage());
		} catch (InterruptedException e) {
			Log.w(TAG, "interrupted while waiting for su");
			Thread.currentThread().interrupt();
		} catch (SecurityException e) {
			Log.w(TAG, "su not allowed: " + e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// the shell has gone already
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return -1;
	}
}
