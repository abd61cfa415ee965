/*
 * Builds and shows a native two-button Android dialog over Unity's current activity, with its
 * title, message and button labels taken from the data object. The user's choice goes back to
 * Unity as a message sent to the game object named by the listener. The accept button calls the
 * listener's accept method. The cancel button and cancelling the dialog, for example with the back
 * key, both call the cancel method.
 */
package com.alvolor.unityplugins.alertview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class AlertViewPlugin {
    /**
     * Builds and shows the dialog in one call, so it is expected to run on the UI thread, as
     * Android dialogs require.
     */
    public static void showAlertView(AlertViewPluginData data, final AlertViewPluginListener listener)
    {
        Activity activity = UnityPlayer.currentActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(data.title)
                .setMessage(data.message)
                .setPositiveButton(data.acceptButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // UnitySendMessage takes the target object, the method name and one string
                        // argument; the argument is left empty because the method that is called
                        // already carries the outcome.
                        UnityPlayer.UnitySendMessage(listener.gameObjectName, listener.onAcceptFunctionName, "");
                    }
                })
                .setNegativeButton(data.cancelButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(listener.gameObjectName, listener.onCancelFunctionName, "");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog goes to the same Unity method as the cancel
                        // button, so the receiver can't tell the two apart.
                        UnityPlayer.UnitySendMessage(listener.gameObjectName, listener.onCancelFunctionName, "");
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
