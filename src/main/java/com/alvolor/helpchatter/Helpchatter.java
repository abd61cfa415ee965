/*
 * Keeps the chat's process-wide state in statics: the context handed in by setContext, which also
 * opens the preferences the other chat classes read, and a day/night mode that starts at
 * FOLLOW_SYSTEM. Its instance methods read no fields.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.util.Log;

import chat.AppSettings;

/**
 * The help chat's shared state: the activity that hosts it, given by HelpchatterPlugin, and its
 * display settings.
 */
public class Helpchatter {
    public enum DayNightMode { LIGHT, DARK, FOLLOW_SYSTEM }

    private static final Helpchatter instance = new Helpchatter();
    private static Context context;
    private static DayNightMode dayNightMode = DayNightMode.FOLLOW_SYSTEM;

    public static Helpchatter getInstance() {
        return instance;
    }

    /** Also opens the chat's preferences, which need a context. */
    public static void setContext(Context newContext) {
        context = newContext;
        // Each call reopens the preferences from the newest context; until the first call,
        // getContext returns null and AppSettings.preferences stays unset.
        AppSettings.preferences = newContext.getSharedPreferences("Helpchatter", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static DayNightMode getDayNightMode() {
        return dayNightMode;
    }

    public boolean canSavePhoto() {
        return true;
    }

    public void logError(String message) {
        Log.e("Helpchatter", message);
    }
}
