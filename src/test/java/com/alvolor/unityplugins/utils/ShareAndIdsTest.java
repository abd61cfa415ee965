/*
 * Covers sharing through ShareUtils, AppSetIdHelper's cached id and InstallReferrerTracker's
 * callbacks under Robolectric. The share tests put a file under a provider root and call
 * ShareUtils. They then read the chooser intent the activity started and the content URI in the
 * wrapped intent's EXTRA_STREAM. The image test also replays the chosen-app broadcast and the
 * activity results, to check what reaches the receiver the test configured. The id and referrer
 * tests reset static state or set a system property before each run, so the order of the runs does
 * not matter.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alvolor.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndIdsTest {
    @Before
    public void forgetProviderRootsOfEarlierTests() {
        // Clears the cached file-provider roots so content URIs are built from the directories of
        // the activity this test starts, not an earlier one.
        UnityHost.clearFileProviderCache();
    }

    @Test
    public void shareAnImageThenTheChooserResultGoesToTheGamesReceiver() throws Exception {
        Activity activity = UnityHost.startUnity();
        // The screenshot directory falls under the provider's images root, which is why the
        // expected URI ends in images/score.png.
        File image = new File(StorageUtils.GetInternalScreenshotDirectoryPath(), "score.png");
        image.createNewFile();
        // Authority and receiver are set before Share, since the URI and the later result message
        // are built from them.
        ShareUtils.SetAuthority(activity.getPackageName() + ".provider");
        ShareUtils.SetReceiverClassName("ShareManager");
        ShareUtils.SetReceiverMethodName("OnShareResult");

        ShareUtils.Share(activity, "My best: 120", image.getPath());

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Share starts the chooser for a result under code 783, with the SEND intent carried
        // inside it as EXTRA_INTENT.
        assertEquals(783, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My best: 120", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.alvolor.stackybirdandroid.provider/images/score.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sends the chosen component to ApplicationSelectorReceiver, and idling the looper
        // delivers that broadcast before any result arrives.
        activity.sendBroadcast(new Intent(activity, ApplicationSelectorReceiver.class).putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat.app", "com.chat.app.ShareActivity")));
        shadowOf(Looper.getMainLooper()).idle();
        // An OK result reports the chosen package with Completed true, and a cancel reports an
        // empty Method with false; a result under another request code sends nothing.
        ShareUtils.onActivityResult(783, Activity.RESULT_OK, null);
        ShareUtils.onActivityResult(783, Activity.RESULT_CANCELED, null);
        ShareUtils.onActivityResult(1, Activity.RESULT_OK, null);

        assertEquals(List.of("ShareManager.OnShareResult({\"Method\":\"com.chat.app\",\"Completed\":true})",
                "ShareManager.OnShareResult({\"Method\":\"\",\"Completed\":false})"), UnityHost.unityMessages());
    }

    @Test
    public void shareAVideoThroughTheAppsProvider() throws Exception {
        Activity activity = UnityHost.startUnity();
        File video = new File(activity.getExternalFilesDir(null), "run.mp4");
        video.createNewFile();

        // ShareVideo takes no activity, so it starts the chooser from the activity UnityHost
        // started.
        ShareUtils.ShareVideo(video.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A file under getExternalFilesDir maps to the external_files root and is typed video/mp4.
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.parse("content://com.alvolor.stackybirdandroid.provider/external_files/run.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void appSetIdIsTheSameAcrossCallsAndRestarts() {
        Activity activity = UnityHost.startUnity();
        // Clears the static flag and cached id so init runs as on a first launch.
        UnityHost.setStatic(AppSetIdHelper.class, "initialized", false);
        UnityHost.setStatic(AppSetIdHelper.class, "cachedId", null);
        AppSetIdHelper.init(activity);
        // The id arrives through work posted to the main thread, so the looper is idled before the
        // id is read.
        shadowOf(Looper.getMainLooper()).idle();
        String id = AppSetIdHelper.getAppSetId();
        assertNotNull(id);
        // A second init on a helper that is already set up keeps the same id.
        AppSetIdHelper.init(activity);
        assertEquals(id, AppSetIdHelper.getAppSetId());

        // Forgetting the static state again acts as a restart: the stored id is served at once,
        // before any posted work runs, and it stays the same after the looper is idled.
        UnityHost.setStatic(AppSetIdHelper.class, "initialized", false);
        UnityHost.setStatic(AppSetIdHelper.class, "cachedId", null);
        AppSetIdHelper.init(activity);
        assertEquals("the stored id serves at once", id, AppSetIdHelper.getAppSetId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, AppSetIdHelper.getAppSetId());
    }

    private static List<String> referrerAnswers(String recorded) {
        List<String> answers = new ArrayList<>();
        InstallReferrerTrackerCallback game = new InstallReferrerTrackerCallback() {
            public void OnInstallReferrerResponseSuccessful(String referrer) { answers.add("referrer " + referrer); }
            public void OnInstallReferrerResponseNotSupported() { answers.add("not supported"); }
            public void OnInstallReferrerResponseUnavailable() { answers.add("unavailable"); }
            public void OnInstallReferrerResponseDisconnected() { answers.add("disconnected"); }
        };
        // The recorded referrer goes in through the install.referrer system property; null leaves
        // it unset, and the last assertion below expects that run to end as unavailable.
        if (recorded == null) System.clearProperty("install.referrer"); else System.setProperty("install.referrer", recorded);
        try {
            UnityHost.startUnity();
            new InstallReferrerTracker(game).connect();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Cleared in finally so a failing run cannot leave a referrer behind for the next call
            // or test.
            System.clearProperty("install.referrer");
        }
        return answers;
    }

    @Test
    public void installReferrerRecordedEmptyOrUnavailable() {
        assertEquals(List.of("referrer utm_source=store&utm_campaign=spring"), referrerAnswers("utm_source=store&utm_campaign=spring"));
        // An empty referrer produces no callback at all, not a success with an empty string.
        assertTrue("an empty referrer is not passed on", referrerAnswers("").isEmpty());
        assertEquals(List.of("unavailable"), referrerAnswers(null));
    }
}
