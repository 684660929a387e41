/*
 * Holds the Type enum naming the three curves CubicInterpolator applies.
 */
package com.zalvazo.smartwatch.mobile.common;

public class EasingType {
	
	public enum Type {
		IN, OUT, INOUT
	}
}
