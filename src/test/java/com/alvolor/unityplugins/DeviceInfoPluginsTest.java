/*
 * Checks two device readers used from Unity: the music stream's volume as a percent of its
 * maximum, and the default locale as a hyphenated language tag.
 */
package com.alvolor.unityplugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginsTest {
    @Test
    public void musicVolumeAsAPercentOfItsMaximum() {
        Activity activity = UnityHost.startUnity();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 7 should read as 700 / max; for example, with a maximum of 15 it would be about
        // 46.67.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        assertEquals(700f / max, AudioManagerHelper.GetCurrentAudioVolume(), 0.001f);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Zero volume must come out as exactly 0.
        assertEquals(0f, AudioManagerHelper.GetCurrentAudioVolume(), 0f);
    }

    @Test
    public void preferredLanguageIsAHyphenatedTag() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("en", "US"));
            assertEquals("en-US", LocalePlugin.getPreferredLanguage());

            // The script subtag is kept, giving three parts rather than only language and region.
            Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
            assertEquals("zh-Hant-TW", LocalePlugin.getPreferredLanguage());
        } finally {
            // The default locale is global to the JVM, so it is restored for the tests that run
            // later.
            Locale.setDefault(before);
        }
    }
}
