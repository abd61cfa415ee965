/*
 * Fills a widget's RemoteViews from the shared save file and the local clock: day or night art and
 * title, coin count, player skin bitmap, live-event text, and a tap action that opens the app. Day
 * runs from hour 6 up to but not including hour 18 in the device's default time zone, and every
 * other hour picks the night variants. Only updateWidgetBackground pushes views to the
 * AppWidgetManager; the other update methods only change the RemoteViews they are given, so those
 * changes show only once the views are pushed afterwards.
 */
package com.alvolor.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.utils.SharedSaveFile;
import com.alvolor.unityplugins.utils.SharedSaveFileHelper;
import com.unity3d.player.R;

import java.util.Calendar;

public class WidgetManager {
    private static final int MORNING_HOUR = 6; // 6 AM
    private static final int EVENING_HOUR = 18; // 6 PM

    private static final int PENDING_INTENT_ID = 1000;

    /**
     * Used for resources, package lookups and reading the shared save file, and held for the
     * manager's lifetime.
     */
    private Context mContext;

    // Intent extra key passed to the launched activity when the widget is tapped
    public static final String WIDGET_OPEN = "widget_open";

    public WidgetManager(Context context){
        mContext = context;
    }

    /* Return image used for widget background based on time of day */
    private int getBackgroundResource(){
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hour 6 picks the day image and 17 still does, while 18 and 5 fall through to night; the
        // other time-of-day helpers use the same window.
        if(currentHour >= MORNING_HOUR) {
            if (currentHour < EVENING_HOUR) {
                return R.drawable.widget_grassland_bg;
            }
        }

        return R.drawable.widget_night_background;
    }

    private String getLevelThemeString() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if(currentHour >= MORNING_HOUR) {
            if (currentHour < EVENING_HOUR) {
                return mContext.getString(R.string.app_widget_grassland);
            }
        }

