/*
 * Registers for the default accelerometer at game rate on onResume and unregisters on onPause,
 * forwarding each reading's three axes to the native core as an accelerometer sensor event.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Sends the accelerometer to the native core while the activity is resumed
public class FuseSensor implements SensorEventListener {
	static final String LOG_TAG = "FuseSensor";
	static final boolean mDebug = false;

	private SensorManager mSensorManager;

	public FuseSensor(Activity context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void onResume() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer gets no registration, so no sensor events are sent.
		if (accelerometer != null)
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void onPause() {
		// Removes this listener from every sensor it was registered for.
		mSensorManager.unregisterListener(this);
	}

	/**
	 * For example 9.81 m/s² becomes (int)(9.81 * 65536) = 642908; the cast truncates toward zero.
	 */
	public void onSensorChanged(SensorEvent event) {
		// 16.16 fixed point, as the trackball
		Jni.OnEvent(Jni.Event_Sensor, Jni.SensorType_Accelerometer,
				(int)(event.values[0] * 65536), (int)(event.values[1] * 65536), (int)(event.values[2] * 65536));
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
