/*
 * Explains to the user why a permission is needed before asking for it, filling the screen from
 * the static permissionType, which must be set before the activity is created. onCreate inflates
 * the layout, then fills icons, title, descriptions and buttons in turn; only SAVE_PHOTO has
 * content, and any other type leaves the icons and descriptions as laid out and the title empty.
 * Continue hands off to PermissionRequester, and the outcome returns through
 * onRequestPermissionsResult. A grant finishes with RESULT_OK carrying the type; a denial shows a
 * toast and, on the second denial, opens the permission settings.
 */
package com.alvolor.helpchatter.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.LocalizationManager;
import com.alvolor.helpchatter.PermissionRequester;
import com.alvolor.helpchatter.PermissionType;
import com.alvolor.helpchatter.R;

import java.util.Objects;

public class PermissionDescriptionActivity extends Activity {
    /**
     * Static, so it is shared by every instance and outlives this activity. Each setup method
     * calls requireNonNull on it, so creating the activity while it is null throws
     * NullPointerException.
     */
    public static PermissionType permissionType;
    /**
     * Denials seen by this instance only; a new instance starts again at 0. Its parity picks which
     * toast is shown.
     */
    public int denyCount = 0;

    /**
     * Sets the source and target icons of the pictured transfer; types other than SAVE_PHOTO keep
     * the layout's icons.
     */
    public final void updateIcons() {
        ImageView sourceImageView = findViewById(R.id.icon_source);
        ImageView targetImageView = findViewById(R.id.icon_target);

        switch (Objects.requireNonNull(PermissionDescriptionActivity.permissionType)) {
            case SAVE_PHOTO:
                sourceImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_white_image));
                targetImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_phone));

                break;
        }
    }

    public final void setupButtons() {
        findViewById(R.id.button_cancel).setOnClickListener((view) -> onBackPressed());
        // onRequestPermissionsResult below handles the results that carry
        // PermissionRequester.REQUEST_CODE.
        findViewById(R.id.button_continue).setOnClickListener((view) -> PermissionRequester.requestPermission(this, PermissionDescriptionActivity.permissionType));
    }

    public final void setupDescriptions() {
        ImageView icon1 = findViewById(R.id.description_icon_1);
        ImageView icon2 = findViewById(R.id.description_icon_2);

        TextView description1 = findViewById(R.id.permission_description_1);
        TextView description2 = findViewById(R.id.permission_description_2);

        switch (Objects.requireNonNull(PermissionDescriptionActivity.permissionType)) {
            case SAVE_PHOTO:
                description1.setText(LocalizationManager.getInstance().getLocalizedString(R.string.hc_permission_description_save_photo_1));
                icon1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_save));

                // SAVE_PHOTO needs a single description row, so the second row is removed from the
                // layout instead of being left blank.
                description2.setVisibility(View.GONE);
                icon2.setVisibility(View.GONE);

                break;
        }
    }
    public final void setupTitle() {
        TextView title = findViewById(R.id.permission_title);

        String titleText = "";
        switch (Objects.requireNonNull(PermissionDescriptionActivity.permissionType)) {
            case SAVE_PHOTO:
                titleText = LocalizationManager.getInstance().getLocalizedString(R.string.hc_permission_description_save_photo_tile);
                break;
        }

        title.setText(titleText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede the setup calls, because each looks up views by id and findViewById returns
        // null before a content view is set.
        setContentView(R.layout.activity_permission_description);

        updateIcons();
        setupTitle();
        setupDescriptions();
        setupButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only results for the permission request's code are handled; any other code is
            // ignored.
            case PermissionRequester.REQUEST_CODE:
                Intent intent = new Intent();
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An enum goes into the Intent through the Serializable overload, under the
                    // key "PermissionType".
                    intent.putExtra("PermissionType", permissionType);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {

                    // Worked sequence: the first denial (count 0) shows the notification message,
                    // and the second (count 1) shows the settings hint and then opens settings. A
                    // third denial (count 2) shows the notification message again.
                    Toast.makeText(this, (denyCount % 2 == 0) ? R.string.hc_permission_notification_message : R.string.hc_permission_hint_permission_setting, Toast.LENGTH_SHORT).show();
                    denyCount++;

                    // Equality rather than >= means settings open once per instance, on exactly
                    // the second denial.
                    if(denyCount == 2) {
                        PermissionRequester.openPermissionSettings(PermissionDescriptionActivity.permissionType);
                    }
                }
                break;
            default:
        }
    }
}
