/*
 * Posts local notifications and relays taps on them to the Unity object "NotificationController".
 * show() wraps each notification's extras in a broadcast PendingIntent aimed at
 * NotificationClickHandler, which passes the tapped intent back to onClick, where it is only
 * stored in a static list. EnableSystem flushes that list as JSON, and once enabled each
 * OnApplicationResume flushes it again, so taps arriving before EnableSystem wait until it runs.
 * Two helpers check and open the system notification settings for the app.
 */
package com.alvolor.unityplugins.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alvolor.unityplugins.utils.AppInfo;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
    // region Constants
    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.unity.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";
    // endregion Constants

    // region Fields
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();

    private static boolean paused = false;
    /**
     * Set by EnableSystem and never cleared here; until then OnApplicationResume sends nothing.
     */
    private static boolean enabled = false;
    // endregion Fields

    // region Public Methods
    public static void EnableSystem()
    {
        enabled = true;
        // Delivers any taps recorded before the system was enabled.
        SendPendingLocalNotificationIntents();
    }

    public static void show(Context context, Intent notificationIntent, int requestCode, Bitmap smallBitmap)
    {
        // Acquire the notification manager
        android.app.NotificationManager notificationMgr = (android.app.NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationMgr == null)
            return;

        // Read notification fields
        int notificationID = notificationIntent.getIntExtra("id", 0);
        String title = notificationIntent.getStringExtra("title");
        String message = notificationIntent.getStringExtra("message");

        // Prepare an broadcast intent to know when the notification is clicked on
        Intent notificationBroadcastIntent = new Intent(context, NotificationClickHandler.class);
        notificationBroadcastIntent.putExtra("request_code", requestCode);
        // The action includes the title, so notifications with different titles get distinct
        // PendingIntents even with the same requestCode; with FLAG_UPDATE_CURRENT a matching
        // existing one has its extras replaced.
        notificationBroadcastIntent.setAction("notification_title_" + title);
        // Copying every extra lets the click handler and createJSONObjectFromIntent read id, type
        // and value later.
        if (notificationIntent.getExtras() != null)
            notificationBroadcastIntent.putExtras(notificationIntent.getExtras());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationBroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Above API level 23, use the platform Notification.Builder
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.notification_app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);


            // On API 26 and later a notification needs a channel to be shown, so the channel is
            // registered with the same id on every call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                                                                  NOTIFICATION_CHANNEL_NAME,
                                                                                  android.app.NotificationManager.IMPORTANCE_DEFAULT);

                // Add the notification channel to the notification manager
                notificationMgr.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            // Show notification
            notificationMgr.notify(notificationID, builder.build());
        }
        else
        {
            // Up to API level 23, use NotificationCompat.Builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // Show notification
            notificationMgr.notify(notificationID, builder.build());
        }
    }

    public static boolean areNotificationsEnabled()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null)
        {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openNotificationSetting() throws ActivityNotFoundException
    {
        // Uses the application context of the current Unity activity; the method returns without
        // doing anything if it is null.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null)
        {
            return;
        }

        // Bring up the app's notification settings from the main activity
        String packageName = AppInfo.getPackageName(context);

        // Prepare the intent to launch the notification preference screen
        Intent launchIntent = new Intent();
        // The intent is started from the Unity activity rather than the application context, so no
        // new-task flag is needed; if no screen handles the action, ActivityNotFoundException
        // reaches the caller.
        launchIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        // Before API 26 the settings screen is addressed by the "app_package" and "app_uid"
        // extras; from API 26 Settings.EXTRA_APP_PACKAGE is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Legacy extras identifying the app
            launchIntent.putExtra("app_package", packageName);
            launchIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        else
        {
            // Use the APP NOTIFICATION intent
            launchIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        }

        // Launch the notification preference screen
        UnityPlayer.currentActivity.startActivity(launchIntent);
    }

    /**
     * Only records the intent; Unity receives it on the next flush.
     */
    public static void onClick(Intent intent)
    {
        localNotificationIntents.add(intent);
    }

    public static void OnApplicationResume()
    {
        // Resuming always clears paused, but queued taps are sent only after EnableSystem has run.
        paused = false;
        if (enabled)
        {
            SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause()
    {
        paused = true;
    }
    // endregion Public Methods

    // region Private Methods
    private static void SendPendingLocalNotificationIntents()
    {
        for (Intent intent : localNotificationIntents)
        {
            SendUnityNotificationMessage(intent);
        }

        // Cleared after the loop so each stored tap is sent once.
        localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent)
    {
        UnityPlayer.UnitySendMessage("NotificationController", "OnNotificationReceived",
                createJSONStringFromIntent(intent));
    }

    private static JSONObject createJSONObjectFromIntent(Intent intent)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Example: id 7, type "reward", value "10" gives
            // {"ID":7,"CustomData":"{\"Type\":\"reward\",\"Value\":\"10\"}"}; CustomData holds
            // JSON text, not a nested object.
            json.put("ID", intent.getIntExtra("id", 0));

            // Store notification custom data
            JSONObject custom = new JSONObject();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            // If either type or value is missing, CustomData becomes the text "{}".
            if (type != null && value != null)
            {
                custom.put("Type", type);
                custom.put("Value", value);
            }

            json.put("CustomData", custom.toString());
        }
        catch (JSONException e)
        {
            // On failure the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    private static String createJSONStringFromIntent(Intent intent)
    {
        JSONObject json = createJSONObjectFromIntent(intent);
        if (json == null)
        {
            return "{}";
        }
        return json.toString();
    }
    // endregion Private Methods
}
