/*
 * Maps each permission need to the platform permission and preference key for the running SDK
 * level; from TIRAMISU on both change, so a first ask recorded on an older level is not found
 * under the newer key.
 */
package com.alvolor.helpchatter;

import android.Manifest;
import android.os.Build;

public enum PermissionType {
    SAVE_PHOTO;

    /** The permission to ask for, and the preference key that records the first ask. */
    String permission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    String firstAskKey() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "HelpchatterStoragePermissionFirstAsk" : "HelpchatterWriteStoragePermissionFirstAsk";
    }
}
