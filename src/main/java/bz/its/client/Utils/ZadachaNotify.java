/*
 * Posts a notification for one task and opens the Zadacha activity for it when tapped. zd_id
 * serves as the notification id, the PendingIntent request code and an extra, so a second call for
 * the same task replaces its notification rather than adding one. context must be set and zd_id
 * must hold a decimal integer.
 */
package bz.its.client.Utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import bz.its.client.R;
import bz.its.client.Zadacha.Zadacha;

public class ZadachaNotify {
    public Context context = null;

    public int image = R.drawable.ic_logo_48;
    public int icon = android.R.drawable.sym_action_email;

    public String shortText = "Оповещение ТехноСервис";
    public String fullText = "Полный текст ТехноСервис";

    public String zd_id = "1";


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void show() {

        // For example, zd_id "42" gives notification id 42; non-numeric text throws
        // NumberFormatException.
        int NOTIFY_ID = Integer.parseInt(zd_id);
        Log.v(getClass().getName(), "Notify create: NOTIFY_ID = " + NOTIFY_ID);
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent intent = new Intent(context, Zadacha.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("zd_id", zd_id);
        intent.putExtra("is_moya", true);
        // Carries the notification id into the opened activity, alongside zd_id and is_moya=true.
        intent.putExtra("notify_id", NOTIFY_ID);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Creating Notification
        Notification notification;

        // The sound comes from the bundled raw resource. Vibration waits 300 ms, buzzes 50, pauses
        // 150 and buzzes 250. Auto-cancel removes the notification once tapped, and the small icon
        // is always the logo, not the icon field.
        notification = new NotificationCompat.Builder(context)

                        // обязательные настройки
                .setContentTitle(shortText)
                .setContentText(fullText) // Текст уведомления

                        // необязательные настройки
                .setTicker("Новая задача!") // текст в строке состояния
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://bz.its.client/" + R.raw.notification))
                .setVibrate(new long[]{300, 50, 150, 250})

                // автоматически закрываем, когда нажимаем на нее
                .setAutoCancel(true)

                .setSmallIcon(R.drawable.ic_logo_48)

                .build();
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFY_ID, notification);

    }


}
