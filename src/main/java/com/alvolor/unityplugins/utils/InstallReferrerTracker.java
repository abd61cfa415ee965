package com.alvolor.unityplugins.utils;

import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.unity3d.player.UnityPlayer;

/**
 * Reads the Play install referrer once and reports it through the callback. The connection is
 * ended after every handled response.
 */
public class InstallReferrerTracker implements InstallReferrerStateListener {

    protected static final String LOG_TAG = InstallReferrerTracker.class.getSimpleName();
    private static final String INSTALL_TRACKER_KEY = "InstallTrackerKey";

    //Install Referrer Callback object
    private InstallReferrerTrackerCallback referrerCallback;

    //Referrer Client Object from android play store sdk.
    private InstallReferrerClient referrerClient;

    //Constructor
    public InstallReferrerTracker(InstallReferrerTrackerCallback callback) {
        this.referrerCallback = callback;
    }

    //Init the connection
    public void connect() {
        // Failures here are only logged. The callback is never called, so the caller gets no
        // answer.
        try {

            //Init
            referrerClient = InstallReferrerClient.newBuilder(UnityPlayer.currentActivity.getApplicationContext()).build();

            //Start Connection
            referrerClient.startConnection(this);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception:" + e);
        }
    }

    /****** Install Referrer Listener Overrides ******/

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // The callback is notified before the connection is closed.
        this.referrerCallback.OnInstallReferrerResponseDisconnected();
        Log.d(LOG_TAG, "Install referrer - InstallReferrerServiceDisconnected");

        //End Connection
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Response codes other than OK and FEATURE_NOT_SUPPORTED (DEVELOPER_ERROR,
        // SERVICE_DISCONNECTED) are reported as unavailable; every response ends the connection.
        switch (responseCode) {

            //OK
            case InstallReferrerResponse.OK:
                // An empty or null referrer is not passed on, so the caller gets no callback at
                // all for it. A read exception is logged and reported as unavailable, and the
                // connection still ends below.
                try {
                    //Get Referrer data.
                    String referrer = referrerClient.getInstallReferrer().getInstallReferrer();

                    //Check if you have got the referrer data
                    if (!TextUtils.isEmpty(referrer)) {
                        //Pass the referrer data on to the callback
                        this.referrerCallback.OnInstallReferrerResponseSuccessful(referrer);
                        Log.d(LOG_TAG, "Install Referrer Received: " + referrer);
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception:" + e);
                    this.referrerCallback.OnInstallReferrerResponseUnavailable();
                }

                Log.d(LOG_TAG, "Connection Ended!");

                //End Connection
                referrerClient.endConnection();
                break;

            //FEATURE_NOT_SUPPORTED
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                this.referrerCallback.OnInstallReferrerResponseNotSupported();
                Log.d(LOG_TAG, "API not available on the current Play Store app");

                //End Connection
                referrerClient.endConnection();
                break;

            //SERVICE_UNAVAILABLE, and any other code
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
            default:
                this.referrerCallback.OnInstallReferrerResponseUnavailable();
                Log.d(LOG_TAG, "Install referrer - Connection couldn't be established.");

                //End Connection
                referrerClient.endConnection();
                break;
        }
    }
}
