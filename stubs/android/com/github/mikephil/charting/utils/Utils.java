// Stand-in for MPAndroidChart 1.x's Utils (1.x is not served by any registry): number formatting.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public final class Utils {

	private Utils() {
	}

	/** The number with digitCount decimals, grouped by thousands when separateThousands is set. */
	public static String formatNumber(float number, int digitCount, boolean separateThousands) {
		StringBuilder pattern = new StringBuilder(separateThousands ? "#,##0" : "0");
		if (digitCount > 0) {
			pattern.append('.');
			for (int i = 0; i < digitCount; i++) {
				pattern.append('0');
			}
		}
		return new DecimalFormat(pattern.toString()).format(number);
	}
}
