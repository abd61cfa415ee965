/*
 * Runs the screen recording plugin end to end on Robolectric: the game activity requests capture
 * consent, a bound recording service drives a MediaRecorder, and results reach Unity as
 * ScreenRecorder messages. The service is created by hand and registered for binding, so the
 * plugin's bindService call connects to this instance and the test can inspect its recorder. The
 * recorder finishes work on other threads and through delayed main-thread tasks, so tests poll
 * with waitFor instead of asserting straight after a call.
 */
package com.alvolor.unityplugins.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alvolor.testing.UnityHost;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.utils.UserDefaults;
import com.android.providers.media.MediaProvider;
import com.android.systemui.mediaprojection.ScreenCaptureConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    private CustomUnityPlayerActivity game;
    private ServiceController<ScreenRecording> service;

    @Before
    public void startGameWithTheRecordingServiceAvailable() {
        // Static fields would otherwise keep the previous test's handler and stored settings.
        UnityHost.setStatic(ScreenRecordingUnityInterface.class, "sHandler", null);
        UnityHost.setStatic(UserDefaults.class, "PREFERENCES", null);
        game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // A media provider is registered under the MediaStore authority so saving has a content
        // store to insert into.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        service = Robolectric.buildService(ScreenRecording.class).create();
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, ScreenRecording.class), service.get().onBind(null));
    }

    /** The recorder works on its own threads and a delayed main-thread task: wait for it. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 250 rounds; each advances the main looper's clock by 100 ms and sleeps 20
        // ms of real time, so about 25 seconds of looper time and at least 5 seconds of wall time.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("the recorder did not get there");
    }

    /** Starts as the game does, then answers the screen-capture prompt as the user would. */
    private void start(boolean granted) throws InterruptedException {
        ScreenRecordingUnityInterface.startRecording();
        ShadowLooper.idleMainLooper();
        IntentForResult prompt = shadowOf(game).getNextStartedActivityForResult();
        // The consent prompt is started for result with request code 1, the same code passed to
        // onActivityResult directly in callsBeforeStartDoNothing.
        assertEquals(1, prompt.requestCode);
        // Granting returns RESULT_OK with consent data; denying returns RESULT_CANCELED with no
        // data, and then there is nothing to wait for.
        shadowOf(game).receiveResult(prompt.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                granted ? ScreenCaptureConsent.grant(game) : null);
        if (granted) waitFor(ScreenRecordingUnityInterface::isRecording);
    }

    private ShadowMediaRecorder recorder() throws ReflectiveOperationException {
        // The recorder is private to the service, so it is read by reflection and wrapped in its
        // shadow to check state and settings.
        Field field = ScreenRecording.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(service.get()));
    }

    /** The file named by the recording's OnRecordedVideoAvailable message. */
    private static File recordedVideo() {
        // Index 1 because in these tests the prompt result message comes first; the path is the
        // text between the first '(' and the closing ')'.
        String sent = UnityHost.unityMessages().get(1);
        return new File(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
    }

    @Test
    public void grantedRecordsPausesResumesAndStopsWithTheFile() throws Exception {
        start(true);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        ScreenRecordingUnityInterface.pauseRecording();
        ScreenRecordingUnityInterface.resumeRecording();
        // Pausing then resuming leaves the recording running.
        assertTrue(ScreenRecordingUnityInterface.isRecording());

        ScreenRecordingUnityInterface.stopRecording();
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        List<String> sent = UnityHost.unityMessages();
        assertEquals("ScreenRecorder.onScreenStartRecordingPromptEnabled(true)", sent.get(0));
        String video = sent.get(1).replaceAll("^ScreenRecorder\\.OnRecordedVideoAvailable\\((.*)\\)$", "$1");
        assertTrue(new File(video).exists());
        // The video is stored in the app's external Movies folder and still exists after stopping.
        assertEquals(game.getExternalFilesDir(Environment.DIRECTORY_MOVIES), new File(video).getParentFile());
    }

    @Test
    public void deniedEndsTheService() throws Exception {
        start(false);
        assertEquals(List.of("ScreenRecorder.onScreenStartRecordingPromptEnabled(false)"), UnityHost.unityMessages());
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        // Denial reports false to Unity and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void saveCopiesTheVideoIntoTheMediaStoreUnderItsName() throws Exception {
        start(true);
        ScreenRecordingUnityInterface.stopRecording();
        ScreenRecordingUnityInterface.saveRecording("best run");
        // Saving finishes off the main thread, so the test waits for the renamed message before
        // checking the store.
        waitFor(() -> UnityHost.unityMessages().contains("ScreenRecorder.OnRecordedVideoRenamed()"));

        assertTrue(UnityHost.unityMessages().contains("ScreenRecorder.OnRecordedVideoSaving()"));
        try (Cursor saved = game.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("best run", saved.getString(0));
            // The media store row is named after the argument and typed video/mp4.
            assertEquals("video/mp4", saved.getString(1));
        }
        ScreenRecordingUnityInterface.stopRecording();
        // Four messages: prompt, video available, saving and renamed; stopping again after the
        // save adds none.
        assertEquals("later calls do nothing once saved", 4, UnityHost.unityMessages().size());
    }

    /** A media store that makes no row, as a full one does. */
    public static class RefusingMediaStore extends MediaProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void aFailedSaveKeepsTheVideoAndReportsIt() throws Exception {
        start(true);
        ScreenRecordingUnityInterface.stopRecording();
        File video = recordedVideo();
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        ScreenRecordingUnityInterface.saveRecording("best run");
        // The failure is reported with the requested name and the recorded file is left on disk.
        waitFor(() -> UnityHost.unityMessages().contains("ScreenRecorder.onRecordingError(Failed to save file: best run)"));
        assertTrue(video.exists());
    }

    @Test
    public void sharingTheScreenAgainAfterAStopDoesNotCrash() throws Exception {
        start(true);
        ScreenRecordingUnityInterface.stopRecording();
        // Calling shareScreen again after a stop writes a second file into Movies without turning
        // recording back on and without crashing.
        service.get().shareScreen();
        File movies = game.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        waitFor(() -> movies.list().length == 2);
        assertFalse(ScreenRecordingUnityInterface.isRecording());
    }

    @Test
    public void deleteRemovesTheVideo() throws Exception {
        start(true);
        ScreenRecordingUnityInterface.stopRecording();
        File video = recordedVideo();
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        assertFalse(video.exists());
        // Deleting removes the file and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void settingsReachTheRecorderClamped() throws Exception {
        ScreenRecordingUnityInterface.init();
        ScreenRecordingUnityInterface.setScreenSize(1280, 720);
        ScreenRecordingUnityInterface.setFramerate(60);
        ScreenRecordingUnityInterface.setMaxFilesize(0);
        start(true);
        assertEquals(1280, recorder().getVideoWidth());
        assertEquals(720, recorder().getVideoHeight());
        // A requested 60 fps is capped at 30, and a maximum file size of 0 becomes 2,000,000,000
        // bytes.
        assertEquals(30, recorder().getVideoFrameRate());
        assertEquals(2_000_000_000L, recorder().getMaxFileSize());

        ScreenRecordingUnityInterface.stopRecording();
        ScreenRecordingUnityInterface.setScreenSize(0, 720);
        ScreenRecordingUnityInterface.setFramerate(-5);
        ScreenRecordingUnityInterface.setMaxFilesize(5_000_000);
        start(true);
        // A zero width falls back to the window's current width, a negative frame rate gives 18,
        // and a positive size limit of 5,000,000 is used as given.
        assertEquals(game.getWindowManager().getCurrentWindowMetrics().getBounds().width(), recorder().getVideoWidth());
        assertEquals(18, recorder().getVideoFrameRate());
        assertEquals(5_000_000L, recorder().getMaxFileSize());
    }

    @Test
    public void callsBeforeStartDoNothing() {
        ScreenRecordingUnityInterface.stopRecording();
        ScreenRecordingUnityInterface.pauseRecording();
        ScreenRecordingUnityInterface.resumeRecording();
        ScreenRecordingUnityInterface.saveRecording("clip");
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        ScreenRecordingUnityInterface.setFramerate(10);
        // A consent result with no recording request pending is ignored too.
        ScreenRecordingUnityInterface.onActivityResult(1, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        assertTrue(UnityHost.unityMessages().isEmpty());
        // Capability is reported as true under Robolectric even though nothing has started.
        assertTrue(ScreenRecordingUnityInterface.isDeviceCapableOfRecordingVideo());
    }
}
