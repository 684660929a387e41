package cn.zalvazo.vigor.api.common;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.zalvazo.vigor.api.core.ZalvaZoBluetoothLeService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Byte helpers shared by packing and unpacking (low byte first), and the checks the API makes
 * before it starts.
 */
public class ZalvaZoAppUtils {
	private static final String TAG = "ZalvaZo_Api_Wrist_Android";

	/** Four bytes, low byte first; byteArrayToBasicType reads them back. */
	public static byte[] int2Bytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	/** The first len bytes, low byte first, as an int: the inverse of int2Bytes. */
	public static int byteArrayToBasicType(byte[] bytes, int len) {
		return ZalvaZoStringUtils.byteArrayToBasicType(bytes, 0, len);
	}

	public static String bytes2HexStr(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString().trim();
	}

	public static boolean checkPermisson(Context context) {
		boolean granted = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			Log.e(TAG, "BLUETOOTH and BLUETOOTH_ADMIN permissions are required");
		}
		return granted;
	}

	/** True when the manifest declares ZalvaZoBluetoothLeService. */
	public static boolean checkServiceComponent(Context context) {
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, ZalvaZoBluetoothLeService.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "ZalvaZoBluetoothLeService is not declared in the manifest");
			return false;
		}
	}

	public static long getFileCrc32(String fileName) {
		CRC32 crc = new CRC32();
		InputStream in = null;
		try {
			in = new FileInputStream(fileName);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				crc.update(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, "getFileCrc32: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return crc.getValue();
	}
}
