/*
 * Loads the shared save file from the Unity player preferences and caches it in a static field.
 * The public ShouldLoadSharedSaveFile flag gates reloading: setting it back to true makes the next
 * call read the preferences again.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SharedSaveFileHelper {
    private static SharedSaveFile _SaveFile;
    public static Boolean ShouldLoadSharedSaveFile = true;

    public static SharedSaveFile GetSharedSaveFile(Context context)
    {
        // This check and the one inside LoadSaveFromSharedSaveFile read the same flag, so a single
        // call reads the preferences at most once.
        if(ShouldLoadSharedSaveFile){
            _SaveFile = LoadSaveFromSharedSaveFile(context);
        }
        return _SaveFile;
    }

    private final static String StackyBirdSharedSaveFileKey = "STACKY_BIRD_SHARED_SAVE_FILE";

    // Reads the save file from the Unity player prefs once; later calls return the cached copy
    public static SharedSaveFile LoadSaveFromSharedSaveFile(Context context)
    {
        if(!ShouldLoadSharedSaveFile){
            return _SaveFile;
        }

        Log.d("SharedSaveFileHelper", "Loading SharedSaveFile");

        SharedPreferences sharedPref = PlayerPrefsUtils.GetUnityPlayerPrefs(context);

        // A missing key yields an empty string, which still goes through decoding and parsing.
        String jsonString = sharedPref.getString(StackyBirdSharedSaveFileKey, "");
        Log.d("SharedSaveFileHelper", "Json String from prefs: " + jsonString);

        jsonString = DecodeUrl(jsonString);
        Log.d("SharedSaveFileHelper", "Decoded String from prefs: " + jsonString);

        _SaveFile = SharedSaveFile.fromJson(jsonString);

        ShouldLoadSharedSaveFile = false;

        return _SaveFile;
    }

    public static String DecodeUrl(String url)
    {
        String decodedURL = null;
        try {
            // Decodes percent escapes and turns plus signs into spaces, so "a%20b+c" becomes "a b
            // c". If UTF-8 were unsupported, the result would stay null and null would be passed
            // on.
            decodedURL = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedURL;
    }
}
