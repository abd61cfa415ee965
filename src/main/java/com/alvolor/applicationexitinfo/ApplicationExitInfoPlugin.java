/*
 * Reads this app's recent process-exit records from Android's ActivityManager and returns them to
 * the Unity side as a JSON string. getApplicationExitInfo checks the API level, finds
 * getHistoricalProcessExitReasons by reflection and passes the list to convertExitInfoToJson. That
 * method reads each record's fields the same way and adds a readable reason name. For ANR exits it
 * also reads the trace stream and derives a short signature and a trimmed trace. Every path
 * returns JSON with a success flag, and failures come back as an error object from
 * createErrorResponse rather than as exceptions.
 */
package com.alvolor.applicationexitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationExitInfoPlugin {
    /**
     * Entry point called from Unity; maxNum is passed to the platform as the maximum number of
     * records. It relies on UnityPlayer.currentActivity being set, and if that fails the exception
     * is turned into an error response.
     */
    public static String getApplicationExitInfo(int maxNum) {
        // The exit-reason history API exists only from API 30, so older devices get an error
        // response and ActivityManager is never queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return createErrorResponse("ApplicationExitInfo API requires Android API 30+");
        }

        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            Method method = am.getClass().getMethod(
                    "getHistoricalProcessExitReasons",
                    String.class, int.class, int.class);

            // The package name limits results to this app, and pid 0 asks the platform for exits
            // of any of its processes. The unchecked cast holds because the platform method
            // returns a list of ApplicationExitInfo.
            List<Object> exitInfoList = (List<Object>) method.invoke(
                    am, context.getPackageName(), 0, maxNum);

            return convertExitInfoToJson(exitInfoList);

        } catch (Exception e) {
            // Any lookup or invocation failure, including one thrown inside the platform method,
            // ends here. A null exception message shows up as the text "null".
            return createErrorResponse("Error retrieving exit info: " + e.getMessage());
        }
    }

    /**
     * The result has the shape {"success":true,"exitInfoList":[...]}, with one object per record
     * in list order, and an empty list gives an empty array. An exception on any record outside
     * the ANR block discards every record and returns an error response instead.
     */
    private static String convertExitInfoToJson(List<Object> exitInfoList) {
        try {
            JSONObject response = new JSONObject();
            JSONArray infoArray = new JSONArray();

            Iterator<Object> iterator = exitInfoList.iterator();
            while (iterator.hasNext()) {
                Object exitInfo = iterator.next();
                JSONObject infoJson = new JSONObject();

                // Getters are resolved on each record's runtime class, so a record missing any one
                // of them throws and fails the whole conversion.
                Class<?> exitInfoClass = exitInfo.getClass();
                Method getReasonMethod = exitInfoClass.getMethod("getReason");
                Method getTimestampMethod = exitInfoClass.getMethod("getTimestamp");
                Method getPidMethod = exitInfoClass.getMethod("getPid");
                Method getProcessNameMethod = exitInfoClass.getMethod("getProcessName");
                Method getDescriptionMethod = exitInfoClass.getMethod("getDescription");
                Method getImportanceMethod = exitInfoClass.getMethod("getImportance");
                Method getPssMethod = exitInfoClass.getMethod("getPss");
                Method getRssMethod = exitInfoClass.getMethod("getRss");

                // invoke boxes each primitive result, so every cast must match the getter's exact
                // return type, or a ClassCastException aborts the list.
                int reason = (int) getReasonMethod.invoke(exitInfo);
                long timestamp = (long) getTimestampMethod.invoke(exitInfo);
                int pid = (int) getPidMethod.invoke(exitInfo);
                String processName = (String) getProcessNameMethod.invoke(exitInfo);
                String description = (String) getDescriptionMethod.invoke(exitInfo);
                int importance = (int) getImportanceMethod.invoke(exitInfo);
                long pss = (long) getPssMethod.invoke(exitInfo);
                long rss = (long) getRssMethod.invoke(exitInfo);

                infoJson.put("reason", reason);
                infoJson.put("reasonString", getReasonString(reason));
                infoJson.put("timestamp", timestamp);
                infoJson.put("pid", pid);
                infoJson.put("processName", processName);
                infoJson.put("description", description);
                infoJson.put("importance", importance);
                infoJson.put("pss", pss);
                infoJson.put("rss", rss);

                // Every record carries the keys anrName
                // and anrStackTrace, which are empty for non-ANR exits, so the consumer always
                // finds them.
                if (reason == ApplicationExitInfo.REASON_ANR) {
                    // A failure while reading one ANR trace is contained here, so that record is
                    // still emitted, with "Unknown ANR" and an empty trace.
                    try {
                        Method getTraceInputStreamMethod = exitInfoClass.getMethod("getTraceInputStream");
                        InputStream traceStream = (InputStream) getTraceInputStreamMethod.invoke(exitInfo);

                        // A null stream makes readInputStream return null, which the two
                        // extractors below turn into "Unknown ANR" and an empty string.
                        String stackTrace = readInputStream(traceStream);
                        String anrSignature = extractANRSignature(stackTrace);
                        String first100Lines = extractFirst100Lines(stackTrace);

                        infoJson.put("anrName", anrSignature);
                        infoJson.put("anrStackTrace", first100Lines);
                    } catch (Exception e) {
                        infoJson.put("anrName", "Unknown ANR");
                        infoJson.put("anrStackTrace", "");
                    }
                } else {
                    infoJson.put("anrName", "");
                    infoJson.put("anrStackTrace", "");
                }

                infoArray.put(infoJson);
            }

            response.put("success", true);
            response.put("exitInfoList", infoArray);
            return response.toString();

        } catch (Exception e) {
            return createErrorResponse("JSON parsing error: " + e.getMessage());
        }
    }

    /**
     * A reason code not listed here becomes "UNDEFINED", while the numeric reason is still sent
     * alongside it.
     */
    private static String getReasonString(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN: return "UNKNOWN";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            default: return "UNDEFINED";
        }
    }

    private static String createErrorResponse(String errorMessage) {
        try {
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            return errorResponse.toString();
        } catch (JSONException e) {
            // This fixed literal keeps the response parseable even if building the JSON object
            // itself throws.
            return "{\"success\":false,\"error\":\"JSON error\"}";
        }
    }

    private static String readInputStream(InputStream inputStream) {
        if (inputStream == null) return null;
        
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream, and an empty stream gives "". Try-with-resources closes the scanner and, with
        // it, the stream.
        try (Scanner scanner = new Scanner(inputStream).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first stack frame that mentions "com." as the ANR name. For a trace with "  at
     * java.lang.Object.wait(Native Method)" followed by "  at
     * com.game.Loader.run(Loader.java:42)", the first frame is skipped and
     * "com.game.Loader.run(Loader.java:42)" is returned.
     */
    private static String extractANRSignature(String stackTrace) {
        if (stackTrace == null || stackTrace.isEmpty()) return "Unknown ANR";
        
        String[] lines = stackTrace.split("\n");
        for (String line : lines) {
            if (line.trim().startsWith("at ") && line.contains("com.")) {
                // The trimmed line starts with "at ", so indexOf finds that leading occurrence,
                // and +3 skips past it.
                return line.substring(line.indexOf("at ") + 3).trim();
            }
        }
        return "Unknown ANR";
    }

    /**
     * Keeps at most 100 lines, joined with "\n" and with no trailing newline. A 250-line trace
     * yields its first 100 lines. A 3-line trace comes back whole, minus any trailing newlines,
     * which split drops.
     */
    private static String extractFirst100Lines(String stackTrace) {
        if (stackTrace == null || stackTrace.isEmpty()) return "";
        
        String[] lines = stackTrace.split("\n");
        StringBuilder result = new StringBuilder();
        int lineCount = Math.min(100, lines.length);
        
        for (int i = 0; i < lineCount; i++) {
            if (i > 0) result.append("\n");
            result.append(lines[i]);
        }
        
        return result.toString();
    }
}
