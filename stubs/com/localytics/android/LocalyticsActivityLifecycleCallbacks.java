/*
 * Stand-in for the Localytics SDK's lifecycle callbacks (not served): they hand each activity's
 * resume and pause to Localytics.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public LocalyticsActivityLifecycleCallbacks(boolean autoIntegrate) {}

    @Override public void onActivityResumed(Activity activity) { Localytics.onActivityResume(activity); }
    @Override public void onActivityPaused(Activity activity) { Localytics.onActivityPause(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
