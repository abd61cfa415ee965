/*
 * Records whether the app was opened from a widget by reading the "widget_open" string extra from
 * incoming intents, keeping that state until the caller clears it.
 */
package com.alvolor.unityplugins.utils;

import android.content.Intent;

public class WidgetIntentHelper {
    private static String lastWidgetIntentExtra = "";
    private static Boolean intentWidgetOpen = false;
    private static final String WIDGET_OPEN = "widget_open";

    public static String getLastWidgetIntentExtra() {
        return lastWidgetIntentExtra;
    }

    public static boolean isLastIntentWidgetOpen() {
        return intentWidgetOpen;
    }

    public static void handleNewIntent(Intent intent)
    {
        if(intent == null) return;

        // This becomes null when the intent lacks the extra. The flag, once set to true, stays
        // true until clearLastSavedWidgetExtra runs.
        lastWidgetIntentExtra = intent.getStringExtra(WIDGET_OPEN);
        if (lastWidgetIntentExtra != null && !lastWidgetIntentExtra.equals("")) {
            intentWidgetOpen = true;
        }
    }

    public static void clearLastSavedWidgetExtra() {
        lastWidgetIntentExtra = "";
        intentWidgetOpen = false;
    }
}
