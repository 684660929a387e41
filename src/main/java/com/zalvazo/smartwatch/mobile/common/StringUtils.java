package com.zalvazo.smartwatch.mobile.common;

/**
 * String and number helpers used across the screens.
 */
public class StringUtils {

	/**
	 * True for null, "" and a string of blanks only (space, tab, CR, LF), so a field holding
	 * just spaces counts as not filled in.
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The len low-order bytes of value, low byte first, the same order as the watch protocol's
	 * ZalvaZoAppUtils.int2Bytes. For example intToBytes(0x01020304, 4) gives {04, 03, 02, 01}.
	 */
	public static byte[] intToBytes(int value, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len && i < 4; i++) {
			bytes[i] = (byte) ((value >> (8 * i)) & 0xff);
		}
		return bytes;
	}

	/**
	 * Parses a decimal int, ignoring surrounding blanks. null or a non-numeric string gives
	 * defValue.
	 */
	public static int toInt(String str, int defValue) {
		if (str == null)
			return defValue;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
