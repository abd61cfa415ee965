/*
 * A widget provider for the main widget layout. It sets the tap action, background, coins and skin
 * through a shared WidgetManager for each placed instance. On update or options-changed
 * broadcasts, onReceive fetches every instance id of this provider and hands them to onUpdate,
 * which rebuilds and pushes each widget's views.
 */
package com.alvolor.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.unity3d.player.R;

public class WidgetStacky extends StackyWidgetProvider {
    /**
     * Key passed to WidgetManager.setOnClickPendingIntent for this widget's tap action.
     */
    private static final String WIDGET_STACKY_OPEN = "widget_stacky_open";

    /**
     * Returns early if any argument is null. Fresh views are built on every call and pushed whole,
     * so anything not set here is absent from the widget. Unlike the clock widget, it sets no
     * title text.
     */
    static void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            WidgetManager widgetManager) {

        if (context == null || appWidgetManager == null || widgetManager == null) {
            return;
        }

        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_stacky
        );

        widgetManager.setOnClickPendingIntent(views, WIDGET_STACKY_OPEN);

        widgetManager.updateWidgetBackground(
                views,
                appWidgetId,
                R.id.backgroundImageView,
                R.id.platformImage,
                appWidgetManager,
                WidgetStacky.class
        );

        widgetManager.updateWidgetCoinsText(views);
        widgetManager.updateSkinDisplay(views);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // One WidgetManager is created per pass and reused for all instance ids.
        WidgetManager widgetManager = new WidgetManager(context);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    widgetManager);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finish call at the
        // end releases it.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();

        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                // The base class dispatch runs before the full refresh, which covers every
                // instance of this provider rather than only the ids in the intent.
                super.onReceive(context, intent);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName name = new ComponentName(context, WidgetStacky.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(
                            context,
                            appWidgetManager,
                            appWidgetIds
                    );
                }
                break;
            default:
                break;
        }

        pendingResult.finish();
    }
}
