/*
 * Dismisses the owning HcAlertDialog on any button press, then, for the settings action, opens
 * this app's details settings for the photo-save permission type.
 */
package chat;

import android.content.DialogInterface;

import com.alvolor.helpchatter.PermissionRequester;
import com.alvolor.helpchatter.PermissionType;

/**
 * Action 0 closes the dialog; action 1 also opens the settings where the permission is granted.
 */
public class AlertButtonListener implements DialogInterface.OnClickListener {
    private final HcAlertDialog dialog;
    private final int action;

    public AlertButtonListener(HcAlertDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface ignored, int which) {
        dialog.dismiss();
        // Any action value other than 1 only dismisses.
        if (action == 1) {
            PermissionRequester.openPermissionSettings(PermissionType.SAVE_PHOTO);
        }
    }
}
