/*
 * Posts a general alert notification with lights, a bundled sound, vibration and auto-cancel, then
 * plays the same sound again through MediaPlayer. Each call picks a random id, so separate alerts
 * usually appear side by side. show() returns without doing anything when context is null.
 */
package bz.its.client.Utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import bz.its.client.R;

import java.util.Random;

public class UniNotify {
    public Context context = null;

    public int image = R.drawable.ic_logo_48;
    public int icon = android.R.drawable.sym_action_email;

    public String shortText = "Оповещение ТехноСервис";
    public String fullText = "Полный текст ТехноСервис";

    private static int NOTIFY_ID = -1;
    public String zd_id = "1";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void show() {

        if (this.context == null) {
            Log.v(getClass().getName(), "Notify create: context is NULL!!");
            return;
        }
        Random r = new Random();

        // nextInt(1000) gives 0 to 999; when a number repeats, the new alert replaces the older
        // one with that id.
        NOTIFY_ID = r.nextInt(1000);
        Log.v(getClass().getName(), "Notify create: NOTIFY_ID = " + NOTIFY_ID);
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification myNotification;

        //Creating Notification
        myNotification = new Notification(icon, shortText, System.currentTimeMillis());

        myNotification = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(shortText).setContentTitle(shortText).setContentText(fullText).build();
// Назначаем стандартную индикацию
        myNotification.defaults |= Notification.DEFAULT_LIGHTS;

// Назначаем кастомный звук
        myNotification.sound = Uri.parse("android.resource://bz.its.client/" + R.raw.notification);
        // The first value is the delay before vibrating, then on and off alternate: wait 300 ms,
        // vibrate 50, pause 150, vibrate 250.
        myNotification.vibrate = new long[]{300, 50, 150, 250};

        // Autocancel
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_ID, myNotification);

        try {
            // MediaPlayer.create returns null if the sound cannot be prepared; the
            // NullPointerException on the next line is then caught and shown as a toast.
            MediaPlayer player = MediaPlayer.create(context, R.raw.notification);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player once playback ends.
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Toast.makeText(context, "ERROR", Toast.LENGTH_LONG).show();
        }

    }


}
