/*
 * Dumps this process's logcat buffer to a file, overwriting it, then logs the path and shows a
 * toast. Any failure is only logged.
 */
package com.alvolor.unityplugins;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class AndroidLogcatSaver {
    public static void saveLogcat(String filePath) {
        try {
            // -d dumps the current buffer and exits, so reading stops at end of stream; --pid
            // limits output to this app's process.
            String command = "logcat -d -v threadtime --pid=" + android.os.Process.myPid();
            Process process = Runtime.getRuntime().exec(command);

            StringBuilder log = new StringBuilder();
            String line;

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = reader.readLine()) != null) {
                    log.append(line).append("\n");
                }
            }

            File logFile = new File(filePath);
            // FileWriter truncates an existing file at that path.
            try (FileWriter writer = new FileWriter(logFile)) {
                writer.write(log.toString());
                writer.flush();
            }

            Log.d("UnityLogCapture", "Log saved to: " + filePath);

            ToastUtility.showToast("Log saved: " + filePath, false);

        } catch (Exception e) {
            Log.e("UnityLogCapture", "Log capture failed: " + e.getMessage());
        }
    }
}
