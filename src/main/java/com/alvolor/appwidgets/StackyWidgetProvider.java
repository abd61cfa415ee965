/*
 * Broadcasts a widget-update request for every placed widget whose provider is this runtime class,
 * so app code can refresh them on demand. The method looks up the widget ids through the
 * application's AppWidgetManager and sends ACTION_APPWIDGET_UPDATE with those ids through the
 * given context, which delivers them back to this provider's update handling.
 */
package com.alvolor.appwidgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StackyWidgetProvider extends AppWidgetProvider {

    private String appWidgetClass;

    public void updateFromActivity(Context context, Application application) {
        // A null context, or one without an application context, cannot send the broadcast, so
        // nothing happens.
        if (isContextDead(context)) {
            return;
        }

        // Any non-blank appWidgetClass stops the update here; null, "" or "   " let it proceed.
        if (appWidgetClass != null && !appWidgetClass.trim().isEmpty()) {
            return;
        }

        Log.d("StackyWidgetProvider", "Class updating: " + this.getClass());


        AppWidgetManager manager = AppWidgetManager.getInstance(application);
        ComponentName componentName = new ComponentName(application, this.getClass());

        int[] appWidgetIds = manager.getAppWidgetIds(componentName);

        // Get all widgets by the same class and update each
        if (appWidgetIds.length > 0) {
            Intent updateIntent = new Intent(context, this.getClass());
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // Update the widgets
            context.sendBroadcast(updateIntent);
        }
    }

    private static boolean isContextDead(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return true;
        }

        return false;
    }
}
