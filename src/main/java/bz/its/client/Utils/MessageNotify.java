/*
 * Shows a status-bar notification that opens the Zadacha screen for one record. Callers set
 * context, the texts, the icon and zd_id, then call show. show derives the notification id from
 * zd_id and also passes that id to the screen it opens.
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
import bz.its.client.Zadacha.Zadacha;

public class MessageNotify {
	private static int NOTIFY_ID=-1;
	public Context context=null;

	public int image = R.drawable.ic_logo_48;
	public int icon = android.R.drawable.sym_action_email;

	public String shortText="Оповещение Примсервис";
	public String fullText="Полный текст Примсервис";
	public String zd_id="1";

	public void show(){

		// zd_id must be a decimal integer, or parseInt throws. The same number is used as both the
		// notification id and the PendingIntent request code, so a second notice for zd_id "7"
		// replaces the first, and FLAG_UPDATE_CURRENT refreshes its extras.
		NOTIFY_ID=Integer.parseInt(zd_id);
		Log.v(getClass().getName(),"Notify create: NOTIFY_ID = "+NOTIFY_ID);
	    // Получаем менеджер уведомлений
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	 
	    // Создаем intent, который будет обрабатываться, 
	    // когда пользователь нажимает на уведомление
	    Intent intent = new Intent(context, Zadacha.class);

	    // Needed when context is not an Activity, because starting an activity from outside one
	    // requires a new task.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("zd_id", zd_id);
	    intent.putExtra("is_moya", true);
	    intent.putExtra("notify_id", NOTIFY_ID);
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent,
	        PendingIntent.FLAG_UPDATE_CURRENT);

	    Notification notification=new Notification(icon, shortText,
	                System.currentTimeMillis());
	    notification.contentIntent = pendingIntent;
	    notification = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(shortText).setContentTitle(shortText).setContentText(fullText).setContentIntent(pendingIntent).build();

	    notification.defaults |= Notification.DEFAULT_SOUND;
	    // The pattern is in milliseconds: wait 0, vibrate 50, pause 50, vibrate 50.
	    notification.vibrate = new long[] { 0, 50, 50, 50};
	    // LED
	    notification.defaults |= Notification.DEFAULT_LIGHTS;

	    // Auto cancel
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notificationManager.notify(NOTIFY_ID, notification);
	}
	
}
