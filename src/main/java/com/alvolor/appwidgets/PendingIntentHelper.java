package com.alvolor.appwidgets;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentHelper
{
    public static int getMutability()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // FLAG_MUTABLE is only available on version 31+
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        else
        {
            // PendingIntents below 31 default to mutable.
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }
}
