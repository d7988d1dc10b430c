/*
 * Sends a task status change to the server in the background and, if that fails, queues it in the
 * local status_temp table for a later sync. Before sending, onPreExecute fires an AUTO_UPDATE
 * broadcast through AlarmManager and shows a toast. doInBackground then posts JSON with act, pid,
 * zadacha_id and status_id, and onPostExecute shows whatever errText the background step left.
 * context, pid, zadacha_id and status_id must be set before execute(), because the UI steps, the
 * send and the local save read them.
 */
package bz.its.client.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class SendZadachaStatusTask extends AsyncTask<String, Void, Void> {
    public Context context = null;
    public String pid;


    public String zadacha_id;
    public String status_id;


    Boolean err = false;
    /**
     * Written on the background thread and read in onPostExecute; the local save can overwrite the
     * network message with a database error.
     */
    String errText = "";
    JSONObject res;


    /**
     * Leaves the new row as the only one flagged as latest: every row gets last=0 first, then the
     * insert adds last=1 and need_sync=1 so a later sync can pick it up. If the insert fails, no
     * row keeps last=1.
     */
    void putStatusToTempBd(String status_id, String sotrudnik_id, String zadacha_id) {

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ContentValues cv = new ContentValues();

        db.execSQL("UPDATE status_temp SET last=0");

        cv.put("sotrudnik_id", sotrudnik_id);
        cv.put("zadacha_id", zadacha_id);
        cv.put("status_id", status_id);
        cv.put("need_sync", "1");
        cv.put("last", "1");

        // Local device time in year-month-day hours:minutes:seconds form; Locale.US keeps the
        // digits ASCII whatever the device locale.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        cv.put("data_zapisi", date);


        try {
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so this catch sees only other errors.
            long rowID = db.insert("status_temp", null, cv);
            Log.d("myLogs", "row inserted, ID = " + rowID);
        } catch (Exception e) {
            errText = "При добавлении произошла ошибка: " + e;
        } finally {
            db.close();
        }
    }


    @Override
    protected Void doInBackground(String... name) {
        JSONObject json = new JSONObject();
        errText = "Готово!";

        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost post;

        Log.v(this.getClass().getName(), "setZadachaStatus: SEND");

        // Starts as failure and is cleared only on HTTP 200, so timeouts, lost connections,
        // protocol errors and any other status all end in the local save below.
        boolean is_err = true;

        try {
            json.put("act", "setZadachaStatus");
            json.put("pid", pid);


            json.put("zadacha_id", zadacha_id);
            json.put("status_id", status_id);

            post = new HttpPost("https://sd.helpdesk.example/connector.php");
            StringEntity se;

            Log.v(this.getClass().getName(), json.toString());

            se = new StringEntity(json.toString(), HTTP.UTF_8);

            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);

            // This inner catch handles only ClientProtocolException; IOExceptions such as timeouts
            // reach the outer catch, which shows the check-connection message instead.
            try {
                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);

                int status_res = response.getStatusLine().getStatusCode();


                // Only the status code decides success; the response body is not read.
                if (status_res != HttpStatus.SC_OK) {
                    errText = "Ошибка смены статуса!";
                } else {

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();

                    errText = "Статус отправлен!";
                    Log.v(getClass().getName(), errText);

                    is_err = false;
                }

            } catch (ClientProtocolException e) {
                Log.e(this.getClass().getName(), "HTTP Error", e);
                errText = "Ошибка смены статуса!";
            }


        } catch (Exception e) {
            errText = "Ошибка смены статуса.\n Проверьте связь и просинхритесь.";
            e.printStackTrace();
        }

        // Runs after both catches, so connections are released whether or not the request
        // succeeded.
        client.getConnectionManager().shutdown();
        if (is_err) {
            // keep the status locally so it can be synced later
            putStatusToTempBd(status_id, pid, zadacha_id);
        }
        return null;
    }

    // can use UI thread here
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Intent intent = new Intent("AUTO_UPDATE");

        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with this action and request
        // code 0 before creating this one.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // An RTC alarm set to the current time fires right away, but it does not wake a sleeping
        // device.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis(), pintent);

        Toast.makeText(context, "Отправка статуса..", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
    }
}
