/*
 * Stand-in for Google Play services' App Set API (com.google.android.gms.appset), which needs
 * Google's apps on the device. It hands out an id made at random once and kept on the device.
 */
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
