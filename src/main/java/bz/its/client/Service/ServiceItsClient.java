package bz.its.client.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import bz.its.client.Utils.GlobalSyncTask;

/**
 * Background service started by ZadachaList and OnBootReceiver and stopped on logout. While it
 * runs, it starts GlobalSyncTask in service mode every PERIOD ms, the first time one period after
 * it was created. A period is skipped while the "isSyncWork" preference says a sync is running.
 */
public class ServiceItsClient extends Service {
    static final long PERIOD = 5 * 60 * 1000;
    private Handler handler;

    private Runnable sync = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
            if (!"1".equals(sharedPref.getString("isSyncWork", "0"))) {
                GlobalSyncTask ts = new GlobalSyncTask();
                ts.isService = true;
                ts.context = ServiceItsClient.this;
                ts.execute();
                Log.v(getClass().getName(), "ITS-service: sync started");
            }
            handler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        handler.postDelayed(sync, PERIOD);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sync);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
