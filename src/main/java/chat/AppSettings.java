/*
 * Holds chat state shared in statics: a preferences handle set by Helpchatter.setContext and read
 * by the plugin and permission code, and a fullscreen window setup.
 */
package chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;

public class AppSettings {
    /** The chat's preferences, opened when Helpchatter gets its context. */
    public static SharedPreferences preferences;

    /** Screens without the status bar draw over the whole display. */
    public static void configureWindow(Activity activity, boolean showStatusBar) {
        if (!showStatusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
