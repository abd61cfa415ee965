/*
 * Checks PermissionHelper's static permission queries and requests against the activity UnityHost
 * starts. Robolectric shadows grant permissions, set rationale flags and read back the last
 * permission request or started intent. The helper's methods take no activity, so each test starts
 * the host first, and the helper acts on that activity. verifyStoragePermissions asks for two
 * permissions in one request, and asks nothing once both are granted.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void storageAndAudioPermissionsAllowedOnceGranted() {
        Activity activity = UnityHost.startUnity();
        // Nothing is granted on a fresh start, so both checks begin false.
        assertFalse(PermissionHelper.isStoragePermissionAllowed());
        assertFalse(PermissionHelper.isAudioRecordingPermissionAllowed());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);

        assertTrue(PermissionHelper.isStoragePermissionAllowed());
        assertTrue(PermissionHelper.isAudioRecordingPermissionAllowed());
        // Once the audio permission is granted, it is not reported as permanently denied.
        assertFalse(PermissionHelper.isAudioRecordingPermissionPermanentlyDenied());
    }

    @Test
    public void requestsGoToTheUnityActivityWithTheirCodes() {
        Activity activity = UnityHost.startUnity();
        PermissionHelper.makeStoragePermissionRequest();
        PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // The storage request asks for READ_MEDIA_VIDEO alone, under the helper's REQUEST_VIDEO
        // code.
        assertEquals(PermissionHelper.REQUEST_VIDEO, storage.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, storage.requestedPermissions);

        PermissionHelper.makeAudioRecordingPermissionRequest();
        assertEquals(PermissionHelper.REQUEST_AUDIO_RECORD, shadowOf(activity).getLastRequestedPermission().requestCode);

        PermissionHelper.verifyStoragePermissions();
        PermissionsRequest both = shadowOf(activity).getLastRequestedPermission();
        // The combined request uses code 1 and carries two permissions in a single request.
        assertEquals(1, both.requestCode);
        assertEquals(2, both.requestedPermissions.length);
    }

    @Test
    public void permanentlyDeniedWhileNotGrantedAndNoRationaleIsOffered() {
        Activity activity = UnityHost.startUnity();
        // With no grant and no rationale to show, the permission counts as permanently denied,
        // even though no request was ever made.
        assertTrue(PermissionHelper.isStoragePermissionPermanentlyDenied());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true);
        assertTrue(PermissionHelper.shouldShowRequestStoragePermissionRationale());
        // A rationale to show means the user can still be asked, so the permission is no longer
        // counted as permanently denied.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, false);
        // With the rationale cleared again, the granted state alone keeps the permission from
        // counting as permanently denied.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
        PermissionHelper.verifyStoragePermissions();
        // Both permissions are held, so verifyStoragePermissions sends no request at all.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void appInfoOpensThisAppsDetailsAndGrantIsSentToUnity() {
        Activity activity = UnityHost.startUnity();
        PermissionHelper.openAppInfo();
        // The settings screen is started from the application context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK, so the intent is read from the application's
        // started-activity queue.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // storagePermissionGranted only forwards a message to Unity, with no arguments.
        PermissionHelper.storagePermissionGranted();
        assertEquals(Collections.singletonList("PermissionHelper.OnStoragePermissionGranted()"), UnityHost.unityMessages());
    }
}
