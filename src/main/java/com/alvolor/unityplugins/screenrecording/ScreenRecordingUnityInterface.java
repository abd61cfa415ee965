/*
 * Gives Unity static entry points that all forward to one lazily created ScreenRecordingHandler.
 * Only init and startRecording create that handler; the other calls return early, or false, while
 * it is null, so setters called before either are dropped. The activity's onActivityResult and
 * onDestroy must be forwarded here for the capture prompt and cleanup to work.
 */
package com.alvolor.unityplugins.screenrecording;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordingUnityInterface
{

    /**
     * Single handler shared by every static call; null until init runs.
     */
    private static ScreenRecordingHandler sHandler;

    /**
     * Repeated calls keep the existing handler and its settings.
     */
    public static void init()
    {
        if(sHandler != null)
            return;

        sHandler =  new ScreenRecordingHandler();
    }
    /**
     * Ignores all arguments and just sends an empty message to OnPermissionResponse on the Unity
     * object "ScreenRecorder".
     */
    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        UnityPlayer.UnitySendMessage("ScreenRecorder","OnPermissionResponse","");
    }

    public static void onDestroy()
    {
        if(sHandler == null)
            return;

        sHandler.onDestroy();
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(sHandler == null)
            return;

        sHandler.onActivityResult(requestCode,resultCode,data);
    }
    public static void startRecording()
    {
        // Calling init here makes startRecording the one control that works without a prior init.
        init();
        if(!sHandler.canStartRecording())
            return;
        sHandler.startRecording();
    }

    public static void stopRecording()
    {
        if(sHandler == null)
            return;

        if (!sHandler.canUseRecording())
            return;
        sHandler.stopRecording();
    }

    public static void resumeRecording()
    {
        if(sHandler == null)
            return;

        if (!sHandler.canUseRecording())
            return;
        sHandler.resumeRecording();
    }

    public static void pauseRecording() {
        if(sHandler == null)
            return;

        if (!sHandler.canUseRecording())
            return;
        sHandler.pauseRecording();
    }
    public static void saveRecording(String fileName) {
        if(sHandler == null)
            return;

        if (!sHandler.canUseRecording())
            return;

        sHandler.saveRecording(fileName);
    }
    /**
     * No canUseRecording check here; the handler applies it before deleting.
     */
    public static void deleteCurrentVideo() {
        if(sHandler == null)
            return;
        sHandler.deleteCurrentVideo();
    }

    public static boolean isDeviceCapableOfRecordingVideo() {
        return ScreenRecordingHandler.isDeviceCapableOfVideoRecording();
    }

    public static boolean isRecording(){
        // Reports false when the handler was never created.
        return sHandler != null && sHandler.isRecording();
    }

    public static void setScreenSize(int width, int height) {
        if(sHandler == null)
            return;

        sHandler.setScreenSize(width, height);
    }

    public static void setFramerate(int framerate) {
        if(sHandler == null)
            return;

        sHandler.setFramerate(framerate);
    }

    public static void setMaxFilesize(long maxFilesize) {
        if(sHandler == null)
            return;

        sHandler.setMaxFilesize(maxFilesize);
    }
}
