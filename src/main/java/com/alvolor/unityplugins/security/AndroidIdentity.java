/*
 * getUniqueIdentifier reads the id from a private preferences file and creates a random UUID on
 * first use, so setContext must run before any id is available.
 */
package com.alvolor.unityplugins.security;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An identifier of this installation: made once, kept in the app's preferences, and the same
 * across calls and restarts until the app's data is cleared.
 */
public class AndroidIdentity
{
    private static final String PREFS = "AndroidIdentity";
    private static final String KEY_ID = "unique_identifier";

    private static Application APPLICATION = null;

    public static void setContext(Application application)
    {
        APPLICATION = application;
    }

    /**
     * Returns null until setContext has run.
     */
    public static String getUniqueIdentifier()
    {
        if (APPLICATION == null) return null;

        SharedPreferences prefs = APPLICATION.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is returned to any
            // caller.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
