/*
 * Counts accelerometer readings strong enough to be jolts and calls the listener once enough of
 * them fall inside one window. The jolt count, the first and last jolt times, and the shaken flag
 * persist between onSensorChanged calls; stop clears the count and the flag but not the times.
 */
package hk.com.belnozo.TDPKit.gesture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells a shake from the accelerometer: SHAKE_COUNT jolts beyond SHAKE_THRESHOLD_G within
 * SHAKE_WINDOW_MS make one shake; after it, jolts are ignored until QUIET_TIME_MS pass without
 * one.
 */
public class ShakeGestureDetector implements SensorEventListener {
	private static final float SHAKE_THRESHOLD_G = 2.0f;
	private static final int SHAKE_COUNT = 3;
	private static final long SHAKE_WINDOW_MS = 1000;
	private static final long QUIET_TIME_MS = 1000;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager mSensorManager;
	private OnShakeListener mListener;
	private int mJoltCount = 0;
	private long mFirstJoltTime = 0;
	private long mLastJoltTime = 0;
	private boolean mShaken = false;

	public ShakeGestureDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public void start() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered and onShake is never called.
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
		mJoltCount = 0;
		mShaken = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity gives values in g: a phone at rest reads about 1, so a jolt
		// needs roughly twice the pull of gravity.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_G)
			return;

		long now = SystemClock.uptimeMillis();
		// Each jolt during the quiet time moves mLastJoltTime forward, so continued shaking keeps
		// extending the quiet period.
		if (mShaken && now - mLastJoltTime < QUIET_TIME_MS) {
			mLastJoltTime = now;
			return;
		}
		mShaken = false;
		// With jolts at 0, 400 and 900 ms the count reaches 3 at 900 and a shake fires; if the
		// third came at 1100, 1100 - 0 > 1000 would restart the count at 1, with 1100 as the first
		// jolt.
		if (mJoltCount == 0 || now - mFirstJoltTime > SHAKE_WINDOW_MS) {
			mJoltCount = 0;
			mFirstJoltTime = now;
		}
		mLastJoltTime = now;
		if (++mJoltCount >= SHAKE_COUNT) {
			// Reset so the next shake needs three fresh jolts.
			mJoltCount = 0;
			mShaken = true;
			if (mListener != null)
				mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
