/*
 * Checks the Localytics plugin against an SDK double that logs each call under the LocalyticsSDK
 * tag, so every test compares the ordered list of logged calls with what the plugin should
 * forward. Before each test the plugin's static flags and references are cleared, because they
 * survive between tests and would otherwise make the plugin look already integrated. The tests
 * cover automatic and classic integration, the effect of pausing uploads, the calls dropped before
 * integration, the forwarding of dimensions, pushes and events, and the stability of the
 * installation id that becomes the customer id.
 */
package com.alvolor.unityplugins.analytics.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.localytics.android.PushTrackingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest {
    private Activity activity;
    private Application application;
    /**
     * Count of SDK log entries already returned by sent(); it only grows, so each assertion sees
     * just the calls made since the previous look.
     */
    private int seen;

    @Before
    public void startGame() {
        activity = UnityHost.startUnity();
        application = activity.getApplication();
        // Resets the plugin's static state by field name; mIsInitilized must be spelled exactly as
        // the plugin's field is, or the reflective write cannot find it.
        for (String field : new String[]{"mIsInitilized", "mUploadingPaused"}) UnityHost.setStatic(LocalyticsPlugin.class, field, false);
        UnityHost.setStatic(LocalyticsPlugin.class, "APPLICATION", null);
        UnityHost.setStatic(LocalyticsPlugin.class, "CONTEXT", null);
        // The identity helper needs a context before getUniqueIdentifier can return an id; with
        // none it returns null, as the last test shows.
        AndroidIdentity.setContext(application);
    }

    /** What the SDK was told since the last look. */
    private List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSDK")) calls.add(item.msg);
        // Copies the unseen tail, for example entries 4 to 7 when seen is 4 and eight calls are
        // logged, then moves seen to the end; a call whose result is ignored therefore just
        // discards the pending calls.
        List<String> fresh = new ArrayList<>(calls.subList(seen, calls.size()));
        seen = calls.size();
        return fresh;
    }

    @Test
    public void autoIntegrateSetsTheCustomerAndTheFirstSessionSeedsTheDimensions() {
        String id = AndroidIdentity.getUniqueIdentifier();
        LocalyticsPlugin.autoIntegrate(application);
        // Automatic integration unpauses uploads, hands the installation id to the SDK as customer
        // id and registers a listener, with no session opened yet.
        assertEquals(List.of("pauseDataUploading false", "autoIntegrate", "setCustomerId " + id, "setAnalyticsListener"), sent());

        // Starting any activity reaches the plugin through lifecycle callbacks; only the first
        // session seeds dimensions 0, 2 and 3, and the second activity opens a session marked
        // first=false without them.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("onActivityResume Activity", "openSession first=true", "setCustomDimension 0 0",
                "setCustomDimension 2 0", "setCustomDimension 3 0-50"), sent());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("onActivityResume Activity", "openSession first=false"), sent());
    }

    @Test
    public void classicIntegrationPausedThenUploadResumed() {
        LocalyticsPlugin.integrate(application, true);
        assertEquals(List.of("pauseDataUploading true", "integrate", "setAnalyticsListener"), sent());
        // While uploads are paused the lifecycle and intent forwards send nothing at all.
        LocalyticsPlugin.onApplicationResume(activity);
        LocalyticsPlugin.onApplicationPause(activity);
        LocalyticsPlugin.onNewIntent(activity, new Intent());
        assertEquals(List.of(), sent());

        LocalyticsPlugin.pauseDataUploading(false);
        // Unpausing sends everything deferred in one go: customer id, the first session with its
        // seeded dimensions, then an upload.
        assertEquals(List.of("pauseDataUploading false", "setCustomerId " + AndroidIdentity.getUniqueIdentifier(),
                "openSession first=true", "setCustomDimension 0 0", "setCustomDimension 2 0", "setCustomDimension 3 0-50", "upload"), sent());
        LocalyticsPlugin.pauseDataUploading(true);
        LocalyticsPlugin.pauseDataUploading(false);
        // Pausing and unpausing again is drained unchecked so the next assertion covers only the
        // activity lifecycle.
        sent();
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(List.of("onActivityResume Activity", "openSession first=false", "onActivityPause Activity"), sent());

        // Forwarded by hand, the resume names the Unity host activity class; an intent carrying
        // the ll extra is handled as an opened push before the intent itself is passed on.
        LocalyticsPlugin.onApplicationResume(activity);
        LocalyticsPlugin.onNewIntent(activity, new Intent().putExtra("ll", "campaign"));
        assertEquals(List.of("onActivityResume UnityPlayerActivity", "openSession first=false",
                "handlePushNotificationOpened Bundle[{ll=campaign}]", "onNewIntent Bundle[{ll=campaign}]"), sent());
    }

    @Test
    public void nothingIsSentBeforeIntegration() {
        LocalyticsPlugin.setCustomDimension(1, "gold");
        LocalyticsPlugin.setPrivacyOptedOut(true);
        LocalyticsPlugin.setPushRegistraionId("token");
        LocalyticsPlugin.tagEvent(LocalyticsPlugin.createEventMap("level_up"));
        LocalyticsPlugin.handleFirebaseMessage(Map.of("ll", "1"));
        LocalyticsPlugin.pauseDataUploading(false);
        // Before integration the tracking intent is null, and of all the calls above only the
        // upload pause state is logged.
        assertNull(LocalyticsPlugin.getPushTrackingIntent(1, null));
        assertEquals(List.of("pauseDataUploading false"), sent());
    }

    @Test
    public void dimensionsOptOutPushAndEvents() {
        LocalyticsPlugin.integrate(application, false);
        sent();
        LocalyticsPlugin.setCustomDimension(1, "gold");
        LocalyticsPlugin.setPrivacyOptedOut(true);
        // A null registration id logs nothing; the real id is preceded by a fresh integrate call,
        // as is the Firebase message below.
        LocalyticsPlugin.setPushRegistraionId(null);
        LocalyticsPlugin.setPushRegistraionId("token");
        LocalyticsPlugin.handlePushNotificationOpened(new Intent().putExtra("ll", "opened"));
        Bundle received = new Bundle();
        received.putString("ll", "received");
        LocalyticsPlugin.tagPushReceivedEvent(received);
        LocalyticsPlugin.handleFirebaseMessage(Map.of("ll", "message"));
        HashMap<String, String> attributes = new HashMap<>(Map.of("level", "3"));
        LocalyticsPlugin.tagEvent(LocalyticsPlugin.createEventMap("level_up"));
        LocalyticsPlugin.tagEvent(LocalyticsPlugin.createEventMap("level_up", attributes, 5));
        // The JSON form nests attributes as an escaped JSON string and the customer value 3.0 is
        // logged as 3; with only a name the attributes log as empty braces.
        LocalyticsPlugin.tagEvent("{\"Name\":\"buy\",\"Attributes\":\"{\\\"item\\\":\\\"hat\\\"}\",\"CustomerValueIncrease\":3.0}");
        LocalyticsPlugin.tagEvent("{\"Name\":\"buy\"}");

        assertEquals(List.of("setCustomDimension 1 gold", "setPrivacyOptedOut true", "integrate", "setPushRegistrationId token",
                "handlePushNotificationOpened Bundle[{ll=opened}]", "tagPushReceivedEvent Bundle[{ll=received}]",
                "integrate", "handleFirebaseMessage {ll=message}", "tagEvent level_up {}", "tagEvent level_up {level=3} 5",
                "tagEvent buy {item=hat} 3", "tagEvent buy {}"), sent());

        // The pending intent opens the SDK's tracking activity with the received bundle's extras
        // copied onto it, and it is an activity pending intent rather than a broadcast.
        PendingIntent tracking = LocalyticsPlugin.getPushTrackingIntent(4, received);
        Intent opens = shadowOf(tracking).getSavedIntent();
        assertEquals(PushTrackingActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("received", opens.getStringExtra("ll"));
        assertTrue(shadowOf(tracking).isActivity());
    }

    @Test
    public void installationIdIsStableAcrossCallsAndRestarts() {
        String id = AndroidIdentity.getUniqueIdentifier();
        assertNotNull(id);
        assertEquals(id, AndroidIdentity.getUniqueIdentifier());
        // Clearing the context makes the id unavailable, yet setting it back returns the same id,
        // so the id does not depend on the helper staying set between calls.
        AndroidIdentity.setContext(null);
        assertNull(AndroidIdentity.getUniqueIdentifier());
        AndroidIdentity.setContext(application);
        assertEquals(id, AndroidIdentity.getUniqueIdentifier());
    }
}
