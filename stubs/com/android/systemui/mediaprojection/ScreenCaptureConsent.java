/*
 * Stand-in for the device's screen-capture prompt and the media projection it grants, which
 * Robolectric lacks. grant gives the prompt's answer when the user accepts: the result intent
 * that carries a projection, as the system's prompt returns it to onActivityResult. The
 * projection answers as the system's does for an app that may capture the screen.
 */
package com.android.systemui.mediaprojection;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.PermissionEnforcer;
import android.os.RemoteException;

public final class ScreenCaptureConsent {
    private ScreenCaptureConsent() {}

    public static Intent grant(Context context) {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection(context).asBinder());
        return new Intent().putExtras(extras);
    }

    private static final class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;

        Projection(Context context) {
            super(new PermissionEnforcer(context));
        }

        @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        @Override public void stop() throws RemoteException {
            if (callback != null) callback.onStop();
        }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Returns the flags unchanged, unlike the system's projection, which adjusts them by
         * projection type.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { this.callback = callback; }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { this.callback = null; }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        /**
         * Drops the cookie, so getLaunchCookie stays null, unlike the system's projection, which
         * keeps it.
         */
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        /**
         * Drops the task id, so getTaskId stays -1.
         */
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
