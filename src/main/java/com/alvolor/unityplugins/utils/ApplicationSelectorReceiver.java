/*
 * Copies the chosen component's package into the static ShareUtils.shareMethod; a broadcast
 * without a chosen component leaves the earlier value in place.
 */
package com.alvolor.unityplugins.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The share chooser broadcasts here with the component the user picked. Its package becomes the
 * share method that ShareUtils.onActivityResult reports.
 */
public class ApplicationSelectorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // EXTRA_CHOSEN_COMPONENT is the extra a chooser's result IntentSender is sent with.
        ComponentName picked = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (picked != null)
        {
            ShareUtils.shareMethod = picked.getPackageName();
        }
    }
}
