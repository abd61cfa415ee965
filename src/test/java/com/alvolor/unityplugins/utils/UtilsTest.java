/*
 * Tests the small helpers in the utils package under Robolectric. They cover base64 PNGs shown in
 * an ImageView, the UserDefaults preference wrapper, the saved widget intent extra, the shared
 * save file read from Unity's player preferences, and the storage path helpers. Each helper keeps
 * static state, so a test resets it through UnityHost.setStatic or the helper's own clear call
 * before it relies on a first-use path. Tests start the host activity wherever a helper needs a
 * context it does not take as an argument.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Builds a real, solid-colour PNG of the given size and returns it as base64 without line
     * breaks, so the decoded size can be checked against width and height.
     */
    private static String pngBase64(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void pngFromRawBase64AndFromADataUrl() {
        Activity activity = UnityHost.startUnity();
        ImageView raw = new ImageView(activity);
        // A bare base64 string is decoded into the view's bitmap, and the 3x2 size shows the
        // picture arrived whole.
        PNGDataHelper.setImageFromBase64(pngBase64(3, 2), raw);
        Bitmap shown = ((BitmapDrawable) raw.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());

        ImageView fromUrl = new ImageView(activity);
        // The data-URL form is accepted too, and decodes to the width it was made with.
        PNGDataHelper.setImageFromBase64("data:image/png;base64," + pngBase64(5, 4), fromUrl);
        assertEquals(5, ((BitmapDrawable) fromUrl.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void userDefaultsDropEverythingUntilInitThenKeepTheFirstFile() {
        Activity activity = UnityHost.startUnity();
        // Nulls the static preferences so UserDefaults is not yet initialised; until init, writes
        // are dropped and reads return the caller's default.
        UnityHost.setStatic(UserDefaults.class, "PREFERENCES", null);
        UserDefaults.setInt("runs", 3);
        assertEquals(-1, UserDefaults.getInt("runs", -1));
        assertEquals("none", UserDefaults.getString("name", "none"));

        UserDefaults.init(activity.getApplication(), "AlvolorPreferences");
        UserDefaults.setInt("runs", 3);
        UserDefaults.setBoolean("sound", true);
        UserDefaults.setString("name", "bird");
        // A second init with another file name does not switch files: values written after the
        // first init are still read back.
        UserDefaults.init(activity.getApplication(), "Other");

        assertEquals(3, UserDefaults.getInt("runs", -1));
        assertTrue(UserDefaults.getBoolean("sound", false));
        // Reads the named file directly to show where the wrapper stores its values; mode 0 is
        // MODE_PRIVATE.
        assertEquals("bird", activity.getSharedPreferences("AlvolorPreferences", 0).getString("name", null));
    }

    @Test
    public void widgetIntentExtraStaysOpenUntilCleared() {
        // The saved extra is static, so it is cleared first to make the test independent of the
        // order tests run in.
        WidgetIntentHelper.clearLastSavedWidgetExtra();
        WidgetIntentHelper.handleNewIntent(new Intent().putExtra("widget_open", "clock"));
        assertEquals("clock", WidgetIntentHelper.getLastWidgetIntentExtra());
        assertTrue(WidgetIntentHelper.isLastIntentWidgetOpen());

        // An intent without the extra, or a null intent, sets the last extra to null but leaves
        // the widget-open flag an earlier intent set.
        WidgetIntentHelper.handleNewIntent(new Intent());
        WidgetIntentHelper.handleNewIntent(null);
        assertNull(WidgetIntentHelper.getLastWidgetIntentExtra());
        assertTrue(WidgetIntentHelper.isLastIntentWidgetOpen());

        WidgetIntentHelper.clearLastSavedWidgetExtra();
        // Clearing sets the extra to the empty string, not null, and turns the flag off; an empty
        // extra value also does not count as opened from a widget.
        assertEquals("", WidgetIntentHelper.getLastWidgetIntentExtra());
        assertFalse(WidgetIntentHelper.isLastIntentWidgetOpen());
        WidgetIntentHelper.handleNewIntent(new Intent().putExtra("widget_open", ""));
        assertFalse(WidgetIntentHelper.isLastIntentWidgetOpen());
    }

    @Test
    public void sharedSaveFileIsReadFromPlayerPrefsAndCachedUntilAskedAgain() throws Exception {
        Activity activity = UnityHost.startUnity();
        // Nulls the cached player-preferences handle so it is looked up again for this activity.
        UnityHost.setStatic(PlayerPrefsUtils.class, "_UnityPlayerPreferences", null);
        // The flag asks for a fresh read; GetSharedSaveFile clears it after reading, as the
        // assertFalse below shows.
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
        UnityHost.writeSaveFile(activity, "{\"CoinCount\":42,\"ActiveLiveEventId\":\"spring fair\"}");

        SharedSaveFile save = SharedSaveFileHelper.GetSharedSaveFile(activity);
        assertEquals(42, save.CoinCount);
        assertEquals("spring fair", save.ActiveLiveEventId);
        // Fields absent from the JSON stay null.
        assertNull(save.UpcomingLiveEventId);

        UnityHost.writeSaveFile(activity, "{\"CoinCount\":7}");
        // With the flag cleared, both getters return the cached save of 42, though 7 has been
        // written since.
        assertEquals(42, SharedSaveFileHelper.GetSharedSaveFile(activity).CoinCount);
        assertEquals(42, SharedSaveFileHelper.LoadSaveFromSharedSaveFile(activity).CoinCount);

        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
        // Setting the flag again makes the next call read the new value, 7.
        assertEquals(7, SharedSaveFileHelper.GetSharedSaveFile(activity).CoinCount);
        assertFalse(SharedSaveFileHelper.ShouldLoadSharedSaveFile);

        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0).edit().clear().commit();
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
        // With the player-preferences file emptied, a forced read finds no save and returns null.
        assertNull(SharedSaveFileHelper.GetSharedSaveFile(activity));
        // DecodeUrl follows form encoding, where + stands for a space.
        assertEquals("a b", SharedSaveFileHelper.DecodeUrl("a+b"));
    }

    @Test
    public void storagePathsOnExternalAndCacheStorage() {
        Activity activity = UnityHost.startUnity();
        // The external path depends on the storage state, so the test sets it to mounted
        // explicitly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), StorageUtils.GetExternalFilePath());

        String screenshots = StorageUtils.GetInternalScreenshotDirectoryPath();
        // The screenshot directory is images inside the cache directory, and asking for its path
        // creates it.
        assertEquals(new File(activity.getCacheDir(), "images").getPath(), screenshots);
        assertTrue(new File(screenshots).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(StorageUtils.IsExternalStorageWritable());
        // Once storage is unmounted the helper reports it as not writable, and the external path
        // becomes null.
        assertNull(StorageUtils.GetExternalFilePath());
    }
}
