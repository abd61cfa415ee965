/*
 * Exposes UnityPlayer's current activity to this package's popup code.
 */
package com.alvolor.unityplugins.nativepopups;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

class EMNPUtils {
	static Activity GetLauncherActivity() {
		return UnityPlayer.currentActivity;
	}
}
