/*
 * Stand-in for the Play Store's install referrer client (com.android.installreferrer.api); the
 * store is not on this host. The referrer recorded at install is the system property
 * "install.referrer": the connection answers OK with it, or SERVICE_UNAVAILABLE where none is
 * recorded. Answers arrive on the main thread, as the store's do.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {}
    }

    public static final class Builder {
        Builder(Context context) {}

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Never calls onInstallReferrerServiceDisconnected, unlike the real client, which calls it
     * when the service connection drops.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        final String referrer = System.getProperty("install.referrer");
        connected = referrer != null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(
                connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE));
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) throw new IllegalStateException("Not connected to the install referrer service");
        return new ReferrerDetails(System.getProperty("install.referrer"));
    }

    public void endConnection() {
        connected = false;
    }
}
