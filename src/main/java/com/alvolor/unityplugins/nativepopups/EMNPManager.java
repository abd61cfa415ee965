/*
 * Shows native Android popups for Unity: a non-cancellable progress dialog held in a static field,
 * message dialogs passed to a dispatcher, and a view opened from a URL. A numeric theme code
 * chooses the dialog style, and the launcher activity from the utility class hosts each popup.
 * ShowPreloader and HidePreloader share the progress field, and each new preloader dismisses the
 * one before it.
 */
package com.alvolor.unityplugins.nativepopups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;

public class EMNPManager {
	private static ProgressDialog progress;
	private static AlertDialog _dialog;
	
    /**
     * Codes 1 to 4 map to device-default light, material dark, material light and material dark
     * again. Any other code, 0 included, falls back to the device-default dark dialog, and 4 gives
     * the same theme as 2.
     */
    private static int GetPlatformDependentTheme(int theme)
    {
        int platformTheme = android.R.style.Theme_DeviceDefault_Dialog;
        switch (theme)
        {
            case 1:
            	platformTheme =  android.R.style.Theme_DeviceDefault_Light_Dialog;
                break;
            case 2:
            	platformTheme =  android.R.style.Theme_Material_Dialog;
                break;
            case 3:
            	platformTheme =  android.R.style.Theme_Material_Light_Dialog;
                break;
            case 4:
            	platformTheme =  android.R.style.Theme_Material_Dialog;
                break;    
        }

        return platformTheme;
    }
    
    public static void ShowPreloader(String titleMessage, String message, int theme) 
    {
    	Log.d("AndroidNative", "ShowPreloader: ");
        int platformTheme = GetPlatformDependentTheme(theme);
        
        // A preloader still on screen is dismissed before the static field is overwritten.
        if(progress != null) {
            progress.dismiss();
        }
        // Wrapping the launcher activity in a ContextThemeWrapper is what applies the chosen theme
        // to the dialog.
        progress = new ProgressDialog(new ContextThemeWrapper(EMNPUtils.GetLauncherActivity(), platformTheme));
        progress.setTitle(titleMessage);
        progress.setMessage(message);
        progress.show();
        // Setting this after show still takes effect, because the flag is checked when the back
        // key is pressed, so the dialog stays up until HidePreloader.
        progress.setCancelable(false);
    }

    public static void HidePreloader() 
    {
    	Log.d("AndroidNative", "HidePreloader: ");
        // If no preloader was ever shown, the call only logs.
        if(progress != null) {
            // dismiss() detaches the dialog's window; a later ShowPreloader makes a new dialog.
            progress.dismiss();
        	}
    }
    
    public static void ShowMessage(final String title, final String message, final String button, final int theme, boolean localize)
    {
        Log.d("AndroidNative", "ShowMessage: " + title + " " + message + " " + button);
        final int platformTheme = GetPlatformDependentTheme(theme);
        // The theme is resolved here, so the dispatcher gets a platform style resource rather than
        // the numeric code; the localize flag passes through unchanged.
        EMNPDialogDispatcher dispatcher = new EMNPDialogDispatcher(title, message, button, platformTheme, localize);
        dispatcher.display();
    }

    /**
     * Calls the five-argument form with localization turned off.
     */
    public static void ShowMessage(final String title, final String message, final String button, final int theme) 
    {
    	ShowMessage(title, message, button, theme, false);
    }

    @SuppressLint("NewApi")
    public static void OpenAppRatingPage(String url) 
    {
        Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Any activity that handles ACTION_VIEW for this URI may open it; startActivity throws
        // ActivityNotFoundException if none does.
        EMNPUtils.GetLauncherActivity().startActivity(intent);
    }
}
