/*
 * A plain AlertDialog plus a string lookup through LocalizationManager, which needs
 * Helpchatter.setContext to have run first.
 */
package chat;

import android.app.AlertDialog;
import android.content.Context;

import com.alvolor.helpchatter.LocalizationManager;

public class HcAlertDialog extends AlertDialog {
    public HcAlertDialog(Context context) {
        super(context);
    }

    public static String localizedText(int id) {
        return LocalizationManager.getInstance().getLocalizedString(id);
    }
}
