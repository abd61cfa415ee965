/*
 * Checks the native popup manager's dialogs: a non-cancelable preloader that replaces any earlier
 * one, message boxes whose pipe-separated button labels come back to Unity as callbacks, HTML
 * messages with links that do not crash when nothing can open them, and the rating page launch.
 */
package com.alvolor.unityplugins.nativepopups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMNPManagerTest {
    private static AlertDialog message(String buttons) {
        // Shows a message box with the given button string and returns the dialog Robolectric saw
        // last, which is the one just shown.
        EMNPManager.ShowMessage("Rate us", "Enjoying the game?", buttons, 1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void preloaderShowsAndHides() {
        UnityHost.startUnity();
        EMNPManager.ShowPreloader("Loading", "Please wait", 2);
        Dialog first = ShadowDialog.getLatestDialog();
        // Showing a second preloader closes the first instead of stacking, and the one left
        // showing cannot be cancelled by the user.
        EMNPManager.ShowPreloader("Loading", "Still waiting", 2);
        assertFalse(first.isShowing());
        Dialog preloader = ShadowDialog.getLatestDialog();
        assertTrue(preloader.isShowing());
        assertFalse(shadowOf(preloader).isCancelable());

        EMNPManager.HidePreloader();
        assertFalse(preloader.isShowing());
    }

    @Test
    public void buttonsSendTheirLabelsAndBackSendsDismiss() {
        UnityHost.startUnity();
        AlertDialog one = message("OK");
        // With a single label only the positive button is used; the negative one is hidden.
        assertEquals(android.view.View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        message("Yes|No").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With this label string the neutral button sends Later.
        AlertDialog three = message("Yes||No|Later");
        three.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs any pending work so the callbacks are delivered before the
        // message list is read.
        ShadowLooper.idleMainLooper();
        AlertDialog back = message("Yes|No");
        // The back key closes the dialog and sends the dismiss action name instead of a label.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("AndroidPopUp.onPopUpCallBack(OK)", "AndroidPopUp.onPopUpCallBack(No)",
                "AndroidPopUp.onPopUpCallBack(Later)",
                "AndroidPopUp.onPopUpCallBack(com.alvolor.unityplugins.nativepopups.action.dismiss)"), UnityHost.unityMessages());
        assertFalse(back.isShowing());
    }

    @Test
    public void hyperlinkTextGetsLinksThatSurviveNoAppAndRatingOpensThePage() {
        Activity activity = UnityHost.startUnity();
        // The trailing true makes the message render as HTML with clickable links.
        EMNPManager.ShowMessage("Terms", "Read the <a href=\"https://example.org/terms\">terms</a>", "OK", 0, true);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        DefensiveURLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), DefensiveURLSpan.class);
        assertEquals("https://example.org/terms", links[0].getURL());
        // With activity checking on, starting an intent no activity resolves would throw, so the
        // click proves the link span tolerates having no app to open it.
        shadowOf(activity.getApplication()).checkActivities(true);
        links[0].onClick(text);

        shadowOf(activity.getApplication()).checkActivities(false);
        // The rating page is opened with ACTION_VIEW on exactly the given URI.
        EMNPManager.OpenAppRatingPage("market://details?id=com.alvolor.stackybirdandroid");
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals("market://details?id=com.alvolor.stackybirdandroid", rating.getDataString());
    }
}
