/*
 * A widget provider that shows the current weekday and month/day as text, along with the
 * background, skin, coins and title content applied through WidgetManager. updateAppWidget builds
 * fresh views, and updateUI fills them after resetting the shared calendar to now. onReceive
 * reacts to update and options-changed broadcasts by redrawing every instance of this provider.
 */
package com.alvolor.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.unity3d.player.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WidgetDate extends StackyWidgetProvider {
    private static final String WIDGET_DATE_OPEN = "widget_date_open";

    /**
     * Shared by all calls. updateUI resets it to the current time on each pass, and formatDate
     * reads whatever it holds, so formatting must come after that reset.
     */
    private static Calendar mCalendar = Calendar.getInstance();

    private static WidgetManager mWidgetManager;

    private static void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            WidgetManager widgetManager) {

        if (context == null || appWidgetManager == null || widgetManager == null) {
            return;
        }

        final RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_date
        );

        // The views must be fully filled before the push, because updateAppWidget sends them
        // exactly as they stand.
        updateUI(context, appWidgetId, appWidgetManager, views, widgetManager);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void updateUI(
            Context context,
            int appWidgetId,
            AppWidgetManager appWidgetManager,
            RemoteViews views,
            WidgetManager widgetManager) {
        mCalendar = Calendar.getInstance();

        // "EEEE" gives the full weekday name and "MM/dd" a zero-padded month and day, both in the
        // device's default locale. Both read the same calendar instant, so the two texts always
        // agree on the day.
        views.setTextViewText(R.id.dayOfWeekText, formatDate("EEEE"));
        views.setTextViewText(R.id.dateFormatText, formatDate("MM/dd"));

        widgetManager.setOnClickPendingIntent(views, WIDGET_DATE_OPEN);

        widgetManager.updateWidgetBackground(
                views,
                appWidgetId,
                R.id.backgroundImageView,
                R.id.platformImage,
                appWidgetManager,
                WidgetDate.class
        );

        widgetManager.updateSkinDisplay(views);
        widgetManager.updateWidgetCoinsText(views);
        widgetManager.updateWidgetTitleText(views);
    }

    /**
     * Each call creates its own SimpleDateFormat, so no formatter instance is shared between
     * calls.
     */
    private static String formatDate(String format) {
        SimpleDateFormat dateFormatter =
                new SimpleDateFormat(format, Locale.getDefault());
        return dateFormatter.format(mCalendar.getTime());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager widgetManager = new WidgetManager(context);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetManager);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first for every action. Then, for update and options-changed, all instances
        // of this provider are redrawn, not only the ids in the intent.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName dateComponent = new ComponentName(context, WidgetDate.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(dateComponent);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }
}
