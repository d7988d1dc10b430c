package bz.its.client.Utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles one GCM message passed on by GcmBroadcastReceiver. The extra komanda=sync (sent by
 * googlesend.php) starts GlobalSyncTask in service mode unless a sync is already running; any
 * other message is shown by MessageNotify from its zd_id, shortText and fullText extras, each
 * keeping MessageNotify's default when absent.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            Log.i("-= GCM =-", "Received: " + extras.toString());
            if ("sync".equals(extras.getString("komanda"))) {
                SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
                if (!"1".equals(sharedPref.getString("isSyncWork", "0"))) {
                    GlobalSyncTask ts = new GlobalSyncTask();
                    ts.isService = true;
                    ts.context = getApplicationContext();
                    ts.execute();
                }
            } else {
                MessageNotify not = new MessageNotify();
                not.context = getApplicationContext();
                not.zd_id = extras.getString("zd_id", not.zd_id);
                not.shortText = extras.getString("shortText", not.shortText);
                not.fullText = extras.getString("fullText", not.fullText);
                not.show();
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
