/*
 * Shows a native alert through the plugin and checks that each way of closing it sends the
 * matching Unity message as "object.method()" with an empty argument. The accept button calls the
 * accept function, while both the negative button and cancelling the dialog call the cancel
 * function.
 */
package com.alvolor.unityplugins.alertview;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertViewPluginTest {
    /**
     * Builds the dialog data and listener names, shows the alert, and returns the newest dialog
     * the shadow recorded.
     */
    private static AlertDialog show() {
        AlertViewPluginData data = new AlertViewPluginData();
        data.title = "Quit?";
        data.message = "Your run will be lost";
        data.acceptButtonTitle = "Quit";
        data.cancelButtonTitle = "Stay";
        AlertViewPluginListener listener = new AlertViewPluginListener();
        listener.gameObjectName = "QuitDialog";
        listener.onAcceptFunctionName = "OnQuit";
        listener.onCancelFunctionName = "OnStay";
        AlertViewPlugin.showAlertView(data, listener);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptCancelAndBackEachSendTheirMessage() {
        // Makes the Unity activity current so that the plugin has an activity to build the dialog
        // on.
        UnityHost.startUnity();
        AlertDialog dialog = show();
        assertEquals("Quit?", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog, as the back key does, sends the cancel message just like the
        // negative button.
        show().cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("QuitDialog.OnQuit()", "QuitDialog.OnStay()", "QuitDialog.OnStay()"), UnityHost.unityMessages());
    }
}
