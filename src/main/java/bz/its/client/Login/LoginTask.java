/*
 * Checks a login and password against the server in the background, then records the session on
 * the UI thread. Before execute(), the caller must set context, login and passwd. onPreExecute
 * shows the shared static progress dialog, which doInBackground updates through publishProgress
 * and onProgressUpdate. doInBackground leaves its results in loginResult, errText and res.
 * onPostExecute reads them to show errors or, on success, save user data, schedule an AUTO_UPDATE
 * broadcast and switch the caller to ZadachaList.
 */
package bz.its.client.Login;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import bz.its.client.Utils.DBHelper;
import bz.its.client.ZadachaList.ZadachaList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Void> {
	/**
	 * Static, so it is one dialog shared by every LoginTask instance.
	 */
	protected static ProgressDialog pd = null;
	/**
	 * When true, onProgressUpdate leaves the dialog alone.
	 */
	public boolean isService = false;
	/**
	 * The pd_ fields describe the dialog state that onProgressUpdate applies.
	 */
	protected String pd_message;
	protected int pd_progress = 0;
	protected int pd_max = 100;
	protected int pd_style = ProgressDialog.STYLE_SPINNER;
	protected boolean pd_indeterminate = true;
    public Context context = null;
	private boolean loginResult;
	/**
	 * Holds the reply's "result" object between doInBackground and onPostExecute.
	 */
	JSONObject res;
	public String login, passwd;
	Boolean err = false;
	/**
	 * An empty string means no error to report.
	 */
	String errText = "";

	@Override
	protected Void doInBackground(String... params) {
		pd_progress = 0;
		pd_message = "Проверка данных..";
		publishProgress();
		loginResult = false;
		HttpClient httpClient = new DefaultHttpClient();
		// Connection attempts give up after 10000 ms.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpPost post;
		JSONObject obj = new JSONObject();
		try {
			post = new HttpPost("https://sd.vendor.example/connector.php");
			// Request body: {"act":"login","login":…,"passwd":…} sent as UTF-8 JSON.
			obj.put("act", "login");
			obj.put("login", login);
			obj.put("passwd", passwd);
			StringEntity se = new StringEntity(obj.toString(), "UTF-8");
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			post.setEntity(se);
			HttpResponse response = httpClient.execute(post);
			Log.i("POST_RESULT", response.toString());
			if (response != null) {
				String result = "";
				try {
					// If reading the body fails, result stays "". new JSONObject("") then throws,
					// and the outer catch replaces errText.
					result = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
					loginResult = false;
					errText = "Ошибка при разборе результата!"
							+ response.toString();
				}
				Log.i("POST_RESULT", result);
				res = new JSONObject(result);
				// Expects a reply shaped like {"result":{"auth":…,"data":{…}}}. "data" is read
				// later in onPostExecute.
				res = res.getJSONObject("result");
				if (res.has("auth")) {
					// Only the exact value "yes" counts as success. Any other value is reported as
					// access denied.
					if (res.getString("auth").contentEquals("yes")) {
						loginResult = true;
						errText = "";
					} else {
						errText = "В доступе отказано!";
					}
				} else {
					errText = "Ошибка в ответе с сервера!";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is appended, so the toast shows it to the user.
			errText = "Ошибка связи с сервером!" + Log.getStackTraceString(e);

		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		if (!this.isService) {
			// A switch between indeterminate and determinate is handled by replacing the dialog
			// with a new one built from the pd_ fields. Otherwise the existing dialog is updated
			// in place. With the defaults, both sides are true, so the in-place path is taken.
			if (pd.isIndeterminate() != pd_indeterminate) {
				Log.v(this.getClass().getName(), "Change type of progress.");
				pd.dismiss();
				pd = new ProgressDialog(context);
				pd.setProgressStyle(pd_style);
				pd.setProgress(pd_progress);
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.setMax(pd_max);
				pd.setMessage(pd_message);
				pd.setIndeterminate(pd_indeterminate);
				pd.show();
			} else {
				pd.setProgress(pd_progress);
				if (pd.getMax() != pd_max) {
					pd.setMax(pd_max);
				}
				pd.setMessage(pd_message);
				pd.setProgress(pd_progress);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		pd.dismiss();
		// Any error text gathered in the background is shown as a long toast.
		if (errText != "") {
			Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
		}
		if (loginResult) {
			SharedPreferences sPref;
			sPref = context
					.getSharedPreferences("itsd", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();

			try {
				// Uses pid, gruppa_prav_id, imya and familiya from "data". If a key is missing,
				// the puts made before it stay in the editor and "logged" is still set below.
				res = res.getJSONObject("data");
				ed.putString("pid", res.getString("pid"));
				SQLiteDatabase db = null;
				DBHelper dbHelper = new DBHelper(
						this.context);
				db = dbHelper.getReadableDatabase();
				// The pid is also stored in the user_pid table as a bound argument.
				db.execSQL("INSERT INTO user_pid (_id) VALUES (?)",
						new Object[] { res.getString("pid") });
				db.close();
				ed.putString("gid", res.getString("gruppa_prav_id"));
				ed.putString("fi", res.getString("imya") + " "
						+ res.getString("familiya"));
				ed.putString("login", this.login);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// commit() writes synchronously, so Login.onCreate sees "logged" as true on the next
			// start.
			ed.putBoolean("logged", true);
			ed.commit();
			// Запускаем автообновление
			Intent pushIntent = new Intent("AUTO_UPDATE");
			// FLAG_CANCEL_CURRENT replaces any pending broadcast with request code 0. The RTC
			// alarm is set for the current time, so it fires once, right away.
			PendingIntent recurringSnc = PendingIntent.getBroadcast(context, 0,
					pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager) this.context
					.getSystemService(Context.ALARM_SERVICE);
			alarms.set(AlarmManager.RTC, System.currentTimeMillis(),
					recurringSnc);
			Toast.makeText(context, "Добро пожаловать!", Toast.LENGTH_SHORT)
					.show();
			((Activity) this.context).finish();
			// The caller is finished first, then ZadachaList is started from the same context.
			context.startActivity(new Intent(context, ZadachaList.class));
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.v(this.getClass().getName(), "LoginProcess: PreExecute");

		// Created before doInBackground starts, because onProgressUpdate and onPostExecute both
		// use pd without creating it first.
		pd = new ProgressDialog(context);
		pd.setProgressStyle(pd_style);
		pd.setIndeterminate(pd_indeterminate);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("Проверка данных..");
		pd.show();
	}
}
