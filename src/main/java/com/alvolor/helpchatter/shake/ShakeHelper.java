/*
 * Watches the accelerometer for shakes and shows a screenshot image when one arrives as encoded
 * bytes. The class is used as one shared instance. `initSensor` must run once `context` is set,
 * before `updateSensorRegistration` can do anything. The shake flags then decide whether the
 * listener is registered or unregistered. `onUnityScreenshotReady` decodes the bytes and shows
 * them either in a tagged fragment or through a task run on the activity's UI thread.
 */
package com.alvolor.helpchatter.shake;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ironsource.xi;
import com.alvolor.helpchatter.Helpchatter;

import e7.ScreenshotFragment;
import e7.ShakeSensorListener;

import h7.ScreenshotDisplayTask;
import h7.ShakeHelperHolder;

import java.lang.ref.WeakReference;

public class ShakeHelper {

	/**
	 * Returns the single instance kept by the holder class.
	 */
	public static ShakeHelper getInstance() {
		return ShakeHelperHolder.instance;
	}

	public Context context;
	public WeakReference activityRef;

	public SensorManager sensorManager;
	public ShakeSensorListener shakeListener;

	public static Bitmap screenshotBitmap;

	public boolean sensorInitialized;
	public boolean shakeEnabled;
	public boolean appInBackground;

	public boolean useFragmentScreenshot;
	public FragmentManager fragmentManager;
	public boolean fragmentShown;

	public final void initSensor() {
		// Repeated calls do nothing, and so does a call made while `context` is still null.
		if (sensorInitialized || context == null || sensorManager != null || shakeListener != null) {
			return;
		}
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shakeListener = new ShakeSensorListener();
		shakeListener.shakeCallback = new xi(this, 28);
		sensorInitialized = true;
	}

	public final void updateSensorRegistration() {
		if (!sensorInitialized) {
			return;
		}
		// The listener stays registered only while shaking is enabled and the app is in the
		// background or the fragment is shown; in any other state it is removed.
		if ((appInBackground || fragmentShown) && shakeEnabled) {
			// A non-null sensor means the listener is already registered, so repeated calls never
			// register it twice.
			if (shakeListener.sensor == null) {
				shakeListener.sensorManager = sensorManager;
				Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				shakeListener.sensor = accelerometer;
				// Without an accelerometer the sensor stays null, so the next call looks for one
				// again.
				if (accelerometer != null) {
					sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					// Readings restart from rest: zero net acceleration, with current and last set
					// to one standard gravity.
					shakeListener.acceleration = 0.0F;
					shakeListener.currentAcceleration = SensorManager.GRAVITY_EARTH;
					shakeListener.lastAcceleration = SensorManager.GRAVITY_EARTH;
				}
			}
		} else {
			Sensor sensor = shakeListener.sensor;
			if (sensor != null) {
				SensorManager listenerManager = shakeListener.sensorManager;
				if (listenerManager != null) {
					listenerManager.unregisterListener(shakeListener, sensor);
					// Clearing both fields lets the next enabling call register again.
					shakeListener.sensorManager = null;
					shakeListener.sensor = null;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onUnityScreenshotReady(byte[] imageBytes) {
		if (imageBytes == null || imageBytes.length == 0) {
			Helpchatter.getInstance().logError("Helpchatter capture screen failed. No imageBytes data!");
			return;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
		// The call does nothing when the activity has been collected or the bytes don't decode to
		// a bitmap.
		if (activity != null && bmp != null) {
			if (useFragmentScreenshot) {
				FragmentManager fm = fragmentManager;
				// The static flag stops a second fragment from being stacked; if a fragment with
				// the tag already exists, only the flag is set.
				if (!ScreenshotFragment.shown) {
					Fragment existing = fm.findFragmentByTag("hcShakeScreenshot");
					if (existing == null) {
						// The bitmap is passed through a static field because the fragment is
						// built with no arguments.
						ScreenshotFragment.pendingBitmap = bmp;
						ScreenshotFragment fragment = new ScreenshotFragment();
						fm.beginTransaction()
								.replace(android.R.id.content, fragment, "hcShakeScreenshot")
								.commitAllowingStateLoss();
						ScreenshotFragment.shown = true;
					} else {
						ScreenshotFragment.shown = true;
					}
				}
			} else {
				// Without the fragment option, the image is shown by a task posted to the
				// activity's UI thread.
				activity.runOnUiThread(new ScreenshotDisplayTask(activity, bmp, 0));
			}
		}
	}
}
