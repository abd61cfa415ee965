package com.alvolor.appwidgets;

import android.os.Build;

public class PendingIntentHelper
{
    public static int getMutability()
    {
        if (Build.VERSION.SDK_INT >= 31)
        {
            // FLAG_MUTABLE | FLAG_UPDATE_CURRENT; FLAG_MUTABLE is only available on version 31+
            return 0xA000000;
        }
        else
        {
            // Below 31 only FLAG_UPDATE_CURRENT; PendingIntents there default to mutable.
            return 0x8000000;
        }
    }
}
