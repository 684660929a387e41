package com.zalvazo.smartwatch.mobile.common;

/**
 * A Kalman filter for one coordinate moving at a roughly constant velocity. The state is
 * position and velocity; processNoise is the standard deviation of the unknown acceleration, and
 * each measurement carries its own standard deviation. All values share one unit (degrees, for
 * the route screen) and timeStep is the time between steps.
 */
public class Tracker1D {

	private final double mTimeStep;
	private final double mProcessVariance;

	private double mPosition;
	private double mVelocity;
	// Covariance of the state: [p00 p01; p10 p11].
	private double mP00, mP01, mP10, mP11;

	public Tracker1D(double timeStep, double processNoise) {
		mTimeStep = timeStep;
		mProcessVariance = processNoise * processNoise;
	}

	/** Resets the state; noise is the standard deviation of both position and velocity. */
	public void setState(double position, double velocity, double noise) {
		mPosition = position;
		mVelocity = velocity;
		double variance = noise * noise;
		mP00 = variance;
		mP01 = 0;
		mP10 = 0;
		mP11 = variance;
	}

	/** Corrects the state with a measured position whose standard deviation is noise. */
	public void update(double position, double noise) {
		double r = noise * noise;
		double s = mP00 + r;
		if (s == 0) {
			mPosition = position;
			return;
		}
		double k0 = mP00 / s;
		double k1 = mP10 / s;
		double y = position - mPosition;
		mPosition += k0 * y;
		mVelocity += k1 * y;

		double p00 = (1 - k0) * mP00;
		double p01 = (1 - k0) * mP01;
		double p10 = mP10 - k1 * mP00;
		double p11 = mP11 - k1 * mP01;
		mP00 = p00;
		mP01 = p01;
		mP10 = p10;
		mP11 = p11;
	}

	/** Moves the state one time step ahead under the given acceleration. */
	public void predict(double acceleration) {
		double dt = mTimeStep;
		double dt2 = dt * dt;
		mPosition += mVelocity * dt + acceleration * dt2 / 2;
		mVelocity += acceleration * dt;

		// P = F P F' + Q with F = [1 dt; 0 1] and Q for a random acceleration.
		double p00 = mP00 + dt * (mP10 + mP01) + dt2 * mP11;
		double p01 = mP01 + dt * mP11;
		double p10 = mP10 + dt * mP11;
		double p11 = mP11;
		mP00 = p00 + mProcessVariance * dt2 * dt2 / 4;
		mP01 = p01 + mProcessVariance * dt2 * dt / 2;
		mP10 = p10 + mProcessVariance * dt2 * dt / 2;
		mP11 = p11 + mProcessVariance * dt2;
	}

	public double getPosition() {
		return mPosition;
	}
}
