/*
 * Shows a short or long toast over the activity UnityPlayer currently reports, posting the work to
 * that activity's UI thread.
 */
package com.alvolor.unityplugins;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ToastUtility
{
    /**
     * Shows the text on the current Unity activity; toasts must be made on its UI thread.
     */
    public static void showToast(final String text, final boolean isLong)
    {
        // Read once at call time; a null current activity throws here.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(activity, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
