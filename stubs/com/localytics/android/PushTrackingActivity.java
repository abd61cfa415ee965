/*
 * Stand-in for the Localytics SDK's push tracking activity (not served): it reports the opened
 * push and closes.
 */
package com.localytics.android;

import android.app.Activity;
import android.os.Bundle;

public class PushTrackingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localytics.handlePushNotificationOpened(getIntent());
        // Launches no app activity, unlike the SDK's.
        finish();
    }
}
