/*
 * Keeps the App Set ID in a static field so it can be read synchronously. init first loads the
 * last persisted value from private preferences, then asks Play services for the current ID and,
 * on success, replaces the cached value and persists it.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;

public class AppSetIdHelper {
    private static final String PREFS = "appsetid_prefs";
    private static final String KEY_ID = "appset_id";

    private static String cachedId = null;
    private static boolean initialized = false;

    public static void init(Context context) {
        if (initialized) return;
        // The flag is set before any work is done, so repeated calls never register a second
        // listener.
        initialized = true;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        cachedId = prefs.getString(KEY_ID, null);

        AppSetIdClient client = AppSet.getClient(context);
        client.getAppSetIdInfo().addOnSuccessListener(info -> {
            cachedId = info.getId();
            prefs.edit().putString(KEY_ID, cachedId).apply();
        });
    }

    public static String getAppSetId() {
        // Returns null before init, and also while nothing is stored and the first fetch has not
        // yet succeeded.
        return cachedId;
    }
}
