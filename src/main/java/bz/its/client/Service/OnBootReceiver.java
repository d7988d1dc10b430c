/*
 * Starts ServiceItsClient when the device finishes booting, but only if the "logged" flag in the
 * "itsd" preferences is true, and logs which case occurred.
 */
package bz.its.client.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences sharedPref = context.getSharedPreferences("itsd", Context.MODE_PRIVATE);
    boolean logged = sharedPref.getBoolean("logged", false);
    // Any other broadcast action is ignored. The flag is read first but only used for the boot
    // action.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      if (logged) {
        Intent startServiceIntent = new Intent(context, ServiceItsClient.class);
        context.startService(startServiceIntent);
        Log.v(this.getClass().getName(), "ITS-service started while device boot completed.");
      } else {
        Log.v(this.getClass().getName(), "ITS-service not started. No users are logged");
      }
    }
  }
}
