/*
 * Bridges a Unity game to a bound Android screen-recording service. startRecording starts and
 * binds the ScreenRecording service. Once it connects, the stored width, height, frame rate and
 * max file size are pushed to it, and it either shares the screen at once or opens the system
 * screen-capture prompt. The activity result must be forwarded to onActivityResult, which reports
 * the user's choice to the Unity object "ScreenRecorder" and hands a grant to the service. The
 * other controls act only while bound and on API 26 or newer; save, delete and a denied prompt end
 * the service and unbind.
 */
package com.alvolor.unityplugins.screenrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordingHandler
{
    private static final String TAG = "ScreenRecordingHandler";
    private static final String BASE = "com.alvolor.unityplugins.screenrecording.ScreenRecordingHandler";


    /**
     * Request code for the screen-capture prompt; onActivityResult logs and ignores any other
     * code.
     */
    private static final int PERMISSION_CODE = 1;
    /**
     * Assigned only in onServiceConnected and read only while mBound is true.
     */
    private ScreenRecording mScreenRecordingService;

    /**
     * Capture settings, 0 until their setters run; they are copied into the service only when the
     * connection is made.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mFramerate;
    private long mMaxFilesize;


    protected Activity getContext()
    {
        return UnityPlayer.currentActivity;
    }


    /**
     * True from onServiceConnected until endRecordingService or a disconnect; every call into
     * mScreenRecordingService is guarded by it.
     */
    private boolean mBound = false;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (requestCode != PERMISSION_CODE) {

            Log.e(TAG, "Unknown request code: " + requestCode);
            return;
        }
        // On a denial Unity is told false and the service started for this attempt is ended, so
        // the next startRecording begins from an unbound state.
        if (resultCode != Activity.RESULT_OK) {

            Log.e(TAG, "Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }

        // If the service disconnected before the user answered, the result is dropped and Unity
        // receives no message.
        if(mBound)
        {
            sendRecordingPermissionUnityMessage(true);
            mScreenRecordingService.onActivityResult(resultCode, data);
        }
    }
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the recording service; cast the IBinder and get the service instance
            ScreenRecording.ScreenRecorderBinder binder = (ScreenRecording.ScreenRecorderBinder) service;
            mScreenRecordingService = binder.getService();
            mBound = true;


            // Settings are read at connect time, so later setter calls do not reach this service
            // instance.
            mScreenRecordingService.setScreenDimensions(mScreenWidth,mScreenHeight);
            mScreenRecordingService.setFramerate(mFramerate);
            mScreenRecordingService.setMaxFilesize(mMaxFilesize);


            // An existing projection means capture was already granted for this service, so
            // recording starts without a prompt.
            if(mScreenRecordingService.getMediaProjection() != null)
            {
                mScreenRecordingService.shareScreen();
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }

                // No projection yet: ask the user for screen capture permission
                Activity context = getContext();
                if(context == null)
                    return;
                // The user's answer comes back through onActivityResult with PERMISSION_CODE.
                context.startActivityForResult(mScreenRecordingService.getProjectionManager().createScreenCaptureIntent(), PERMISSION_CODE);

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    private void bindToScreenRecordingServiceAndStartRecording() {
        Context context = getContext();
        if(context == null)
            return;
        // Start and bind to the recording service
        Intent intent = new Intent(context, ScreenRecording.class);
        // Starting the service as well as binding keeps it alive independently of the binding;
        // from API 26 it is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else
        {
            context.startService(intent);
        }

        // The connection arrives asynchronously in onServiceConnected, so mBound is still false
        // when this method returns.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    public void onDestroy()
    {
        endRecordingService();
    }

    public void startRecording()
    {
        if(!canStartRecording())
            return;
        //start a new recording
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();



    }
    public void stopRecording()
    {


        if (!canUseRecording())
            return;
        mScreenRecordingService.stopRecording(true);

    }

    public void resumeRecording() {
        if (!canUseRecording())
            return;
        mScreenRecordingService.resumeScreenRecording();
    }

    public void pauseRecording() {
        if (!canUseRecording())
            return;
        mScreenRecordingService.pauseScreenRecording();

    }
    /**
     * After saving, the service is ended and unbound, so further controls do nothing until
     * startRecording runs again.
     */
    public void saveRecording(String fileName) {

        if (!canUseRecording())
            return;

        Activity context = getContext();

        mScreenRecordingService.saveCurrentVideoFile(context,fileName);
        endRecordingService();

    }

    public void deleteCurrentVideo() {
        if (!canUseRecording())
            return;
        mScreenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }


    public  boolean canUseRecording()
    {

        if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        Activity context = getContext();


        return context != null && mBound;
    }
    /**
     * Unlike canUseRecording this does not require a binding, since startRecording ends any
     * existing one itself.
     */
    public  boolean canStartRecording()
    {

        if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        Activity context = getContext();


        return context != null;
    }



    public static boolean isDeviceCapableOfVideoRecording()
    {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    public boolean isRecording()
    {
        if (!canUseRecording())
            return false;
       return mScreenRecordingService.isRecording();

    }


    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public void setFramerate(int framerate) {
        mFramerate = framerate;
    }

    public void setMaxFilesize(long maxFilesize) {
        mMaxFilesize = maxFilesize;
    }


    private void endRecordingService()
    {

        // Does nothing when not bound, so repeated calls are harmless.
        if(!mBound)
            return;

        mScreenRecordingService.endService();
        Context context = getContext();
        // With no current activity the unbind is skipped, but mBound is still cleared below.
        if(context != null && mConnection != null)
        {
            context.unbindService(mConnection);
        }

        mBound = false;
    }

    private void sendRecordingPermissionUnityMessage(boolean permissionGranted)
    {
        // Sent as the string "true" or "false" to onScreenStartRecordingPromptEnabled on the Unity
        // object "ScreenRecorder".
        String message = permissionGranted ? "true" : "false";
        UnityPlayer.UnitySendMessage("ScreenRecorder","onScreenStartRecordingPromptEnabled",message);
    }

}
