/*
 * Shows and hides a single sync notification that opens the ZadachaList activity when tapped.
 * show() parses id into the static NOTIFY_ID and caches the NotificationManager statically. hide()
 * therefore works only after some instance has called show(), and it cancels the id from the most
 * recent call.
 */
package bz.its.client.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bz.its.client.R;
import bz.its.client.ZadachaList.ZadachaList;

public class SyncNotify {
    public Context context = null;

    public int image = R.drawable.ic_logo_48;
    public int icon = android.R.drawable.sym_action_email;

    public String shortText = "ТехноСервис Клиент :: Синхронизация..";
    public String fullText = "Происходит обновление данных..";

    public Notification notification;
    public String id = "1";
    /**
     * Shared by all instances; stays -1 until the first show().
     */
    private static int NOTIFY_ID = -1;
    private static NotificationManager mNotificationManager;

    public void hide() {
        mNotificationManager.cancel(NOTIFY_ID);
    }

    public void show() {
        // id must be a decimal integer or parseInt throws NumberFormatException; the default "1"
        // gives id 1.
        NOTIFY_ID = Integer.parseInt(id);
        Log.v(getClass().getName(), "Notify create: NOTIFY_ID = " + NOTIFY_ID);
        mNotificationManager = (NotificationManager)
                this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this.context, ZadachaList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Creating Notification
        notification = new Notification(icon, shortText, System.currentTimeMillis());
        notification.contentIntent = pendingIntent;
        // The builder result replaces the object built above, so the title, text, icon and tap
        // action all come from these builder calls.
        notification = new NotificationCompat.Builder(this.context).setSmallIcon(icon).setTicker(shortText).setContentTitle(shortText).setContentText(fullText).setContentIntent(pendingIntent).build();

        // Reusing the same id updates an existing notification instead of adding another.
        mNotificationManager.notify(NOTIFY_ID, notification);
    }


}
