/*
 * Exercises the photo viewer and the permission explanation screen on top of a started game. Setup
 * hands the game activity to HelpchatterPlugin, which sets Helpchatter's context and opens the
 * preferences, registers the platform MediaProvider so saves go through a working MediaStore, and
 * marks external storage mounted. Photos arrive through PhotoViewActivity.pendingPhoto as
 * ChatMessage data URLs built from tiny bitmaps.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;
import com.alvolor.stackybirdandroid.R;
import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;
import com.android.providers.media.MediaProvider;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import chat.AppSettings;
import chat.ChatMessage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpChatScreensTest {
    private Activity game;

    @Before
    public void startGame() {
        game = UnityHost.startUnity();
        HelpchatterPlugin.onCreate(game, game.getIntent());
        // savedImages queries this provider, so it must be registered before any save.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String dataUrl(String type, Bitmap.CompressFormat format) {
        // A 4×3 bitmap; the viewer test checks the decoded width 4 to prove the data URL was read.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        // Matches the data URL form ChatMessage carries: MIME subtype, then base64 without line
        // breaks.
        return "data:image/" + type + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static PhotoViewActivity openPhoto(String content) {
        // The screen takes its photo from this static when created, so it is set before
        // buildActivity.
        PhotoViewActivity.pendingPhoto = new ChatMessage(42, content);
        return Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
    }

    private Cursor savedImages() {
        return game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA}, null, null, null);
    }

    private static void tap(View view, long at) {
        // A down and an up 20 ms apart form one tap; two taps 100 ms apart fall inside the
        // platform's double-tap timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void aChatPhotoIsShownAndADoubleTapTogglesTheControls() {
        PhotoViewActivity screen = openPhoto(dataUrl("png", Bitmap.CompressFormat.PNG));
        PhotoView photo = screen.findViewById(R.id.photo_view_image);
        assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(6.0f, photo.getMaximumScale(), 0f);
        assertEquals(View.GONE, screen.closeButton.getVisibility());

        long now = SystemClock.uptimeMillis();
        tap(photo, now);
        tap(photo, now + 100);
        assertEquals(View.VISIBLE, screen.closeButton.getVisibility());
        assertEquals(View.VISIBLE, screen.saveButton.getVisibility());
        // The second pair starts 900 ms after the first, so it begins a new double tap rather than
        // extending the last one.
        tap(photo, now + 1000);
        tap(photo, now + 1100);
        // Save follows close here because canSavePhoto returns true.
        assertEquals(View.GONE, screen.saveButton.getVisibility());

        screen.closeButton.performClick();
        assertNull(PhotoViewActivity.pendingPhoto);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveWritesTheJpegThroughTheMediaStore() {
        // A jpg subtype must be stored with MIME type image/jpeg.
        PhotoViewActivity screen = openPhoto(dataUrl("jpg", Bitmap.CompressFormat.JPEG));
        screen.saveButton.performClick();

        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        try (Cursor saved = savedImages()) {
            assertTrue(saved.moveToFirst());
            // The display name is the message id, 42.
            assertEquals("42", saved.getString(0));
            assertEquals("image/jpeg", saved.getString(1));
            // DATA holds the file path, which must point at a non-empty file.
            assertTrue(new File(saved.getString(2)).length() > 0);
        }
        // A canceled result saves nothing and an OK result saves once more, giving two rows.
        screen.onActivityResult(30, Activity.RESULT_CANCELED, null);
        screen.onActivityResult(30, Activity.RESULT_OK, null);
        assertEquals("the explanation screen's OK saves again", 2, savedImages().getCount());
    }

    @Test
    public void nothingIsSavedFromAnUndecodablePhotoOrWithoutStorage() {
        // A payload the test expects not to decode as an image: no row and no toast.
        openPhoto("data:image/png;base64,aGVsbG8=").saveButton.performClick();
        assertEquals(0, savedImages().getCount());
        assertNull(ShadowToast.getLatestToast());

        // Unmounted storage blocks the save and shows a dialog titled Storage unavailable instead
        // of a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openPhoto(dataUrl("png", Bitmap.CompressFormat.PNG)).saveButton.performClick();
        assertEquals(0, savedImages().getCount());
        assertEquals("Storage unavailable", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void explanationScreenAsksForThePermissionAndAnswers() {
        // The explanation screen reads its type from this static, so it is set before the activity
        // is built.
        PermissionDescriptionActivity.permissionType = PermissionType.SAVE_PHOTO;
        ActivityController<PermissionDescriptionActivity> controller = Robolectric.buildActivity(PermissionDescriptionActivity.class).setup();
        PermissionDescriptionActivity screen = controller.get();
        assertEquals("Save photos to your device", ((TextView) screen.findViewById(R.id.permission_title)).getText().toString());
        assertEquals(game.getString(R.string.hc_permission_description_save_photo_1),
                ((TextView) screen.findViewById(R.id.permission_description_1)).getText().toString());
        // SAVE_PHOTO has a single description line, so the second is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.permission_description_2).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.icon_target)).getDrawable());

        screen.findViewById(R.id.button_continue).performClick();
        // The test's SDK level gets READ_MEDIA_IMAGES, and the request uses
        // PermissionRequester.REQUEST_CODE.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(113, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The first-ask flag lands under the TIRAMISU-or-later key.
        assertTrue(AppSettings.preferences.getBoolean("HelpchatterStoragePermissionFirstAsk", false));
        // Cleared so only activities started by the denial handling are seen below.
        shadowOf(game.getApplication()).clearNextStartedActivities();

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The first denial toasts the notification message and opens nothing; the second toasts
        // the settings hint and opens app details settings; a third opens nothing further.
        screen.onRequestPermissionsResult(113, new String[0], denied);
        assertEquals(game.getString(R.string.hc_permission_notification_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
        screen.onRequestPermissionsResult(113, new String[0], denied);
        assertEquals(game.getString(R.string.hc_permission_hint_permission_setting), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game.getApplication()).getNextStartedActivity().getAction());
        screen.onRequestPermissionsResult(113, new String[0], denied);
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

        // A grant returns RESULT_OK with the type as the PermissionType extra and finishes the
        // screen.
        screen.onRequestPermissionsResult(113, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(PermissionType.SAVE_PHOTO, shadowOf(screen).getResultIntent().getSerializableExtra("PermissionType"));
        assertTrue(screen.isFinishing());

        // Cancel alone finishes a fresh screen.
        PermissionDescriptionActivity other = Robolectric.buildActivity(PermissionDescriptionActivity.class).setup().get();
        other.findViewById(R.id.button_cancel).performClick();
        assertTrue(other.isFinishing());
    }
}
