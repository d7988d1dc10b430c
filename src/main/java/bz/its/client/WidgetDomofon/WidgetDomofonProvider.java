package bz.its.client.WidgetDomofon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import bz.its.client.R;

/**
 * The door widget. Its one button broadcasts "UPDATE_WIDGET_BZ" to WidgetDomofonReciever, which
 * opens the door and sets the button up again.
 */
public class WidgetDomofonProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_domofon_layout);
        views.setOnClickPendingIntent(R.id.open_button, buildButtonPendingIntent(context));
        pushWidgetUpdate(context, views);
    }

    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent(context, WidgetDomofonReciever.class);
        intent.setAction("UPDATE_WIDGET_BZ");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Applies the views to every instance of this widget.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews views) {
        ComponentName widget = new ComponentName(context, WidgetDomofonProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(widget, views);
    }
}
