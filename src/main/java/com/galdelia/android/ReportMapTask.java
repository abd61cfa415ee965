/*
 * Runnable that, when run, passes its stored event parameter map to sendEvent on the callback's
 * field a.
 */
package com.galdelia.android;

import java.util.HashMap;

/** Passes an event parameter map to the SDK. */
public final class ReportMapTask implements Runnable {
    public final GaldeliaSDK$2 callback;
    public final HashMap params;

    public ReportMapTask(GaldeliaSDK$2 sdk, HashMap params) {
        this.callback = sdk;
        this.params = params;
    }

    @Override
    public final void run() {
        HashMap params = this.params;
                callback.a.sendEvent(params);
    }

}
