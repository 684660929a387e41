package com.zalvazo.smartwatch.mobile.common;

/**
 * A one-state Kalman filter over a stream of GPS fixes. The position is smoothed with a gain
 * that weighs the fix's accuracy (metres, one standard deviation) against the uncertainty of the
 * estimate, which grows with time at qMetresPerSecond.
 */
public class KalmanLatLong {

	// Fixes claiming better than this are treated as this accurate.
	private static final float MIN_ACCURACY = 1;

	private final float mQMetresPerSecond;
	private long mTimeStampMilliseconds;
	private double mLat;
	private double mLng;
	// Variance of the estimate in square metres; negative until the first fix.
	private float mVariance;

	public KalmanLatLong(float qMetresPerSecond) {
		mQMetresPerSecond = qMetresPerSecond;
		mVariance = -1;
	}

	public long get_TimeStamp() {
		return mTimeStampMilliseconds;
	}

	public double get_lat() {
		return mLat;
	}

	public double get_lng() {
		return mLng;
	}

	/** The estimate's accuracy in metres. */
	public float get_accuracy() {
		return (float) Math.sqrt(mVariance);
	}

	/** Starts the filter at a fix; timeStampMilliseconds is in epoch ms. */
	public void SetState(double lat, double lng, double accuracy, long timeStampMilliseconds) {
		mLat = lat;
		mLng = lng;
		mVariance = (float) (accuracy * accuracy);
		mTimeStampMilliseconds = timeStampMilliseconds;
	}

	/**
	 * Folds in a new fix. The first fix, when SetState was never called, starts the filter. A
	 * time that does not move forward adds no uncertainty.
	 */
	public void Process(double latMeasurement, double lngMeasurement, double accuracy, long timeStampMilliseconds) {
		if (accuracy < MIN_ACCURACY) {
			accuracy = MIN_ACCURACY;
		}
		if (mVariance < 0) {
			SetState(latMeasurement, lngMeasurement, accuracy, timeStampMilliseconds);
			return;
		}

		long timeIncMilliseconds = timeStampMilliseconds - mTimeStampMilliseconds;
		if (timeIncMilliseconds > 0) {
			// The position may have drifted by q metres per second since the last fix.
			mVariance += timeIncMilliseconds * mQMetresPerSecond * mQMetresPerSecond / 1000;
			mTimeStampMilliseconds = timeStampMilliseconds;
		}

		// Gain 0 keeps the estimate, 1 takes the fix.
		float k = (float) (mVariance / (mVariance + accuracy * accuracy));
		mLat += k * (latMeasurement - mLat);
		mLng += k * (lngMeasurement - mLng);
		mVariance = (1 - k) * mVariance;
	}
}
