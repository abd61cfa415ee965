/*
 * Records the device screen to an MP4 file from a bound Android service and reports progress to
 * the Unity object "ScreenRecorder". On API 26 and later, onCreate puts the service in the
 * foreground and measures the display. A bound client configures size, frame rate and file limit,
 * then calls onActivityResult with the projection consent result, or shareScreen to reuse the
 * current projection. After a 500 ms delay on the main thread, a MediaRecorder is prepared and a
 * mirroring VirtualDisplay draws into its input surface. stopRecording tears this down, and
 * saveCurrentVideoFile then publishes the file and ends the service.
 */
package com.alvolor.unityplugins.screenrecording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.utils.PermissionHelper;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenRecording extends Service {

    /**
     * Runs when the projection ends while this callback is registered. stopRecording unregisters
     * it before calling stop(), so this path only handles a stop it did not ask for.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (isRecording) {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            // Cleared so a later stopRecording does not stop the same projection again.
            mMediaProjection = null;
            stopScreenSharing();

            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    /**
     * Hands bound clients the service instance itself; getService is package-private, so only
     * classes in this package can reach it.
     */
    public class ScreenRecorderBinder extends Binder {
        ScreenRecording getService() {
            return ScreenRecording.this;
        }
    }

    private static final String TAG = "ScreenRecording";
    private static final String VIDEO_FOLDER_NAME = "Movies";

    // Notifications
    public static final String CHANNEL_ID = "ScreenRecordingServiceChannel";

    private final IBinder mBinder = new ScreenRecorderBinder();

    private Point mScreenSize;
    private final int DEFAULT_SCREEN_WIDTH = 640;
    private final int DEFAULT_SCREEN_HEIGHT = 360;
    private final int DEFAULT_FRAMERATE = 18;
    /**
     * 2,000,000,000 bytes, which fits in an int literal before widening; it is passed to
     * MediaRecorder.setMaxFileSize.
     */
    private final long DEFAULT_MAX_FILESIZE = 2_000_000_000;
    private final int MAX_FRAMERATE = 30;

    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaProjection mMediaProjection;

    private int mScreenDensity;
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private Surface mSurface;

    /**
     * Temp file that the recorder writes to. Each initRecorder call replaces it, and saving,
     * deleting and the Unity path message all use it.
     */
    private File mCurrentVideoFile;

    /**
     * Set once initRecorder has built and prepared a recorder. Clearing it makes the next
     * initializeRecording build a fresh one.
     */
    private boolean isInitialized = false;
    private boolean isRecording;
    /**
     * Once set, it stays set for the service's lifetime, and every later recording uses 640x360
     * instead of the measured display size.
     */
    private boolean surfaceFromCodecFailed;

    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
    private int mFramerate = DEFAULT_FRAMERATE;
    private long mMaxFilesize = DEFAULT_MAX_FILESIZE;

    @Override
    public void onCreate() {
        super.onCreate();

        // Only renders for Android 8+ (API 26)
        if(!isUsingForeground()){
            return;
        }

        createNotificationChannel();
        // Starts the foreground state (media projection type on API 29+) before any projection is
        // obtained, since Android expects that foreground type for screen capture.
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = new MediaProjectionCallback();

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenDensity = 0;
        Point displaySize = new Point();

        // API 30+ reads the current window bounds; older versions read the real size of the
        // default display. For example, a 1080x2340 display gives mScreenWidth 1080 and
        // mScreenHeight 2340.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            screenDensity = getResources().getConfiguration().densityDpi;

            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            displaySize = new Point(bounds.width(), bounds.height());
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenDensity = displayMetrics.densityDpi;
            windowManager.getDefaultDisplay().getRealSize(displaySize);
        }

        setScreenDensity(screenDensity);
        setScreenDimensions(displaySize.x, displaySize.y);
        // Kept as the fallback used by setScreenDimensions when a caller passes a non-positive
        // size.
        mScreenSize = displaySize;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; recording is driven through
        // the binder, not through start intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Passing false tears down without sending the file path to Unity.
        stopRecording(false);
        endService();

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the RUNNING_LOW level ends recording. Passing true sends Unity the path of whatever
        // file was written so far.
        if(level == TRIM_MEMORY_RUNNING_LOW) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            stopRecording(true);
            endService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Both getters feed setVideoSize and createVirtualDisplay, so the recorder and the display
     * always get the same size.
     */
    private int getScreenWidth() {
        if (surfaceFromCodecFailed) {
            return DEFAULT_SCREEN_WIDTH;
        } else {
            return mScreenWidth;
        }
    }

    private int getScreenHeight() {
        if (surfaceFromCodecFailed) {
            return DEFAULT_SCREEN_HEIGHT;
        } else {
            return mScreenHeight;
        }
    }

    private void setScreenDensity(int density) {
        mScreenDensity = density;
    }

    /**
     * Both values must be positive, or the display size measured in onCreate is used; for example,
     * (0, 720) becomes the full display size. The size only takes effect when initRecorder next
     * builds a recorder.
     */
    public void setScreenDimensions(int width, int height) {
        if (width > 0 && height > 0) {
            mScreenWidth = width;
            mScreenHeight = height;
        } else {
            mScreenWidth = mScreenSize.x;
            mScreenHeight = mScreenSize.y;
        }
    }

    /**
     * Clamps into 1..30: 0 or -5 gives 18, 60 gives 30, and 24 stays 24.
     */
    public void setFramerate(int framerate) {
        if (framerate <= 0) {
            mFramerate = DEFAULT_FRAMERATE;
        } else if (framerate > MAX_FRAMERATE) {
            mFramerate = MAX_FRAMERATE;
        } else {
            mFramerate = framerate;
        }
    }

    /**
     * Any non-positive value restores the 2,000,000,000-byte default.
     */
    public void setMaxFilesize(long filesize) {
        if (filesize <= 0) {
            mMaxFilesize = DEFAULT_MAX_FILESIZE;
        } else {
            mMaxFilesize = filesize;
        }
    }

    /**
    * Notification methods
     */

    /**
     * Change the text of the foreground notification.
     * Android O (API 26+) only method
     *
     * @param text the text you want to change to.
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void updateForegroundNotification(String text) {
        if (!isUsingForeground()) {
            return;
        }

        // Tapping the notification opens the Unity player activity.
        Intent notificationIntent = new Intent(this, CustomUnityPlayerActivity.class);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Stacky Bird Recording")
                .setContentText(text)
                .setSmallIcon(R.drawable.notification_app_icon)
                .setContentIntent(pendingIntent)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 10 is reused on every call, so each call replaces the same notification's text
            // instead of adding a new one.
            startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(10, notification);
        }
    }

    /**
     * Create the notification channel
     * Android O (API26+) only method
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (!isUsingForeground()) {
            return;
        }

        // The channel must exist before a notification that names CHANNEL_ID can be shown on API
        // 26+.
        NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    /**
     * Screen Recording methods
     */

    private boolean isUsingForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // Start new recording from permission result callback
    public void onActivityResult(final int resultCode, final Intent data) {
        // resultCode and data are the consent result from the MediaProjectionManager
        // screen-capture intent, forwarded by the caller's activity.
        initializeRecording(resultCode, data);
    }

    // Start new recording without a new projection result
    public void shareScreen() {
        // With null data no new projection is requested, so this only succeeds if mMediaProjection
        // still holds a live projection.
        initializeRecording(0,null);
    }

    private void initializeRecording(final int resultCode, final Intent data) {
        // The thread only posts a Runnable to the main looper. All recorder and projection work
        // runs on the main thread after 500 ms.
        new Thread() {
            @Override
            public void run() {
                Looper looper = Looper.getMainLooper();
                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        // Only renders for Android 8+ (API 26)
                        if(!isUsingForeground()){
                            return;
                        }
                        if (!isInitialized) {
                            // Prepare must come before getSurface, and getSurface before start,
                            // for a recorder whose video source is SURFACE.
                            initRecorder();
                        }

                        if (mMediaRecorder == null) {
                            return;
                        } else {
                            try {
                                mSurface = mMediaRecorder.getSurface();
                            } catch (IllegalStateException ex) {
                                // On the first IllegalStateException it switches to the 640x360
                                // fallback, releases the recorder, deletes its file and reruns the
                                // whole flow. The retry reaches this point with the flag already
                                // set.
                                if (!surfaceFromCodecFailed) {
                                    surfaceFromCodecFailed = true;
                                    resetRecorder();
                                    initializeRecording(resultCode, data);
                                    return;
                                }
                            } catch (Exception ex) {
                                return;
                            }
                        }

                        if (data != null) {
                            try {
                                // A null handler delivers onStop on the calling thread's looper,
                                // which here is the main thread.
                                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                            } catch (Exception ex) {
                                handleError(ex);
                                return;
                            }
                        }

                        // Returns null when the recorder, surface or projection is missing, for
                        // example shareScreen with no projection. The prepared recorder is then
                        // left unstarted.
                        mVirtualDisplay = createVirtualDisplay();

                        if (mVirtualDisplay == null) {
                            return;
                        } else {
                            try {
                                mMediaRecorder.start();
                            } catch (IllegalStateException ex) {
                                // Releases the display and the recorder, then deletes the empty
                                // output file.
                                stopScreenSharing();
                                resetRecorder();
                                return;
                            } catch (Exception ex) {
                                return;
                            }
                        }

                        isRecording = true;

                        // onCreate already showed this text when the service started; a
                        // shareScreen run after stopRecording must restore it.
                        if (data == null) {
                            // runs shareScreen
                            updateForegroundNotification("Recording Started");
                        }
                    }
                }, 500);
            }
        }.start();
    }

    public MediaProjectionManager getProjectionManager() {
        return mProjectionManager;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    /**
     * Order matters: the recorder is stopped first so the MP4 is finalized before the display and
     * recorder are released. The callback is unregistered before the projection stops so onStop
     * does not repeat the teardown.
     */
    public void stopRecording(boolean isRequestStop) {
        stopMediaRecorder();
        stopScreenSharing();

        if (mMediaProjection != null) {
            if(mMediaProjectionCallback != null){
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            }

            mMediaProjection.stop();
            mMediaProjection = null;
        }

        updateForegroundNotification("Recording Stopped");

        if (isRequestStop) {
            if (mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
                // The Unity path message is sent only for requested stops and only if the file
                // still exists; stopMediaRecorder may have deleted it.
                UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoAvailable", mCurrentVideoFile.getAbsolutePath());
            }
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Used after setup failures: it discards the recorder and its partly written file so the next
     * attempt starts clean.
     */
    private void resetRecorder() {
        isInitialized = false;

        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        if (mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
            try {
                mCurrentVideoFile.delete();
            } catch (Exception ex) {

            }
        }
    }

    private void stopMediaRecorder() {
        // Does nothing unless a recording was started, so repeated stop calls are harmless.
        if (!isRecording) {
            return;
        }

        isRecording = false;
        isInitialized = false;

        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // such as a stop right after start. That file is unusable and is deleted, which
                // also calls stopSelf.
                mMediaRecorder.stop();
            } catch (RuntimeException ex) {
                deleteCurrentVideoFile();
            } catch (Exception ex) {

            }
            // Returns the recorder to its idle state; stopScreenSharing releases it afterwards.
            mMediaRecorder.reset();
        }
    }

    private void stopScreenSharing() {
        // The display is released before the recorder so nothing draws into a released surface.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        mMediaRecorder = null;
        mVirtualDisplay = null;
    }

    /**
     * isRecording stays true while paused, so stopRecording still finalizes a paused recording.
     */
    public void pauseScreenRecording() {
        if (!isInitialized || !isRecording) {
            return;
        }

        if (mMediaRecorder == null) {
            return;
        }

        try {
            mMediaRecorder.pause();
        } catch (IllegalStateException ex) {
            // A recorder in the wrong state cannot continue, so recording is torn down silently
            // and its file removed.
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    public void resumeScreenRecording() {
        if (!isInitialized || !isRecording) {
            return;
        }

        if (mMediaRecorder == null) {
            return;
        }

        try {
            mMediaRecorder.resume();
        } catch (IllegalStateException ex) {
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    /**
     * Runs on a background thread. API 29+ copies the file into MediaStore; older versions rename
     * it into the public Movies folder. Both branches first tell Unity that saving began.
     */
    public void saveCurrentVideoFile(final Context context, final String filename) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mCurrentVideoFile == null) {
                    return;
                }

                if (!mCurrentVideoFile.exists()) {
                    return;
                }
                boolean isSuccessful;
                try {
                    if (shouldSaveToMediaStore()) {
                        UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoSaving", "");
                        isSuccessful = addVideoToGallery(mCurrentVideoFile, filename);
                    } else {
                        UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoSaving", "");

                        String externalLocation = getVideoFileDirectoryLocation();
                        // getVideoFileDirectoryLocation has already reported the unmounted storage
                        // to Unity.
                        if (externalLocation == null) {
                            return;
                        }

                        File newLoc = new File(externalLocation + File.separator + filename + ".mp4");
                        int numLoopsLeft = 1;
                        // Picks the first free name: if clip.mp4 exists it tries clip(1).mp4, then
                        // clip(2).mp4, and so on.
                        while (newLoc.exists()) {
                            newLoc = new File(externalLocation + File.separator + filename + "(" + numLoopsLeft + ")" + ".mp4");
                            numLoopsLeft++;
                        }

                        // On this branch the temp file was created in the same Movies folder, so
                        // the rename stays in one directory.
                        isSuccessful = mCurrentVideoFile.renameTo(newLoc);
                    }

                    // Only a saved video is removed here (after a successful rename the old path no
                    // longer exists); a failed save keeps the recording.
                    if (isSuccessful) {
                        mCurrentVideoFile.delete();
                        UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoRenamed", "");
                        // The service stops only after a successful save; on failure it keeps
                        // running with the recording intact.
                        endService();
                    } else {
                        handleError("Failed to save file: " + filename);
                    }
                } catch (SecurityException ex) {
                    handleError(ex);
                    ex.printStackTrace();
                } catch (NullPointerException ex) {
                    handleError(ex);
                }
            }
        }).start();
    }

    /**
     * Also stops the service, but unlike endService it leaves the foreground state as it is.
     */
    public void deleteCurrentVideoFile() {
        if (mCurrentVideoFile == null) {
            return;
        }

        if (!mCurrentVideoFile.exists()) {
            return;
        }

        mCurrentVideoFile.delete();
        stopSelf();
    }

    public void endService() {
        if(isUsingForeground()) {
            // Passing true removes the foreground notification.
            stopForeground(true);
        }
        stopSelf();
    }

    public boolean addVideoToGallery(File videoFile, String filename) {
        ContentValues values = new ContentValues(3);
        // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN is in milliseconds, so
        // 5,123 ms is stored as 5 in the seconds columns.
        long currentTime = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTime);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTime);
        // From API 30 MediaStore rejects a path in the app's private folder; the copy below
        // writes the content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        }


        try {
            // Insert returns null when no row could be created; that becomes an IOException, and
            // the method reports it by returning false.
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try (InputStream inputStream = new FileInputStream(videoFile);
                     OutputStream outputStream = getContentResolver().openOutputStream(uri)) {

                    // Copies in 4 KB chunks until read returns -1 at end of file. Both streams are
                    // closed by try-with-resources.
                    byte[] buf = new byte[4096];
                    int len;
                    while((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }

                    outputStream.flush();
                }
            } else {
                throw new IOException("Failed to create new MediaStore record.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "exception while writing video: ", ex);
            return false;
        }

        return true;
    }

    private boolean shouldSaveToMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns null unless the recorder, its surface and the projection exist. AUTO_MIRROR
     * mirrors the default display's content into the recorder surface.
     */
    private VirtualDisplay createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (mMediaRecorder == null) {
            return null;
        }
        if (mSurface == null || mMediaProjection == null) {
            return null;
        }

        // Density comes from onCreate. Passing a null callback and handler means no display state
        // events are received.
        return mMediaProjection.createVirtualDisplay("MainActivity",
                getScreenWidth(), getScreenHeight(), mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface, null, null);
    }

    /**
     * An IllegalStateException or an IOException is reported to Unity.
     */
    private void prepareRecorder() {
        try {
            // If prepare fails, getSurface in initializeRecording throws IllegalStateException,
            // which triggers the 640x360 retry.
            mMediaRecorder.prepare();
        } catch (IllegalStateException ex) {
            handleError(ex);
        } catch (IOException ex) {
            handleError(ex);
        }
    }

    private String getVideoFileDirectoryLocation() {
        String recorderFileLocation;

        if (shouldSaveToMediaStore()) {
            // API 29+ uses the app-specific external Movies folder, which needs no storage
            // permission; the file is copied out to MediaStore later.
            recorderFileLocation = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        } else {
            // Older versions write directly under the shared Movies folder, but only while
            // external storage is mounted.
            recorderFileLocation = Environment.getExternalStorageDirectory() + File.separator + VIDEO_FOLDER_NAME;

            // Ensure that the external storage is available
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                recorderFileLocation = null;
                Log.e(TAG, "Failed to get External Storage");
                handleError("Failed to access external storage");
            }
        }

        return recorderFileLocation;
    }

    private File getVideoFile() {
        String recorderFileLocation = getVideoFileDirectoryLocation();

        if (recorderFileLocation == null) {
            return null;
        }

        // Create the recorderFile path if it doesn't exist
        final File path = new File(recorderFileLocation);
        // mkdir creates only the last folder, so the parent must already exist.
        if (!path.exists() && !path.mkdir()) {
            Log.e(TAG, "Failed to create StackyBird directory");
            return null;
        }

        File recorderFile = null;
        try {
            // createTempFile adds a unique generated part between the prefix and ".mp4", so
            // earlier recordings are not overwritten.
            recorderFile = File.createTempFile("stackybird", ".mp4", path);
        } catch (IOException ex) {
            handleError(ex);
        }

        return recorderFile;
    }

    private void initRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        mCurrentVideoFile = getVideoFile();
        if (mCurrentVideoFile == null) {
            return;
        }

        // The recorder is configured only when none exists. Size, frame rate and file limit are
        // read at this point, so setters called later affect the next recorder only.
        if (mMediaRecorder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mMediaRecorder = new MediaRecorder(this);
            } else {

                mMediaRecorder = new MediaRecorder();
            }

            // Audio source and encoder are set under the same check, so without mic permission the
            // file is video-only.
            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            // Setter order follows MediaRecorder's rules: sources, then output format, then
            // encoders, size, frame rate and output file, then prepare.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            mMediaRecorder.setVideoSize(getScreenWidth(), getScreenHeight());
            mMediaRecorder.setVideoFrameRate(mFramerate);

            if (isUsingForeground()) {
                mMediaRecorder.setOutputFile(mCurrentVideoFile);
            } else {
                mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());
            }
            // 5 * 1024 * 1000 = 5,120,000 bits per second, about 5.1 Mbps.
            mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);

            // Max file size before the recording auto-stops
            mMediaRecorder.setMaxFileSize(mMaxFilesize);

            prepareRecorder();

            isInitialized = true;
        }
    }

    private void handleError(final Exception ex) {
        handleError(ex.getLocalizedMessage());
    }

    /**
     * Unity receives the message text through the lowercase-named "onRecordingError" method.
     */
    private void handleError(String stackTrace) { UnityPlayer.UnitySendMessage("ScreenRecorder", "onRecordingError", stackTrace); }

}