        return mContext.getString(R.string.app_widget_starry);
    }

    /* Return image used for widget event layout platform based on time of day */
    private int getEventNotifImageResource(){
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if(currentHour >= MORNING_HOUR) {
            if (currentHour < EVENING_HOUR) {
                return R.drawable.platform2;
            }
        }

        return R.drawable.night_platform2;
    }

    /* Return image used for widget platform based on time of day */
    private int getPlatformImageResource(){
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if(currentHour >= MORNING_HOUR) {
            if (currentHour < EVENING_HOUR) {
                return R.drawable.platform;
            }
        }

        return R.drawable.night_platform;
    }

    /* Update day/night theme of the widget based on time of day */
    public void updateWidgetBackground(RemoteViews view, int appWidgetId, int backgroundViewId, int platformViewId, AppWidgetManager manager, Class cls){
        // Event-notification widgets get their own platform art; any other class, including null,
        // gets the standard platform.
        int platformImageResource = cls == WidgetEventNotification.class ? getEventNotifImageResource() : getPlatformImageResource();
        view.setImageViewResource(platformViewId, platformImageResource);
        view.setImageViewResource(backgroundViewId, getBackgroundResource());
        // Pushes the whole RemoteViews, including anything other methods set on it earlier.
        manager.updateAppWidget(appWidgetId, view);
    }

    /* Update coin count on the widgets */
    public void updateWidgetCoinsText(RemoteViews view) {
        SharedSaveFile sharedSaveFile = SharedSaveFileHelper.GetSharedSaveFile(mContext);

        // A missing save file shows 0 coins rather than leaving the previous text.
        int coinCount = 0;
        if(sharedSaveFile != null){
            coinCount = sharedSaveFile.CoinCount;
        }

        view.setTextViewText(R.id.coinText, Integer.toString(coinCount));
    }

    public void updateWidgetTitleText(RemoteViews view) {
        SharedSaveFileHelper.GetSharedSaveFile(mContext);

        // The title follows the same day/night window as the background.
        view.setTextViewText(R.id.titleBarText, getLevelThemeString());
    }

    /* Update skin used by the player */
    public void updateSkinDisplay(RemoteViews view) {
        SharedSaveFile sharedSaveFile = SharedSaveFileHelper.GetSharedSaveFile(mContext);
        // Without a save file the current skin image stays as it was.
        if(sharedSaveFile == null){
            return;
        }
        String skinBitmapInBase64 = sharedSaveFile.EncodedSkinString;
        // An absent or empty skin string likewise keeps the current image.
        if(skinBitmapInBase64 != null && !skinBitmapInBase64.isEmpty()) {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null when the bytes are not a decodable image.
            byte[] imageBytes = Base64.decode(skinBitmapInBase64, Base64.DEFAULT);
            Bitmap playerBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            view.setImageViewBitmap(R.id.playerchicken, playerBitmap);
        }
    }

    public void updateLiveEventUIs(RemoteViews remoteView) {
        SharedSaveFile sharedSaveFile = SharedSaveFileHelper.GetSharedSaveFile(mContext);

        // Both helpers return false for a null save file, so sharedSaveFile is non-null in every
        // branch below that reads it.
        boolean isUpcomingEventAvailable = isUpcomingEventAvailable(sharedSaveFile);
        boolean isActiveEventAvailable = isActiveEventAvailable(sharedSaveFile);

        if(!isUpcomingEventAvailable && !isActiveEventAvailable){
            updateNoLiveEventTextUI(remoteView);
            // INVISIBLE hides the status badge but keeps its space in the layout.
            remoteView.setViewVisibility(R.id.eventStatus, View.INVISIBLE);
            return;
        }

        // An active event wins over an upcoming one when both are present.
        if(isActiveEventAvailable){
            updateLiveEventTextUI(remoteView, sharedSaveFile.ActiveLiveEventId);
            remoteView.setViewVisibility(R.id.eventStatus, View.VISIBLE);
            remoteView.setTextViewText(R.id.eventStatusText, mContext.getString(R.string.widget_event_active));
        }
        else if(isUpcomingEventAvailable){
            updateLiveEventTextUI(remoteView, sharedSaveFile.UpcomingLiveEventId);
            remoteView.setViewVisibility(R.id.eventStatus, View.VISIBLE);
            remoteView.setTextViewText(R.id.eventStatusText, mContext.getString(R.string.widget_event_upcoming));
        }
    }

    private boolean isUpcomingEventAvailable(SharedSaveFile sharedSaveFile) {
        if(sharedSaveFile == null){
            return false;
        }

        boolean isValidId = sharedSaveFile.UpcomingLiveEventId != null && !sharedSaveFile.UpcomingLiveEventId.equals("");
        // A null or empty start date counts as not yet passed, so a valid id alone is enough to
        // make the event upcoming.
        boolean isNotStarted = !epochTimeHasPassed(sharedSaveFile.UpcomingLiveEventStartDate);
        return isValidId && isNotStarted;
    }

    private boolean isActiveEventAvailable(SharedSaveFile sharedSaveFile) {
        if(sharedSaveFile == null){
            return false;
        }

        boolean isValidId = sharedSaveFile.ActiveLiveEventId != null && !sharedSaveFile.ActiveLiveEventId.equals("");
        // Needs the start to have passed and the end not to have passed; a missing end date never
        // passes, so the event stays active with no end, while a missing start date means it is
        // never active.
        boolean isEventInProgress = epochTimeHasPassed(sharedSaveFile.ActiveLiveEventStartDate) && !epochTimeHasPassed(sharedSaveFile.ActiveLiveEventEndDate);
        return isValidId && isEventInProgress;
    }

    public void updateNoLiveEventTextUI(RemoteViews view){
        view.setTextViewText(R.id.eventTitle, mContext.getString(R.string.widget_event_fallback));
        view.setTextViewText(R.id.eventTagline, "");
        view.setTextViewText(R.id.eventDescription, mContext.getString(R.string.widget_event_fallback_description));
    }

    public void updateLiveEventTextUI(RemoteViews view, String eventID){
        view.setTextViewText(R.id.eventTitle, getEventTitle(eventID));
        view.setTextViewText(R.id.eventTagline, getEventTagLine(eventID));
        view.setTextViewText(R.id.eventDescription, getEventDescription(eventID));
    }

    /**
     * Event id "abc" reads the string resources named "abc", "abc.tagline" and "abc.description",
     * and each missing one becomes an empty string.
     */
    private String getEventTitle(String eventID) {
        return getStringWithIdentifier(eventID);
    }

    private String getEventTagLine(String eventID) {
        return getStringWithIdentifier(eventID + ".tagline");
    }

    private String getEventDescription(String eventID) {
        return getStringWithIdentifier(eventID + ".description");
    }

    private String getStringWithIdentifier(String identifier) {
        // getIdentifier returns 0 when the app's package has no string resource with this name,
        // and that case yields "" instead of throwing.
        int resID = mContext.getResources().getIdentifier(identifier, "string", mContext.getPackageName());
        if (resID != 0) {
            return mContext.getString(resID);
        }

        return "";
    }

    public static boolean epochTimeHasPassed(String epochTimeString) {
        if(epochTimeString == null || epochTimeString.equals("")){
            return false;
        }

        // The value is in seconds since the epoch, and non-numeric text throws
        // NumberFormatException.
        long epochDate = Long.parseLong(epochTimeString);
        long currentTimeMillisecondsSinceEpoch = System.currentTimeMillis();
        long currentTimeSecondsSinceEpoch = (currentTimeMillisecondsSinceEpoch / 1000); // time in seconds
        // The comparison is strict: at 1700000000500 ms the current time is 1700000000 s, so
        // "1700000000" has not yet passed and "1699999999" has.
        return currentTimeSecondsSinceEpoch > epochDate;
    }

    public void setOnClickPendingIntent(RemoteViews view, String widgetOpenResult) {
        PackageManager pm = mContext.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
        // If package cannot be found for some reason, or main launch activity is null
        // Manually add the activity instead, store the widget_open result in the intent
        if (intent == null) {
            intent = new Intent(mContext, CustomUnityPlayerActivity.class);
        }

        // widgetOpenResult must be non-null because its hashCode forms the request code below; its
        // value reaches the opened activity as the WIDGET_OPEN extra.
        intent.putExtra(WIDGET_OPEN, widgetOpenResult);

        // A request code per widgetOpenResult gives each widget kind its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not hand one widget's extra to another.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, PENDING_INTENT_ID + widgetOpenResult.hashCode(), intent, PendingIntentHelper.getMutability());
        // The widget's root layout becomes the tap target, so a tap anywhere on it fires this
        // intent.
        view.setOnClickPendingIntent(R.id.widgetParentLayout, pendingIntent);
        Log.d("WidgetManager", "setOnClickPendingIntent: " + view);
    }
}
