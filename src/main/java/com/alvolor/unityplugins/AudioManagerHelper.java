/*
 * Reads the music stream's volume from the system audio service of Unity's current activity and
 * returns it as a percentage of that stream's maximum volume.
 */
package com.alvolor.unityplugins;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public final class AudioManagerHelper 
{
	public static float GetCurrentAudioVolume()
	{
		final AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The cast to float comes before the division, so integer division can't truncate: 7 of 15
		// gives 46.666668 rather than 0.
		final float audioVolumeNormalized = (float) currentVolume / maxVolume * 100;
		return audioVolumeNormalized;
	}
}
