/*
 * Checks and requests runtime permissions for storage and audio recording on the current Unity
 * activity. For storage it picks video media access or external-storage write access depending on
 * the Android version. It can also open the app's system settings page and notify Unity that
 * storage was granted. Request calls return immediately; the user's answer arrives later through
 * the activity's permission-result callback, tagged with one of the request codes below, so
 * callers must check again afterwards.
 */
package com.alvolor.unityplugins.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionHelper
{
    /**
     * These codes come back to the activity's permission-result callback, which uses them to tell
     * the video, audio and write-storage requests apart.
     */
    public  static final int REQUEST_VIDEO = 114;
    public  static final int REQUEST_AUDIO_RECORD = 113;
    public  static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Used only by verifyStoragePermissions, which asks for both entries of PERMISSIONS_STORAGE in
     * one request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The storage permission that the checks read: from Android 13 (TIRAMISU) video media
     * access, on older versions write access.
     */
    private static String storagePermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
        return Manifest.permission.READ_MEDIA_VIDEO;
      }
      return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public static boolean isStoragePermissionAllowed() {
      return isPermissionAllowed(storagePermission());
    }

    public static boolean isStoragePermissionPermanentlyDenied()
    {
        return isPermissionPermanentlyDenied(storagePermission());
    }

    public static boolean isAudioRecordingPermissionPermanentlyDenied()
    {
        return isPermissionPermanentlyDenied(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean shouldShowRequestStoragePermissionRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, storagePermission());
    }

    public static void makeStoragePermissionRequest()
    {
      // Mirrors storagePermission so the request matches what the checks read, and gives each
      // branch its own request code.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
        makePermissionRequest(Manifest.permission.READ_MEDIA_VIDEO, REQUEST_VIDEO);
      }
      else
      {
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
      }
    }

    public static boolean isAudioRecordingPermissionAllowed()
    {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    public static void makeAudioRecordingPermissionRequest()
    {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }

    private static boolean isPermissionAllowed(String permissionName)
    {
        // The application context is enough here because a permission grant applies to the whole
        // app package.
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        return ContextCompat.checkSelfPermission(applicationContext, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
    private static boolean isPermissionPermanentlyDenied(String permissionName)
    {
        if (isPermissionAllowed(permissionName))
        {
            return false;
        }

        // A permission that is not granted and has no rationale to show is reported as permanently
        // denied. The platform also gives no rationale before the first request, so a permission
        // that was never asked for reports true here as well.
        return !ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissionName);
    }

    private static void makePermissionRequest(String permissionName, int requestCode)
    {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permissionName}, requestCode);
    }

    public static void openAppInfo()
    {
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        try
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + applicationContext.getPackageName()));
            // Needed because the settings activity is started from the application context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Used when no activity handles the app details screen; it opens the general list of
            // installed apps instead.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        }
    }

    public static void storagePermissionGranted()
    {
        UnitySendMessageStoragePermissionGranted();
    }

    private static void UnitySendMessageStoragePermissionGranted()
    {
        // Unity delivers this to a GameObject named PermissionHelper, calling its
        // OnStoragePermissionGranted method with an empty string.
        UnityPlayer.UnitySendMessage("PermissionHelper", "OnStoragePermissionGranted", "");
    }

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions() {
        // Check if we have write permission
        boolean hasPermission = isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If write access is missing, both read and write access are requested together under
        // request code 1.
        if (!hasPermission) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
