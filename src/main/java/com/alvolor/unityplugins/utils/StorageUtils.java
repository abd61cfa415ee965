/*
 * Resolves storage paths for the current Unity activity. One method returns an app-specific
 * external files directory, preferring removable storage when it is present. The other returns an
 * "images" folder inside the app cache, creating it if needed.
 */
package com.alvolor.unityplugins.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class StorageUtils {

    /* Checks if external storage is available for read and write */
    public static boolean IsExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts; read-only media returns false, which makes
        // GetExternalFilePath return null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static String GetExternalFilePath()
    {
        if(IsExternalStorageWritable())
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();

            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

            // externalFilesDirs[0] is the primary external storage
            // externalFilesDirs[1] is removable external storage
            if(externalFilesDirs.length > 1)
            {
                File externalFilesDir = externalFilesDirs[1];
                // The removable entry is null when that volume is unavailable, so the primary
                // app-specific directory is used instead.
                if(externalFilesDir == null) externalFilesDir = context.getExternalFilesDir(null);

                return externalFilesDir.getAbsolutePath();
            }
            else
            {
                File dir = context.getExternalFilesDir(null);
                String path = dir.getAbsolutePath();

                return path;
            }
        }

        return null;
    }

    public static String GetInternalScreenshotDirectoryPath()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        File cachedir = context.getCacheDir();
        String fileName = cachedir.toString() + File.separator + "images";

        File file = new File(fileName);
        // mkdirs also creates any missing parent folders; the path is returned whether or not
        // creation succeeded.
        if(!file.exists()) file.mkdirs();

        return fileName;
    }
}
