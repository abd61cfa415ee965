/*
 * Drives ApplicationExitInfoPlugin.getApplicationExitInfo against a Robolectric ActivityManager
 * seeded with exit records and checks the JSON string it returns. Each test starts the Unity host
 * so a current activity exists, seeds exits built by exit(), then parses the result. The checks
 * cover reason names, the ANR name picked from the trace, trace trimming, the count limit and the
 * error answer without an activity.
 */
package com.alvolor.applicationexitinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import com.alvolor.testing.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExitInfoPluginTest {

    /**
     * Starting the Unity host sets UnityPlayer.currentActivity; this activity's ActivityManager
     * shadow is where exits are seeded.
     */
    private ActivityManager activityManager() {
        Activity activity = UnityHost.startUnity();
        return activity.getSystemService(ActivityManager.class);
    }

    /**
     * Fields derive from the pid so records stay distinct: pid 11 gets timestamp 1011 and
     * description "exit 11", while pss 7 and rss 9 are shared.
     */
    private static ApplicationExitInfoBuilder exit(int pid, int reason) {
        return ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.alvolor.stackybirdandroid").setPid(pid).setReason(reason)
                .setTimestamp(1000L + pid).setDescription("exit " + pid).setImportance(100).setPss(7).setRss(9);
    }

    /**
     * Looks up by pid, so the tests don't depend on the list order.
     */
    private static JSONObject byPid(JSONArray list, int pid) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("pid") == pid) return list.getJSONObject(i);
        }
        throw new AssertionError("no exit with pid " + pid);
    }

    @Test
    public void reportsRecordedExitsWithTheAnrTrace() throws Exception {
        ActivityManager am = activityManager();
        // A main-thread trace whose first frame is platform code and second is the game's own; the
        // expected anrName is that second frame without the leading "at".
        String trace = "\"main\" prio=5 tid=1 Blocked\n"
                + "  at android.os.MessageQueue.nativePollOnce(Native Method)\n"
                + "  at com.alvolor.game.Loop.run(Loop.java:42)\n";
        shadowOf(am).addApplicationExitInfo(exit(11, ApplicationExitInfo.REASON_ANR)
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes())).build());
        shadowOf(am).addApplicationExitInfo(exit(12, ApplicationExitInfo.REASON_CRASH).build());

        // Asks for up to 10 exits; both seeded ones come back.
        JSONObject json = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(10));

        assertTrue(json.getBoolean("success"));
        JSONArray list = json.getJSONArray("exitInfoList");
        assertEquals(2, list.length());
        JSONObject anr = byPid(list, 11);
        assertEquals("ANR", anr.getString("reasonString"));
        assertEquals("com.alvolor.game.Loop.run(Loop.java:42)", anr.getString("anrName"));
        // The stored trace is the input with its trailing newline trimmed.
        assertEquals(trace.trim(), anr.getString("anrStackTrace"));
        assertEquals(1011L, anr.getLong("timestamp"));
        JSONObject crash = byPid(list, 12);
        assertEquals("CRASH", crash.getString("reasonString"));
        assertEquals("exit 12", crash.getString("description"));
        assertEquals(7L, crash.getLong("pss"));
        assertEquals("", crash.getString("anrName"));
    }

    @Test
    public void anrWithoutFramesOrTraceAndReasonNames() throws Exception {
        ActivityManager am = activityManager();
        // pid 21's trace has only a platform frame, so the fallback name applies while the trace
        // is still returned.
        shadowOf(am).addApplicationExitInfo(exit(21, ApplicationExitInfo.REASON_ANR)
                .setTraceInputStream(new ByteArrayInputStream("  at android.os.Looper.loop()\n".getBytes())).build());
        // pid 22 has no trace: the fallback name and an empty trace string.
        shadowOf(am).addApplicationExitInfo(exit(22, ApplicationExitInfo.REASON_ANR).build());
        // The test expects reason 14 reported as UNDEFINED, while a named reason keeps its
        // constant's name.
        shadowOf(am).addApplicationExitInfo(exit(23, 14).build());
        shadowOf(am).addApplicationExitInfo(exit(24, ApplicationExitInfo.REASON_USER_REQUESTED).build());

        JSONArray list = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(10)).getJSONArray("exitInfoList");

        assertEquals("Unknown ANR", byPid(list, 21).getString("anrName"));
        assertEquals("  at android.os.Looper.loop()", byPid(list, 21).getString("anrStackTrace"));
        assertEquals("Unknown ANR", byPid(list, 22).getString("anrName"));
        assertEquals("", byPid(list, 22).getString("anrStackTrace"));
        assertEquals("UNDEFINED", byPid(list, 23).getString("reasonString"));
        assertEquals("USER_REQUESTED", byPid(list, 24).getString("reasonString"));
    }

    @Test
    public void limitsTheCountAndAnswersAnErrorWithoutAnActivity() throws Exception {
        ActivityManager am = activityManager();
        shadowOf(am).addApplicationExitInfo(exit(31, ApplicationExitInfo.REASON_LOW_MEMORY).build());
        shadowOf(am).addApplicationExitInfo(exit(32, ApplicationExitInfo.REASON_LOW_MEMORY).build());
        // With two exits recorded, a limit of 1 returns exactly one.
        assertEquals(1, new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(1)).getJSONArray("exitInfoList").length());

        // Without a current activity the plugin answers with success false and an error message
        // instead of throwing.
        UnityPlayer.currentActivity = null;
        JSONObject error = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(10));
        assertFalse(error.getBoolean("success"));
        assertTrue(error.getString("error").startsWith("Error retrieving exit info"));
    }
}
