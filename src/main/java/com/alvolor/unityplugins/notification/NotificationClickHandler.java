/*
 * Handles the broadcast fired when a notification posted by NotificationManager.show is tapped. It
 * reopens the app through its launcher intent with the notification's extras, then queues the
 * tapped intent with NotificationManager.onClick so Unity receives it later.
 */
package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alvolor.unityplugins.utils.AppInfo;

public class NotificationClickHandler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Call the application launcher intent
        String packageName = AppInfo.getPackageName(context);
        // Nothing is launched or queued when the package name or launch intent can't be found.
        if (packageName == null)
            return;

        // Setup the intent
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
            return;

        // Get the extra parameters
        Bundle extras = intent.getExtras();
        if (extras != null)
            launchIntent.putExtras(extras);

        // Relaunch the application and catch the intent
        context.startActivity(launchIntent);
        NotificationManager.onClick(intent);
    }
}
