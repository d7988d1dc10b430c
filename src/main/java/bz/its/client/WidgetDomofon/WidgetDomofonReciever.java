package bz.its.client.WidgetDomofon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import bz.its.client.R;
import bz.its.client.Utils.DomofonOpenTask;

/**
 * Reacts only to broadcasts whose action is "UPDATE_WIDGET_BZ"; any other action is ignored.
 */
public class WidgetDomofonReciever extends BroadcastReceiver {
    final String LOG_TAG = "myLogs";
    public static int clickCount;
    @Override
    public void onReceive(Context context, Intent intent) {
        if( "UPDATE_WIDGET_BZ".equals( intent.getAction() ) ) {
            updateWidgetPictureAndButtonListener(context);

        }
    }


    /**
     * The views are built fresh from the layout, so the button's click intent is attached again
     * before each push.
     */
    private void updateWidgetPictureAndButtonListener(Context context) {
        // get the layout for the App Widget and attach an on-click listener to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_domofon_layout);

        // A new task object is created and started on every matching broadcast.
        DomofonOpenTask pt = new DomofonOpenTask();
        pt.context = context;
        pt.execute();

        // Set the button click pending intent
        views.setOnClickPendingIntent(R.id.open_button, WidgetDomofonProvider.buildButtonPendingIntent(context));

        // push the widget update
        WidgetDomofonProvider.pushWidgetUpdate(context.getApplicationContext(), views);

    }


}
