package cn.zalvazo.vigor.api.common;

/**
 * String and byte helpers of the API.
 */
public class ZalvaZoStringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** len bytes from offset, low byte first, as an int (unsigned for len below 4). */
	public static int byteArrayToBasicType(byte[] bytes, int offset, int len) {
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}
}
