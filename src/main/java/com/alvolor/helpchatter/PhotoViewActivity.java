/*
 * Shows one chat message's image full screen in a zoomable view and lets the user save it to the
 * device's DCIM folder. The caller puts the message in the static pendingPhoto before starting the
 * activity. onCreate decodes its base64 data URL into currentBitmap and records the format in
 * imageExtension, and savePhoto reads both, so saving does nothing until onCreate has succeeded.
 * Saving writes a file directly before Android 10 and goes through MediaStore from Android 10 on.
 * Older versions may first go through a permission description screen or a settings dialog, coming
 * back through onActivityResult or onRequestPermissionsResult, and onStop reports a move to the
 * background to the chat screen.
 */
package com.alvolor.helpchatter;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;
import com.alvolor.stackybirdandroid.R;

import chat.AlertButtonListener;
import chat.AppSettings;
import chat.ChatMessage;
import chat.ChatRefresher;
import chat.ChatState;
import chat.HcAlertDialog;
import chat.PhotoDoubleTapListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoViewActivity extends AppCompatActivity {
    /**
     * Message to display, shared by every instance because it is static: its content must be a
     * data URL and its id names the saved file. Only the close button clears it; onDestroy leaves
     * it set.
     */
    public static ChatMessage pendingPhoto = null;
    /**
     * Stays null if the payload doesn't decode, which makes savePhoto do nothing. It is recycled
     * in onDestroy, so it must not be drawn or compressed after that.
     */
    public Bitmap currentBitmap = null;
    /**
     * Subtype from the data URL's MIME type, e.g. "png". The empty string set in the constructor
     * makes savePhoto refuse until onCreate fills it in.
     */
    public String imageExtension;
    public ImageButton closeButton;
    public ImageButton saveButton;
    /**
     * With its initial false, onCreate starts both the close and save buttons hidden.
     */
    public boolean controlsVisible = false;

    public PhotoViewActivity() {
        this.imageExtension = "";
    }

    @Override // android.app.Activity, androidx.appcompat.app.AppCompatActivity
    public final void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so the first inflation already uses it.
        int nightMode;
        switch (Helpchatter.getDayNightMode()) {
            case LIGHT:
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case DARK:
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        getDelegate().setLocalNightMode(nightMode);
        super.onCreate(savedInstanceState);
        // Hiding the action bar leaves the inflated layout as the only content on screen.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_photo_view);
        AppSettings.configureWindow(this, false);

        this.closeButton = findViewById(R.id.photo_view_close_botton);
        this.closeButton.setOnClickListener(this::onCloseClicked);
        this.closeButton.setVisibility(this.controlsVisible ? View.VISIBLE : View.GONE);
        this.saveButton = findViewById(R.id.photo_view_save_botton);
        // When saving isn't allowed, the save button is hidden and gets no listener, so it can't
        // start a save.
        if (Helpchatter.getInstance().canSavePhoto()) {
            this.saveButton.setOnClickListener(this::onSaveClicked);
            this.saveButton.setVisibility(this.controlsVisible ? View.VISIBLE : View.GONE);
        } else {
            this.saveButton.setVisibility(View.GONE);
        }
        // Without a pending photo the view stays empty and currentBitmap stays null, so savePhoto
        // later does nothing.
        if (pendingPhoto != null) {
            String dataUrl = pendingPhoto.content;
            // Splitting on colon, slash or semicolon turns "data:image/png;base64,..." into
            // ["data", "image", "png", "base64,..."], so index 2 is "png". Content with fewer than
            // three parts throws ArrayIndexOutOfBoundsException here.
            String[] dataUrlParts = dataUrl.split(":|/|;");
            this.imageExtension = dataUrlParts[2];
            PhotoView imageView = findViewById(R.id.photo_view_image);
            // Lets the user shrink the image to a tenth of its size or enlarge it sixfold.
            imageView.setMaximumScale(6.0f);
            imageView.setMinimumScale(0.1f);
            // Everything after the first comma is the payload.
            String base64 = dataUrl.substring(dataUrl.indexOf(",") + 1);
            // With no comma in the content, indexOf returns -1 and substring(0) passes the whole
            // string to the decoder.
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes it can't read as an image; the check below
            // then leaves the view blank.
            this.currentBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (this.currentBitmap != null) {
                imageView.setImageBitmap(this.currentBitmap);
            }
            imageView.setOnDoubleTapListener(new PhotoDoubleTapListener(this, imageView));
        }
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        super.onDestroy();
        // Recycling frees the pixel memory at once instead of waiting for garbage collection; the
        // field itself is not reset to null.
        if (this.currentBitmap != null) {
            this.currentBitmap.recycle();
        }
    }

    @Override // android.app.Activity
    public final void onStop() {
        super.onStop();
        // Finishing, or a configuration change such as rotation, isn't a move to the background.
        // Only other stops, e.g. switching to another app, reach the code below.
        if (isFinishing() || isChangingConfigurations()) {
            return;
        }
        // When HelpchatterActivity.current is null, nothing is reloaded and the chat state and
        // refresher are left as they are.
        HelpchatterActivity helpchatterActivity = HelpchatterActivity.current;
        if (helpchatterActivity != null) {
            ChatMessage currentMessage = helpchatterActivity.currentMessage;
            if (currentMessage != null) {
                helpchatterActivity.reloadMessage(currentMessage);
            }
            ChatState.instance.setInBackground(true);
            ChatRefresher.instance.pause();
        }
    }

    /**
     * Writes currentBitmap under the pending message's id. With no pending photo, no bitmap or an
     * empty extension, it returns without any feedback.
     */
    public final void savePhoto() {
        if (pendingPhoto != null && this.currentBitmap != null && !this.imageExtension.isEmpty()) {
            String state = Environment.getExternalStorageState();
            // When external storage isn't mounted, a dialog with a single OK button says so and
            // nothing is written.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                HcAlertDialog alertDialog = new HcAlertDialog(Helpchatter.getContext());
                alertDialog.setTitle(R.string.hc_storage_unavailable_title);
                alertDialog.setMessage(HcAlertDialog.localizedText(R.string.hc_storage_unavailable_message));
                AlertButtonListener okButtonClickListener = new AlertButtonListener(alertDialog, 0);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, HcAlertDialog.localizedText(R.string.hc_ok), okButtonClickListener);
                alertDialog.show();
                return;
            }

            // Before Android 10 the file goes straight into the public DCIM directory, which needs
            // WRITE_EXTERNAL_STORAGE; onSaveClicked deals with getting that permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                String directoryName = sdCard.getAbsolutePath() + File.separatorChar;
                File directory = new File(directoryName);
                // mkdir creates only the last path element. If it fails, the code logs the error,
                // shows the failure toast and stops.
                if (!directory.exists() && !directory.mkdir()) {
                    Helpchatter.getInstance().logError("PhotoViewActivity.onClickSaveButton: Error! Can't create directory: ".concat(directoryName));
                    Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                // For message id 42 and extension "png" this gives ".../DCIM/42.png".
                String fullPath = new StringBuilder(directoryName).append(pendingPhoto.id).append(".").append(this.imageExtension).toString();
                try (FileOutputStream fos = new FileOutputStream(fullPath)) {
                    // Only "jpg" and "jpeg" produce JPEG at quality 100. Every other extension,
                    // e.g. "gif", gets PNG data written under that extension.
                    if (this.imageExtension.equals("jpg") || this.imageExtension.equals("jpeg")) {
                        this.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } else {
                        this.currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    fos.close();
                    // Tell the media scanner about the new file so that it is
                    // immediately available to the gallery
                    MediaScannerConnection.scanFile(this, new String[]{fullPath}, null, null);
                    Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_saved, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_save_failed, Toast.LENGTH_LONG).show();
                }
             } else {
                // From Android 10 the image goes through MediaStore into DCIM as an entry owned by
                // this app, so no runtime storage permission is asked for.
                String photoName = String.valueOf(pendingPhoto.id);
                // The display name is the message id without an extension; the MIME type carries
                // the format, e.g. "image/png", with "jpg" given as "image/jpeg".
                ContentValues newImageDetails = new ContentValues();
                newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, photoName);
                newImageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (imageExtension.equals("jpg") ? "jpeg" : imageExtension));
                newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                newImageDetails.put(MediaStore.Images.Media.IS_PENDING, 0);
                ContentResolver contentResolver = getContentResolver();
                // insert returns the new entry's Uri, or null if the provider refuses the row.
                Uri photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImageDetails);
                // On a null Uri the older insertImage call is tried instead. It returns the new
                // item's location or null, and only a non-empty result counts as saved.
                if (photoUri == null) {
                    String path = MediaStore.Images.Media.insertImage(contentResolver, currentBitmap, photoName, "Helpchatter Image");
                    if (path != null && !path.isEmpty()) {
                         MediaScannerConnection.scanFile(this, new String[]{photoName}, null, null);
                         Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_saved, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                 try {
                     // The stream writes into the entry created above, using the same JPEG-or-PNG
                     // rule as the older branch.
                     OutputStream fos = contentResolver.openOutputStream(photoUri);

                     if(fos != null)
                     {
                         if (this.imageExtension.equals("jpg") || this.imageExtension.equals("jpeg")) {
                             this.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                         } else {
                             this.currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                         }
                         fos.close();
                     }

                     // Tell the media scanner about the new file so that it is
                     // immediately available to the gallery
                     MediaScannerConnection.scanFile(this, new String[]{photoName}, null, null);
                     Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_saved, Toast.LENGTH_LONG).show();
                 } catch (Exception ex)
                 {
                     // Any exception while opening or writing the stream, such as a
                     // FileNotFoundException for the Uri, ends with the failure toast.
                     ex.printStackTrace();
                     Toast.makeText(PhotoViewActivity.this, R.string.hc_photo_save_failed, Toast.LENGTH_LONG).show();
                 }
             }
        }
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the permission request's code leads to a save; other codes go to super only.
        if (requestCode == PermissionRequester.REQUEST_CODE) {
            savePhoto();
        }
    }

    public final void onCloseClicked(View view) {
        // Clearing the static message before finishing keeps a later launch from showing this
        // photo unless the caller sets a new one.
        pendingPhoto = null;
        finish();
    }

    public final void onSaveClicked(View view) {
        String firstAskKey;

        // From Android 10 on, saving starts at once because the MediaStore branch of savePhoto
        // needs no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            savePhoto();
        } else {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // If the permission is already granted to the application context, saving starts at
            // once.
            if (ContextCompat.checkSelfPermission(Helpchatter.getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                savePhoto();
            } else if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Already granted to this activity; nothing to do
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    firstAskKey = "HelpchatterWriteStoragePermissionFirstAsk";
                } else
                    firstAskKey = "HelpchatterStoragePermissionFirstAsk";

                // The flag defaults to false, so while it isn't stored as true, every click
                // without the permission opens the explanation screen. Once it is true, a dialog
                // offering the app settings is shown instead.
                boolean wasWriteStPermFirstAsk = AppSettings.preferences.getBoolean(firstAskKey, false);
                if(!wasWriteStPermFirstAsk) {
                    Intent permissionDescriptionIntent = new Intent(this, PermissionDescriptionActivity.class);
                    PermissionDescriptionActivity.permissionType = PermissionType.SAVE_PHOTO;
                    // Request code 30 is the one onActivityResult matches, and a RESULT_OK return
                    // there starts savePhoto.
                    startActivityForResult(permissionDescriptionIntent, 30);
                } else {
                    final HcAlertDialog dialog = new HcAlertDialog(this);
                    dialog.setTitle(R.string.hc_permission_required_title);
                    dialog.setMessage(HcAlertDialog.localizedText(R.string.hc_permission_required_message));
                    AlertButtonListener goToSettingsClickListener = new AlertButtonListener(dialog, 1);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, HcAlertDialog.localizedText(R.string.hc_go_to_settings), goToSettingsClickListener);
                    // The cancel button is given no listener of its own.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, HcAlertDialog.localizedText(R.string.hc_cancel), (DialogInterface.OnClickListener) null);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the description screen's code 30 with RESULT_OK saves; a cancelled or other result
        // leaves the photo unsaved and shows nothing.
        if(requestCode == 30) {
            if(resultCode == RESULT_OK)
            {
                savePhoto();
            }
        }
    }
}
