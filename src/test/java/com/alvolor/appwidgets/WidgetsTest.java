/*
 * Places each home-screen widget provider through the Unity host and reads back the views the
 * shadow AppWidgetManager recorded. Setup starts the game, routes widget broadcasts to the
 * providers, nulls PlayerPrefsUtils' static preferences and raises the save-file load flag, so
 * each test sees only the save JSON it writes. Time-of-day art is steered by moving the default
 * time zone, which is restored after every test.
 */
package com.alvolor.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.stackybirdandroid.R;
import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.utils.PlayerPrefsUtils;
import com.alvolor.unityplugins.utils.SharedSaveFileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Activity game;
    private ShadowAppWidgetManager homeScreen;

    @Before
    public void startGame() {
        game = UnityHost.startUnity();
        homeScreen = shadowOf(AppWidgetManager.getInstance(game));
        UnityHost.deliverWidgetBroadcastsByName(game.getApplication());
        // Nulled so a value from an earlier test isn't carried over.
        UnityHost.setStatic(PlayerPrefsUtils.class, "_UnityPlayerPreferences", null);
        // saveFile raises this again after each write, so the flag is set whenever the file
        // changes.
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to this hour by choosing the time zone. */
    private static void localHour(int hour) {
        // The offset in hours is the wanted hour minus the UTC hour, folded into -12..11: for hour
        // 23 at 05 UTC, floorMod(23 - 5 + 12, 24) - 12 = -6, and 05 - 6 wraps to 23. Minutes are
        // unchanged.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3_600_000, "widget test"));
    }

    private void saveFile(String json) {
        UnityHost.writeSaveFile(game, json);
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
    }

    private int place(Class<?> provider) {
        return UnityHost.placeWidget(game, provider);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id a drawable was created from, so art checks need no pixel
     * comparison.
     */
    private static int artOf(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void clockAndStackyShowCoinsSkinAndDayArt() {
        // A 7×5 PNG stored as base64 in EncodedSkinString; the Stacky widget's chicken image must
        // come back 7 pixels wide.
        Bitmap skin = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        skin.compress(Bitmap.CompressFormat.PNG, 100, png);
        saveFile("{\"CoinCount\":250,\"EncodedSkinString\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        // Noon local time selects the day art: grassland background and the plain platform.
        localHour(12);

        View clock = homeScreen.getViewFor(place(WidgetClock.class));
        View stacky = homeScreen.getViewFor(place(WidgetStacky.class));

        assertEquals("250", text(clock, R.id.coinText));
        assertEquals("Grassland", text(clock, R.id.titleBarText));
        assertEquals(R.drawable.widget_grassland_bg, artOf(clock, R.id.backgroundImageView));
        assertEquals(R.drawable.platform, artOf(stacky, R.id.platformImage));
        assertEquals(7, ((BitmapDrawable) ((ImageView) stacky.findViewById(R.id.playerchicken)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void dateWidgetAtNightWithoutASaveFile() {
        // No save file is written, so coins read 0; hour 23 selects the night background and
        // platform.
        localHour(23);
        View date = homeScreen.getViewFor(place(WidgetDate.class));

        // Expected texts use the same patterns and default locale at assertion time, so they match
        // whichever day the zone shift lands on.
        assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(Calendar.getInstance().getTime()), text(date, R.id.dayOfWeekText));
        assertEquals(new SimpleDateFormat("MM/dd", Locale.getDefault()).format(Calendar.getInstance().getTime()), text(date, R.id.dateFormatText));
        assertEquals("0", text(date, R.id.coinText));
        assertEquals("Starry Night", text(date, R.id.titleBarText));
        assertEquals(R.drawable.widget_night_background, artOf(date, R.id.backgroundImageView));
        assertEquals(R.drawable.night_platform, artOf(date, R.id.platformImage));
    }

    @Test
    public void eventWidgetShowsNoActiveOrUpcomingEvent() {
        // With no event in the save the widget shows its empty texts, hides the status, and hour 5
        // still gets the night platform art.
        localHour(5);
        int widgetId = place(WidgetEventNotification.class);
        View event = homeScreen.getViewFor(widgetId);
        assertEquals("No live event", text(event, R.id.eventTitle));
        assertEquals("", text(event, R.id.eventTagline));
        assertEquals("Check back soon for the next event.", text(event, R.id.eventDescription));
        assertEquals(View.INVISIBLE, event.findViewById(R.id.eventStatus).getVisibility());
        assertEquals(R.drawable.night_platform2, artOf(event, R.id.largePlatformImage));

        // Event dates are epoch seconds stored as strings: a start 60 s ago and an end an hour
        // ahead make the event live.
        long now = System.currentTimeMillis() / 1000;
        saveFile("{\"ActiveLiveEventId\":\"live_event_spring_festival\",\"ActiveLiveEventStartDate\":\"" + (now - 60)
                + "\",\"ActiveLiveEventEndDate\":\"" + (now + 3600) + "\"}");
        // Calls onUpdate directly with the existing id, so the redraw happens synchronously.
        new WidgetEventNotification().onUpdate(game, AppWidgetManager.getInstance(game), new int[]{widgetId});
        event = homeScreen.getViewFor(widgetId);
        assertEquals("Spring Festival", text(event, R.id.eventTitle));
        assertEquals("Bloom and stack!", text(event, R.id.eventTagline));
        assertEquals("Stack flower blocks for double coins.", text(event, R.id.eventDescription));
        assertEquals("LIVE NOW", text(event, R.id.eventStatusText));
        assertEquals(View.VISIBLE, event.findViewById(R.id.eventStatus).getVisibility());

        // The active event ended one second ago and an upcoming one starts in a minute, so the
        // status turns to COMING SOON.
        saveFile("{\"ActiveLiveEventId\":\"live_event_spring_festival\",\"ActiveLiveEventStartDate\":\"" + (now - 60)
                + "\",\"ActiveLiveEventEndDate\":\"" + (now - 1) + "\",\"UpcomingLiveEventId\":\"live_event_spring_festival\",\"UpcomingLiveEventStartDate\":\"" + (now + 60) + "\"}");
        new WidgetEventNotification().onUpdate(game, AppWidgetManager.getInstance(game), new int[]{widgetId});
        assertEquals("COMING SOON", text(homeScreen.getViewFor(widgetId), R.id.eventStatusText));
    }

    @Test
    public void aTapOpensTheGameWithTheWidgetsValue() {
        View stacky = homeScreen.getViewFor(place(WidgetStacky.class));
        // With a date widget placed after it, the Stacky widget's tap must still carry
        // widget_stacky_open.
        place(WidgetDate.class);
        stacky.findViewById(R.id.widgetParentLayout).performClick();
        Intent opened = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("com.alvolor.unity.CustomUnityPlayerActivity", opened.getComponent().getClassName());
        assertEquals("widget_stacky_open", opened.getStringExtra("widget_open"));
    }

    @Test
    public void anUpdateBroadcastRedrawsEveryPlacedWidgetOfThatKind() {
        int[] clocks = {place(WidgetClock.class), place(WidgetClock.class)};
        int date = place(WidgetDate.class);
        saveFile("{\"CoinCount\":9}");

        // The broadcast names only the first clock, yet the second must also show 9 while the date
        // widget keeps 0.
        game.sendBroadcast(new Intent(game, WidgetClock.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{clocks[0]}));
        // Delivers the queued broadcast before the views are read.
        ShadowLooper.idleMainLooper();

        assertEquals("9", text(homeScreen.getViewFor(clocks[0]), R.id.coinText));
        assertEquals("9", text(homeScreen.getViewFor(clocks[1]), R.id.coinText));
        assertEquals("0", text(homeScreen.getViewFor(date), R.id.coinText));
    }
}
