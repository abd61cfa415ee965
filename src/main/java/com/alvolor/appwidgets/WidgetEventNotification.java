/*
 * A widget provider for the live-event notification layout. It fills fresh views through a shared
 * WidgetManager for each placed instance and redraws all instances on update or options-changed
 * broadcasts.
 */
package com.alvolor.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.unity3d.player.R;

public class WidgetEventNotification extends StackyWidgetProvider {

    /**
     * Key passed to WidgetManager.setOnClickPendingIntent for this widget's tap action.
     */
    private static final String WIDGET_EVENT_OPEN = "widget_live_event_notification_open";
    
    /**
     * Returns early if any argument is null. Unlike the other widgets, it passes
     * largePlatformImage as the platform view id and calls updateLiveEventUIs instead of
     * updateWidgetTitleText.
     */
    private static void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            WidgetManager widgetManager) {

        if (context == null || appWidgetManager == null || widgetManager == null) {
            return;
        }

        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_event_notification
        );

        widgetManager.setOnClickPendingIntent(views, WIDGET_EVENT_OPEN);

        widgetManager.updateWidgetBackground(
                views,
                appWidgetId,
                R.id.backgroundImageView,
                R.id.largePlatformImage,
                appWidgetManager,
                WidgetEventNotification.class
        );

        widgetManager.updateWidgetCoinsText(views);
        widgetManager.updateSkinDisplay(views);
        widgetManager.updateLiveEventUIs(views);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // A single WidgetManager serves every instance id in this pass.
        WidgetManager widgetManager = new WidgetManager(context);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetManager);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first. After that, every instance of this provider is refreshed, not only
        // those named in the intent.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName eventNotificationComponent = new ComponentName(context, WidgetEventNotification.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(eventNotificationComponent);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }
}
