/*
 * Android interpolator giving cubic easing, picked by the EasingType.Type passed in: ease-in t³,
 * ease-out (t−1)³+1, or both halves joined.
 */
package com.zalvazo.smartwatch.mobile.common;

import android.view.animation.Interpolator;

public class CubicInterpolator implements Interpolator {

	private EasingType.Type type;
	
	public CubicInterpolator(EasingType.Type type)
	{
		this.type = type;
	}
	
	@Override
	public float getInterpolation(float input) {
		if (type == EasingType.Type.IN)
			return in(input);
		else if (type == EasingType.Type.OUT)
			return out(input);
		else if (type == EasingType.Type.INOUT)
			return inout(input);
		else
			return 0f;
	}

	private float in(float t)
	{
		return t * t * t;
	}
	
	private float out(float t)
	{
		return (t - 1) * (t - 1) * (t - 1) + 1;
	}
	
	/**
	 * Input is doubled and each half scaled by 0.5: 0.25 gives 0.0625, 0.75 gives 0.9375.
	 */
	private float inout(float t)
	{
		if ((t *= 2) < 1)
			return 0.5f * t*t*t;
		return 0.5f * ((t -= 2) * t * t + 2);
	}
	
}
