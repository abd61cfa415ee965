/*
 * Asks for a permission type's platform permission, or sends the user to this app's details
 * settings, sharing REQUEST_CODE with the screens that receive the answer. requestPermission
 * writes to AppSettings.preferences before prompting, so those preferences must already be open.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import chat.AppSettings;

public class PermissionRequester {
    /** The request code both help-chat screens handle. */
    public static final int REQUEST_CODE = 113;

    /**
     * Asks for the type's permission and records that it was asked once, so the next save shows
     * the settings dialog instead of the explanation screen.
     */
    public static void requestPermission(Activity activity, PermissionType type) {
        // Written before the request; apply updates the in-memory preferences at once, so the flag
        // is readable even if the answer comes back immediately.
        AppSettings.preferences.edit().putBoolean(type.firstAskKey(), true).apply();
        ActivityCompat.requestPermissions(activity, new String[]{type.permission()}, REQUEST_CODE);
    }

    /** Opens this app's settings, where the type's permission can be granted. */
    public static void openPermissionSettings(PermissionType type) {
        Context context = Helpchatter.getContext();
        // The package URI points the details screen at this app rather than a list of all apps.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
