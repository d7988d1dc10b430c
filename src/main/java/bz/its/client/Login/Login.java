/*
 * Entry screen that starts a Mint session and checks the "logged" flag in the "itsd" preferences.
 * If the flag is set, it goes straight to ZadachaList and finishes. Otherwise it shows the login
 * form, and the button passes the typed login and password to a new LoginTask, which checks them
 * and sets the flag on success. onClickHome shows an about dialog with the app version and closes
 * it after five seconds.
 */
package bz.its.client.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.ZadachaList.ZadachaList;

import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Login extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The session is started first, before the rest of onCreate runs.
		Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");

		super.onCreate(savedInstanceState);
		SharedPreferences sPref;
		sPref = getSharedPreferences("itsd", MODE_PRIVATE);
		boolean logged = sPref.getBoolean("logged", false);

		if (logged) {

			Intent intent;
			intent = new Intent(getApplicationContext(), ZadachaList.class);
			startActivity(intent);
			// finish() removes Login from the back stack, so Back from ZadachaList does not return
			// to it.
			finish();
		} else {
			// Window features must be requested before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_form);
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			TextView linkToSite = (TextView) findViewById(R.id.link_to_info);
			linkToSite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Uri url = Uri.parse("http://www.vendor.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					startActivity(intent);
				}
			});

			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					String login = ((EditText) findViewById(R.id.txtLogin))
							.getText().toString();
					String password = ((EditText) findViewById(R.id.txtPasswd))
							.getText().toString();
					// A new task is made on each click, because an AsyncTask instance can be
					// executed only once. Its fields must be set before execute().
					LoginTask task = new LoginTask();
 					// The view's context is this activity. LoginTask later casts it to Activity to
 					// finish it.
 					task.context = v.getContext();
					task.login = login;
					task.passwd = password;
					task.execute();
				}
			});
		}

	
	}
	
	public void onClickHome(View v) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		// Stays empty if the package info cannot be found.
		String version = "";
		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			builder.setTitle("ПримерСофт-клиент " + version);
			builder.setMessage("Android-клиент ПримерСофт-контроль.\n" +
			                         "Собственность компании \n" +
			                         "(C) ПримерСофт http://vendor.example"+ Calendar.getInstance().get(Calendar.YEAR) + " г.\n"+
			                         "Все права защищены.");
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_logo_48);
			final AlertDialog dialog = builder.create();
			dialog.show();
			// After 5000 ms the timer dismisses the dialog, then cancels itself so its thread
			// ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
			public void run() {
				dialog.dismiss(); // when the task is run, close the dialog
				timer.cancel(); // also stop the timer thread
			}
			}, 5000); // after 5 seconds (5000 milliseconds)

	}

}
