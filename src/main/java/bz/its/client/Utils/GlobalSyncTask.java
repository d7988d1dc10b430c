/*
 * Runs a two-way sync between the local SQLite database and a remote server as an AsyncTask. The
 * background step first sets a running flag in shared preferences so that two runs cannot overlap.
 * It then collects the rows flagged need_sync from a fixed list of ten tables into one JSON
 * request through putChanges, and uploads expense photos when Wi-Fi is connected. It posts that
 * request and, on a 200 answer, clears the local flags and writes each array of the server's
 * "result" object into its local table, one section per table. Progress always goes to a
 * notification, and to a ProgressDialog when not run as a service; the pd_* fields carry that
 * state from the worker thread to onProgressUpdate. A normal run ends by storing the server's
 * last_sync_time, clearing the running flag and firing an AUTO_UPDATE broadcast alarm.
 */
package bz.its.client.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.ZadachaList.ZadachaList;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSyncTask extends AsyncTask<String, Void, Void> {
    /**
     * Static, so every instance of this class shares one dialog. onPreExecute builds it,
     * onProgressUpdate may replace it with a new one, and onPostExecute dismisses whichever one is
     * current. In service mode it is never created or touched.
     */
    protected static ProgressDialog pd = null;
    /**
     * Written on the worker thread in doInBackground and read on the UI thread by
     * onProgressUpdate. publishProgress carries no values, so these fields are the only channel
     * between the two threads.
     */
    protected String pd_message;
    /**
     * Set to the loop index of the section being applied. For a section of 5 rows it runs from 0
     * to 4 against a pd_max of 5.
     */
    protected int pd_progress = 0;
    /**
     * Replaced by the row count of each section that has rows; 100 is only the start value before
     * the first such section.
     */
    protected int pd_max = 100;
    /**
     * Row count above which a response section is written inside one transaction. With the value
     * 10, a section of 11 rows runs as one transaction, while 10 or fewer rows commit statement by
     * statement. Sections that never test it never open a transaction.
     */
    protected int count_tran = 10;
    /**
     * Starts as a spinner. The first section with rows switches it to a horizontal bar, and
     * nothing switches it back, so later sections reuse the bar.
     */
    protected int pd_style = ProgressDialog.STYLE_SPINNER;
    /**
     * Compared in onProgressUpdate with the dialog's own indeterminate flag; a mismatch makes that
     * method rebuild the dialog.
     */
    protected boolean pd_indeterminate = true;
    /**
     * When true the task runs without UI: there is no publishProgress, no dialog and no Activity
     * cast, and doInBackground cancels the task at its end. It must be set before execute, because
     * onPreExecute already reads it.
     */
    public boolean isService = false;

    /**
     * Must be set before execute. In UI mode it is cast to Activity in onPreExecute and
     * onPostExecute, so it must be an Activity then. In service mode it only needs to give access
     * to preferences, system services and the database helper.
     */
    public Context context = null;
    /**
     * Created in onPreExecute. putInNotification and the success paths call into it, so they must
     * not run before onPreExecute.
     */
    SyncNotify not = null;
    /**
     * Outcome of the run, set on the worker thread and read by onPostExecute to choose between the
     * success and the error message. errText holds the text shown with an error.
     */
    Boolean err = false;
    String errText = "";
    /**
     * Request body for the main POST. doInBackground adds the header keys and each putChanges call
     * adds one array to this same instance. An AsyncTask instance runs only once, so every run
     * starts from an empty object.
     */
    JSONObject json = new JSONObject();


    /**
     * Sends one JPEG file as a multipart POST, together with the ids that tie it to its row. The
     * response body is not read and I/O errors are only printed. Returns 1 when the server answered
     * 200, else 0.
     */
    public int UploadFile(String path, String rashod_item_id, String pid, String id, String data_zapisi) {
        // A new client is created for each photo and shut down before returning, so no connection
        // is kept between uploads.
        HttpClient httpClient = new DefaultHttpClient();
        // Forces HTTP/1.1 for this request.
        httpClient.getParams().setParameter(
                CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);

        // Photos go to their own endpoint, separate from the JSON exchange in doInBackground.
        HttpPost postRequest = new HttpPost("https://sync.example/upload_photo.php");
        File file = new File(path);

        // BROWSER_COMPATIBLE mode writes the parts the way a browser form does; each field added
        // below becomes one form part.
        MultipartEntity multipartContent =
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The part is labelled image/jpeg whatever the file holds. A path to a file that cannot be
        // opened shows up only when execute writes the entity, as an IOException, and the method
        // then returns 0.
        FileBody imageBody = new FileBody(file, "image/jpeg");
        // StringBody can throw UnsupportedEncodingException. The error is only printed, and the
        // request is still sent with the parts added before the failing one.
        try {
            multipartContent.addPart("image", imageBody);
            // pid, rashod_id, _id and data_zapisi tie the image to the local rashod_photo row and
            // its expense item. The rashod_id part carries the rashod_item_id column.
            multipartContent.addPart("pid", new StringBody(pid));
            multipartContent.addPart("rashod_id", new StringBody(rashod_item_id));
            multipartContent.addPart("_id", new StringBody(id));
            multipartContent.addPart("data_zapisi", new StringBody(data_zapisi));
            multipartContent.addPart("action", new StringBody("upload_photo"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        postRequest.setEntity(multipartContent);
        HttpResponse response = null;
        System.out.println("executing request " + postRequest.getRequestLine());

        // A network failure is only printed. response stays null, which makes the method return 0.
        try {
            response = httpClient.execute(postRequest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null) {
            response.getEntity();
        }
        // Shutting down the connection manager releases the connection; the status line checked
        // next is already held in the response object.
        httpClient.getConnectionManager().shutdown();

        // Example: a 200 answer returns 1; a 500 answer, or no answer at all, returns 0.
        return response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? 1 : 0;
    }

    /**
     * Uploads every rashod_photo row with need_sync <> 0 whose path is non-null and non-empty, one
     * POST per file. Rows without a path are skipped. need_sync is not changed here. Returns 0 when
     * any upload failed, else 1.
     */
    public int sendPhotoFromRashodToServer(SQLiteDatabase db, String pid) {
        // Picks every photo row whose flag is not 0; the different non-zero flag values are not
        // told apart here.
        Cursor c = db.rawQuery("SELECT * FROM rashod_photo WHERE need_sync <> 0", null);
        // Starts at 1 and can only drop to 0, and the loop carries on after a failure. Example:
        // with three rows whose second upload fails, all three are tried and the result is 0.
        int sent = 1;
        // An empty result skips the loop and returns 1, so having no photos to send counts as
        // success.
        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("_id"));
                String path = c.getString(c.getColumnIndex("path"));
                String rashod_item_id = c.getString(c.getColumnIndex("rashod_item_id"));
                String data_zapisi = c.getString(c.getColumnIndex("data_zapisi"));
                // A row whose path is null or empty is skipped without changing the result.
                if ((path != null) && (!path.equals(""))) {
                    if (UploadFile(path, rashod_item_id, pid, id, data_zapisi) == 0) sent = 0;
                }
            } while (c.moveToNext());
        }
        c.close();

        return sent;
    }

    /**
     * Adds to json one array named after the table, holding one object per row whose need_sync is
     * not 0, with each column as a string. The table name is pasted into the SQL text as is, so it
     * must be one of the fixed names doInBackground passes. With no such rows nothing is added and
     * the key stays absent. Returns 0 after a JSONException, with the cursor closed, and 1
     * otherwise. doInBackground does not read this value.
     */
    public int putChanges(String table, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE need_sync <> 0", null);
        if (c.moveToFirst()) {
            JSONArray rows = new JSONArray();
            do {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    // getString returns each column as text, and SQL NULL as null. org.json's put
                    // with a null value removes the key, so a NULL column is left out of that
                    // row's object rather than sent as null.
                    String val = c.getString(i);
                    try {
                        row.put(name, val);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        c.close();
                        return 0;
                    }
                }
                rows.put(row);

            } while (c.moveToNext());
            try {
                // doInBackground calls this once per table, so each table adds one array; a second
                // call with the same name would replace the first.
                json.put(table, rows);
            } catch (JSONException e) {
                e.printStackTrace();
                c.close();
                return 0;
            }
        }
        c.close();
        return 1;
    }

    /**
     * Hides the current notification, replaces its two texts and shows it again. It needs the
     * SyncNotify built in onPreExecute. It is called from the worker thread during the run and
     * from onPostExecute after an error.
     */
    void putInNotification(String shortText, String fullText) {
        not.hide();
        not.shortText = shortText;
        not.fullText = fullText;
        not.show();
    }

    /**
     * Runs on the worker thread. The cid arguments are never read and the method always returns
     * null; the outcome is left in err and errText for onPostExecute. Each return taken after the
     * running flag is set, whether through the explicit resets or through the finally block, puts
     * the flag back to "0" first.
     */
    @Override
    protected Void doInBackground(String... cid) {
        SharedPreferences sp;
        // The private "itsd" preferences hold the running flag, the user's pid and the
        // last_sync_time taken from the server's last answer.
        sp = context.getSharedPreferences("itsd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // A sync already running ends this one at once, as an error.
        if ("1".equals(sp.getString("isSyncWork", "0"))) {
            err = true;
            errText = "Синхронизация уже запущена.";
            return null;
        }
        // commit writes synchronously, so the flag is stored before any work begins, and a task
        // started after this point sees "1" and stops.
        editor.putString("isSyncWork", "1");
        editor.commit();

        // The defaults apply when the keys were never stored. pid is also sent in the request and
        // chooses which task notifications are shown further down.
        String pid = sp.getString("pid", "1");
        String last_sync_time = sp.getString("last_sync_time", "0000-00-00 00:00:00");

        // Each step sets its message and resets progress before publishing, so the dialog and the
        // notification always name the step now running.
        pd_message = "Подключение к локальной БД..";
        pd_progress = 0;
        putInNotification("Подключение к локальной БД..", "Пока все хорошо");
        // publishProgress is called only in UI mode. It makes onProgressUpdate run on the main
        // thread, where the pd_* fields just set are read.
        if (!isService) this.publishProgress();
        DBHelper dbh = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            // Opening can throw when the database is busy or cannot be opened. The error is
            // recorded, and the null check below ends the run.
            db = dbh.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            err = true;
            errText = "БД занята";
        }
        // Without a database the task returns at once with err set and the running flag cleared.
        // Nothing is sent and no follow-up alarm is scheduled.
        if (db == null) {
            err = true;
            errText = "БД занята";
            editor.putString("isSyncWork", "0");
            editor.commit();
            return null;
        }

        // Progress is reset to 0 here and in the next steps, so the spinner stays indeterminate
        // until a response section with rows arrives.
        pd_message = "Получение идентификаторов..";
        pd_progress = 0;
        putInNotification(pd_message, "Пока все хорошо");
        if (!isService) this.publishProgress();

        // Header keys of the request. If the package info cannot be read, the version key is left
        // out and the request still goes ahead; a JSONException here is only printed.
        try {
            json.put("act", "globalSync");
            json.put("last_sync_time", last_sync_time);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put("version", pinfo.versionName);
            json.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pd_message = "Подготовка локальных данных..";
        pd_progress = 0;
        putInNotification(pd_message, "Пока все хорошо");
        if (!isService) this.publishProgress();

        // The change arrays go into the same json object as the header keys, and a table with no
        // flagged rows adds no key. The return values are not read, so a table whose rows failed
        // to convert is simply absent from the request.
        putChanges("rashod_photo", db);
        putChanges("zadacha_aktivnaya", db);
        putChanges("comment", db);
        putChanges("element", db);
        putChanges("zadacha", db);
        putChanges("rashod", db);
        putChanges("status_temp", db);
        putChanges("sotrudnik_coord", db);
        putChanges("sotrudnik_status_id", db);
        putChanges("sotrudnik_role_id", db);


        // Photos are uploaded only over Wi-Fi
        ConnectivityManager connection;
        // When Wi-Fi is not connected the whole photo step is skipped and the sync carries on with
        // the main request.
        connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            pd_message = "Отправка фото";
            pd_progress = 0;
            putInNotification(pd_message, "Посылаем Фото");
            if (!isService) this.publishProgress();
            // The photo upload runs before the main POST. sendPhotoFromRashodToServer does not
            // clear need_sync, so the same photo rows were also added to json by putChanges and go
            // out in the main request.
            if (sendPhotoFromRashodToServer(db, pid) == 0) {
                // A photo the server did not take keeps its row: nothing is sent, and the next
                // sync tries again.
                err = true;
                errText = "Фото не отправлены";
                db.close();
                editor.putString("isSyncWork", "0");
                editor.commit();
                return null;
            }
        }

        HttpPost post;
        String res = "";


        // The notification text announces the wait limit set by the timeouts just below.
        pd_message = "Подготовка соединения..";
        pd_progress = 0;
        putInNotification(pd_message, "Ждать ответа будем максимум 30 секунд");
        if (!isService) this.publishProgress();

        // Both the connect timeout and the read timeout are 30 000 ms. A timeout throws from
        // execute and ends the run in the outer catch with err set.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpClient client = new DefaultHttpClient(httpParams);
        Log.v(getClass().getName(), "GlobalSync: Prepare sync POST");

        JSONObject obj = null;

        try {
            post = new HttpPost("https://sync.example/connector.php");
            Log.v(getClass().getName(), this.json.toString());
            // The whole json object, header keys and change arrays together, is sent as UTF-8 text
            // with an application/json content type.
            StringEntity ent = new StringEntity(this.json.toString(), "UTF-8");
            ent.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(ent);

            pd_message = "Отправка запроса..";
            pd_progress = 0;
            if (!isService) this.publishProgress();
            HttpResponse resp = null;
            // execute throws an IOException on a network failure, and the outer catch turns it
            // into err with the exception's message as errText.
            resp = client.execute(post);
            // Any status but 200 ends the run as an error, with every local change still pending.
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException(resp.getStatusLine().toString());



            // Parsing starts only after a 200 status, so no local table has been changed yet at
            // this point.
            pd_message = "Разбор результата..";
            putInNotification(pd_message, "Разбор результата..");
            if (!isService) this.publishProgress();

            if (resp != null) {


                // Used only for the log. getContentLength gives -1 when the length is unknown, and
                // integer division rounds down: 5000 bytes logs "4Kb", and -1 logs "0Kb".
                String response_length = (resp.getEntity().getContentLength() / 1024) + "Kb";
                Log.v(getClass().getName(), "result length: " + response_length);
                try {
                    // A failed read records the error and returns at once. The return still passes
                    // through the finally block, which clears the running flag, but no alarm is
                    // set and last_sync_time keeps its old value.
                    res = EntityUtils.toString(resp.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    err = true;
                    errText = "Ошибка при разборе результата!";
                    errText = e.getLocalizedMessage();
                    putInNotification("Во время синхронизации произошла ошибка!", errText);
                    if (db.isOpen()) db.close();
                    return null;
                }
                Log.v(getClass().getName(), res);
                // The body must be a JSON object that holds a "result" object. Anything else
                // throws a JSONException into the outer catch before any local flag is cleared.
                obj = new JSONObject(res);
                obj = obj.getJSONObject("result");
                // The server has stored the upload, so these flags are cleared only now, once its
                // answer has been read. Expenses marked deleted (need_sync = 3) and the sent
                // status_temp rows are removed from the local tables instead. The other tables sent
                // by putChanges keep their need_sync values at this point.
                db.execSQL("UPDATE comment SET need_sync = 0 WHERE need_sync <> 0");
                db.execSQL("UPDATE zadacha SET is_remote=0 WHERE is_remote <> 0");
                db.execSQL("UPDATE element SET need_sync=0 WHERE need_sync <> 0");
                // The delete must come before the update: in the other order the rows with
                // need_sync = 3 would first be set to 0 and then survive.
                db.execSQL("DELETE FROM rashod WHERE need_sync = 3");
                db.execSQL("UPDATE rashod SET need_sync=0 WHERE need_sync <> 0");
                // Every status_temp row is removed, whatever its need_sync value.
                db.execSQL("DELETE FROM status_temp");
                // A fresh editor on the same preferences. The later commits in this method, the
                // running-flag reset included, go through it.
                editor = sp.edit();
                // Every section below follows one pattern. An absent key skips the section. A
                // non-empty array switches the dialog to a horizontal bar whose max is the row
                // count, and puts the section's message in the notification. Each row is then
                // written by deleting the local row with the same key and inserting the server's
                // copy. A missing field makes getString throw, which ends the whole run in the
                // outer catch.
                if (obj.has("sotrudnik_coord")) {
                    JSONArray sc = obj.getJSONArray("sotrudnik_coord");
                    if (sc != null) {
                        int len = sc.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_progress = 0;
                            pd_message = "История координат..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }

                        // Example with count_tran = 10: 11 coordinates open one transaction, while
                        // 10 or fewer are written without one.
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            // Progress follows the loop index, so for 5 rows the bar shows 0 to 4
                            // out of 5.
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _obj = sc.getJSONObject(i);
                            String sid = _obj.getString("sotrudnik_id");
                            String sc_lat = _obj.getString("lat");
                            String sc_lon = _obj.getString("lon");
                            String sc_date = _obj.getString("data_zapisi");
                            String sc_deleted = _obj.getString("deleted");
                            // The delete goes by sotrudnik_id, not by row, so each employee keeps
                            // at most one coordinate. The table ends with the last entry for that
                            // employee, or with none when that entry's deleted field is not "0".
                            db.execSQL("DELETE FROM sotrudnik_coord WHERE sotrudnik_id=?", new Object[]{sid});
                            if (sc_deleted.contentEquals("0"))
                                db.execSQL("INSERT INTO sotrudnik_coord(sotrudnik_id, lat, lon, data_zapisi) VALUES (?, ?, ?, ?)", new Object[]{sid, sc_lat, sc_lon, sc_date});

                        }

                    }
                }

                if (obj.has("zadacha_aktivnaya")) {
                    JSONArray za = obj.getJSONArray("zadacha_aktivnaya");
                    if (za != null) {
                        int len = za.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_progress = 0;
                            pd_message = "Активная задача..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _obj = za.getJSONObject(i);
                            String id = _obj.getString("id");
                            String sotrudnik_id = _obj.getString("sotrudnik_id");
                            String zadacha_id = _obj.getString("zadacha_id");
                            // Deleting by sotrudnik_id OR _id keeps one active task per employee
                            // and one row per id. Example: an incoming row with id 7 for employee
                            // 3 removes employee 3's current row and any row already using _id 7,
                            // then inserts the new pair.
                            db.execSQL("DELETE FROM zadacha_aktivnaya WHERE sotrudnik_id=? OR _id=?", new Object[]{sotrudnik_id, id});
                            db.execSQL("INSERT INTO zadacha_aktivnaya(_id, sotrudnik_id, zadacha_id) VALUES (?, ?, ?)", new Object[]{id, sotrudnik_id, zadacha_id});
                        }
                    }
                }


                // Comments are replaced by _id. There is no delete flag, so the server's copy is
                // always reinserted.
                if (obj.has("comment")) {
                    JSONArray comment = obj.getJSONArray("comment");
                    if (comment != null) {
                        int len = comment.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Комментарии..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }

                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _comnt = comment.getJSONObject(i);
                            String id = _comnt.getString("id");
                            String zadacha_id = _comnt.getString("zadacha_id");
                            String text = _comnt.getString("comment_text");
                            String avtor = _comnt.getString("avtor_zapisi_id");
                            String data_zapisi = _comnt.getString("data_zapisi");
                            db.execSQL("DELETE FROM comment WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO comment(_id, zadacha_id, comment_text, avtor_zapisi_id, data_zapisi) VALUES (?, ?, ?, ?, ?)", new Object[]{id, zadacha_id, text, avtor, data_zapisi});
                        }
                        // Commits whatever transaction is open at this point; when none is open
                        // there is nothing to end.
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Elements whose need_delete is "0" are reinserted with all thirteen columns. Any
                // other value leaves the element deleted locally.
                if (obj.has("element")) {
                    JSONArray element = obj.getJSONArray("element");
                    if (element != null) {
                        int len = element.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Элементы..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _element = element.getJSONObject(i);
                            String id = _element.getString("id");
                            String tip_id = _element.getString("tip_id");
                            String model_id = _element.getString("model_id");
                            String status_id = _element.getString("status_id");
                            String kontragent_id = _element.getString("kontragent_id");
                            String object_id = _element.getString("object_id");
                            String sotrudnik_id = _element.getString("sotrudnik_id");
                            String opisanie = _element.getString("opisanie");
                            String comment = _element.getString("comment");
                            String shtrih = _element.getString("shtrih");
                            String nazvanie = _element.getString("nazvanie");
                            String is_online = _element.getString("is_online");
                            String data_zapisi = _element.getString("data_zapisi");
                            String need_delete = _element.getString("need_delete");
                            db.execSQL("DELETE FROM element WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO element(_id, tip_id, model_id, status_id, kontragent_id, object_id, sotrudnik_id, opisanie, comment, shtrih, nazvanie, is_online, data_zapisi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, tip_id, model_id, status_id, kontragent_id, object_id, sotrudnik_id, opisanie, comment, shtrih, nazvanie, is_online, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }


                // Product groups are replaced by _id, with a transaction once the group count
                // exceeds count_tran.
                if (obj.has("price_nix_gruppa")) {
                    JSONArray nixgruppa = obj.getJSONArray("price_nix_gruppa");
                    if (nixgruppa != null) {
                        int len = nixgruppa.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Группы товаров..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }

                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _nixgruppa = nixgruppa.getJSONObject(i);
                            String id = _nixgruppa.getString("id");
                            String nazvanie = _nixgruppa.getString("nazvanie");

                            db.execSQL("DELETE FROM price_nix_gruppa WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO price_nix_gruppa(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});

                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Products are keyed by art rather than _id, and are written with delete and
                // insert calls on ContentValues instead of raw SQL.
                if (obj.has("price_nix_tovar")) {
                    JSONArray nixtovar = obj.getJSONArray("price_nix_tovar");
                    if (nixtovar != null) {
                        int len = nixtovar.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Товары..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }

                        if (len > count_tran) db.beginTransaction();
                        // A single ContentValues is reused for every row. The clear() before each
                        // fill stops a value from the previous product from leaking into the next.
                        ContentValues cv = new ContentValues();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _nixtovar = nixtovar.getJSONObject(i);
                            String art = _nixtovar.getString("art");
                            String nazvanie = _nixtovar.getString("nazvanie");
                            String cena = _nixtovar.getString("cena");
                            String gruppa = _nixtovar.getString("gruppa");

                            db.delete("price_nix_tovar", "art=?", new String[]{art});

                            cv.clear();
                            cv.put("art", art);
                            cv.put("nazvanie", nazvanie);
                            cv.put("cena", cena);
                            // The JSON field gruppa is stored in the column gruppa_id.
                            cv.put("gruppa_id", gruppa);
                            db.insert("price_nix_tovar", null, cv);

                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Only the first element's curs is used, and the table is emptied first, so it
                // ends with exactly one row. An empty array makes getJSONObject(0) throw, which
                // ends the run as an error.
                if (obj.has("price_nix_curs")) {
                    pd_message = "Курс НИКС..";
                    putInNotification(pd_message, "Пока все хорошо");
                    pd_progress = 0;
                    if (!isService) this.publishProgress();
                    JSONArray nixcurs = obj.getJSONArray("price_nix_curs");
                    String curs = nixcurs.getJSONObject(0).getString("curs");
                    db.execSQL("DELETE FROM price_nix_curs");
                    db.execSQL("INSERT INTO price_nix_curs(curs) VALUES (?)", new Object[]{curs});
                }

                // Statistics are keyed by parametr, so each parameter keeps only the last value
                // sent for it.
                if (obj.has("statistika")) {
                    JSONArray sat = obj.getJSONArray("statistika");
                    if (sat != null) {
                        int len = sat.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статистика..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sat = sat.getJSONObject(i);
                            String date = _sat.getString("data_zapisi");
                            String parametr = _sat.getString("parametr");
                            String znachenie = _sat.getString("znachenie");
                            String svyaz = _sat.getString("svyaz");
                            db.execSQL("DELETE FROM statistika WHERE parametr=?", new Object[]{parametr});
                            db.execSQL("INSERT INTO statistika(data_zapisi, parametr, znachenie, svyaz) VALUES (?, ?, ?, ?)", new Object[]{date, parametr, znachenie, svyaz});
                        }
                    }
                }

                // Contracts follow the need_delete rule: "0" reinserts the server's copy, and any
                // other value only deletes the local row.
                if (obj.has("dogovor")) {
                    JSONArray dogovor = obj.getJSONArray("dogovor");
                    if (dogovor != null) {
                        int len = dogovor.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Договоры..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }

                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _dog = dogovor.getJSONObject(i);
                            String id = _dog.getString("id");

                            String data_zapisi;
                            String nomer;
                            String nazvanie;
                            String kontragent_id;
                            String nachalo;
                            String okonchanie;
                            String planovye;
                            String ekstrennye;
                            String prebyvanie;
                            String reakciya;
                            String summa;
                            String need_delete;

                            data_zapisi = _dog.getString("data_zapisi");
                            nomer = _dog.getString("nomer");
                            nazvanie = _dog.getString("nazvanie");
                            kontragent_id = _dog.getString("kontragent_id");
                            nachalo = _dog.getString("nachalo");
                            okonchanie = _dog.getString("okonchanie");
                            planovye = _dog.getString("planovye");
                            ekstrennye = _dog.getString("ekstrennye");
                            prebyvanie = _dog.getString("prebyvanie");
                            reakciya = _dog.getString("reakciya");
                            summa = _dog.getString("summa");
                            need_delete = _dog.getString("need_delete");

                            db.execSQL("DELETE FROM dogovor WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO dogovor(_id, data_zapisi, nomer, nazvanie, kontragent_id, nachalo, okonchanie, planovye, ekstrennye, prebyvanie, reakciya, summa  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, data_zapisi, nomer, nazvanie, kontragent_id, nachalo, okonchanie, planovye, ekstrennye, prebyvanie, reakciya, summa});

                        }
                    }
                }

                if (obj.has("dogovor_opcii")) {
                    JSONArray dogovor_opcii = obj.getJSONArray("dogovor_opcii");
                    if (dogovor_opcii != null) {
                        int len = dogovor_opcii.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Договоры опции..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        // Contract options are wiped as a whole before the insert loop, even when
                        // the array is empty. An answer with an empty dogovor_opcii array
                        // therefore leaves the table empty.
                        db.execSQL("DELETE FROM dogovor_opcii");
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _dog_op = dogovor_opcii.getJSONObject(i);
                            String data_zapisi = _dog_op.getString("data_zapisi");
                            String dogovor_id = _dog_op.getString("dogovor_id");
                            String nazvanie = _dog_op.getString("nazvanie");
                            String opisanie = _dog_op.getString("opisanie");
                            String cena = _dog_op.getString("cena");
                            db.execSQL("INSERT INTO dogovor_opcii(data_zapisi, dogovor_id, nazvanie, opisanie, cena) VALUES (?, ?, ?, ?, ?)", new Object[]{data_zapisi, dogovor_id, nazvanie, opisanie, cena});
                        }
                    }

                }

                // Element types are replaced row by row by _id, with no transaction and no delete
                // flag.
                if (obj.has("element_tip")) {
                    JSONArray element_tip = obj.getJSONArray("element_tip");
                    if (element_tip != null) {


                        int len = element_tip.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Типы элементов..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _element_tip = element_tip.getJSONObject(i);
                            String id = _element_tip.getString("id");
                            String nazvanie = _element_tip.getString("nazvanie");
                            db.execSQL("DELETE FROM element_tip WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO element_tip(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }
                // Element statuses use the same replace by _id as the element types.
                if (obj.has("element_status")) {
                    JSONArray element_status = obj.getJSONArray("element_status");
                    if (element_status != null) {
                        int len = element_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы элементов..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _element_status = element_status.getJSONObject(i);
                            String id = _element_status.getString("id");
                            String nazvanie = _element_status.getString("nazvanie");
                            db.execSQL("DELETE FROM element_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO element_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Cartridge statuses are replaced by _id, one statement at a time.
                if (obj.has("kartridzh_status")) {
                    JSONArray kartridzh_status = obj.getJSONArray("kartridzh_status");
                    if (kartridzh_status != null) {
                        int len = kartridzh_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы картриджей..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _kartridzh_status = kartridzh_status.getJSONObject(i);
                            String id = _kartridzh_status.getString("id");
                            String nazvanie = _kartridzh_status.getString("nazvanie");
                            db.execSQL("DELETE FROM kartridzh_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO kartridzh_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Cartridge models honour need_delete, and are batched once their count exceeds
                // count_tran.
                if (obj.has("kartridzh_model")) {
                    JSONArray kartridzh_model = obj.getJSONArray("kartridzh_model");
                    if (kartridzh_model != null) {
                        int len = kartridzh_model.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Модели картриджей..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _kartridzh_model = kartridzh_model.getJSONObject(i);
                            String id = _kartridzh_model.getString("id");
                            String nazvanie = _kartridzh_model.getString("nazvanie");
                            String need_delete = _kartridzh_model.getString("need_delete");
                            db.execSQL("DELETE FROM kartridzh_model WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO kartridzh_model(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Computer statuses are replaced by _id, with no delete flag.
                if (obj.has("computer_status")) {
                    JSONArray computer_status = obj.getJSONArray("computer_status");
                    if (computer_status != null) {
                        int len = computer_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы компьютеров..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _computer_status = computer_status.getJSONObject(i);
                            String id = _computer_status.getString("id");
                            String nazvanie = _computer_status.getString("nazvanie");
                            db.execSQL("DELETE FROM computer_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO computer_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Computer info rows carry element_id, os, hostname and info. They are replaced by
                // _id with no delete flag, and batched above count_tran rows.
                if (obj.has("computer_info")) {
                    JSONArray computer_info = obj.getJSONArray("computer_info");
                    if (computer_info != null) {
                        int len = computer_info.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Информация о компьютерах..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _computer_info = computer_info.getJSONObject(i);
                            String id = _computer_info.getString("id");
                            String element_id = _computer_info.getString("element_id");
                            String os = _computer_info.getString("os");
                            String hostname = _computer_info.getString("hostname");
                            String info = _computer_info.getString("info");
                            db.execSQL("DELETE FROM computer_info WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO computer_info(_id, element_id, os, hostname, info) VALUES (?, ?, ?, ?, ?)", new Object[]{id, element_id, os, hostname, info});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Order statuses are replaced by _id, one statement at a time.
                if (obj.has("zakaz_status")) {
                    JSONArray zakaz_status = obj.getJSONArray("zakaz_status");
                    if (zakaz_status != null) {
                        int len = zakaz_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы заказов..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zakaz_status = zakaz_status.getJSONObject(i);
                            String id = _zakaz_status.getString("id");
                            String nazvanie = _zakaz_status.getString("nazvanie");
                            db.execSQL("DELETE FROM zakaz_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO zakaz_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Task importance levels are replaced by _id.
                if (obj.has("zadacha_vazhnost")) {
                    JSONArray zadacha_vazhnost = obj.getJSONArray("zadacha_vazhnost");
                    if (zadacha_vazhnost != null) {
                        int len = zadacha_vazhnost.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Важность задачи..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_vazhnost = zadacha_vazhnost.getJSONObject(i);
                            String id = _zadacha_vazhnost.getString("id");
                            String nazvanie = _zadacha_vazhnost.getString("nazvanie");
                            db.execSQL("DELETE FROM zadacha_vazhnost WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO zadacha_vazhnost(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Task urgency levels are replaced by _id.
                if (obj.has("zadacha_srochnost")) {
                    JSONArray zadacha_srochnost = obj.getJSONArray("zadacha_srochnost");
                    if (zadacha_srochnost != null) {
                        int len = zadacha_srochnost.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Срочность задачи..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_srochnost = zadacha_srochnost.getJSONObject(i);
                            String id = _zadacha_srochnost.getString("id");
                            String nazvanie = _zadacha_srochnost.getString("nazvanie");
                            db.execSQL("DELETE FROM zadacha_srochnost WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO zadacha_srochnost(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Task statuses are replaced by _id. The value "2" from this list is the one the
                // zadacha section uses to notify the assignee.
                if (obj.has("zadacha_status")) {
                    JSONArray zadacha_status = obj.getJSONArray("zadacha_status");
                    if (zadacha_status != null) {
                        int len = zadacha_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы задачи..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_status = zadacha_status.getJSONObject(i);
                            String id = _zadacha_status.getString("id");
                            String nazvanie = _zadacha_status.getString("nazvanie");
                            db.execSQL("DELETE FROM zadacha_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO zadacha_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Task types are replaced by _id.
                if (obj.has("zadacha_tip")) {
                    JSONArray zadacha_tip = obj.getJSONArray("zadacha_tip");
                    if (zadacha_tip != null) {
                        int len = zadacha_tip.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Типы задачи..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_tip = zadacha_tip.getJSONObject(i);
                            String id = _zadacha_tip.getString("id");
                            String nazvanie = _zadacha_tip.getString("nazvanie");
                            db.execSQL("DELETE FROM zadacha_tip WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO zadacha_tip(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }

                // Expense statuses are replaced by _id.
                if (obj.has("rashod_status")) {
                    JSONArray rashod_status = obj.getJSONArray("rashod_status");
                    if (rashod_status != null) {
                        int len = rashod_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы расходов..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _rashod_status = rashod_status.getJSONObject(i);
                            String id = _rashod_status.getString("id");
                            String nazvanie = _rashod_status.getString("nazvanie");
                            db.execSQL("DELETE FROM rashod_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO rashod_status(_id, nazvanie) VALUES (?, ?)", new Object[]{id, nazvanie});
                        }
                    }
                }



                // Contractors honour need_delete, and the nine stored columns include lat and lon.
                // This section runs before the zadacha section, so the contractor names that task
                // notifications look up can come from this same answer.
                if (obj.has("kontragent")) {
                    JSONArray kontragent = obj.getJSONArray("kontragent");
                    if (kontragent != null) {
                        int len = kontragent.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Контрагенты..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _kontragent = kontragent.getJSONObject(i);
                            String id = _kontragent.getString("id");
                            String nazvanie = _kontragent.getString("nazvanie");
                            String adres = _kontragent.getString("adres");
                            String telefon = _kontragent.getString("telefon");
                            String email = _kontragent.getString("email");
                            String status_id = _kontragent.getString("status_id");
                            String tip_id = _kontragent.getString("tip_id");
                            String need_delete = _kontragent.getString("need_delete");
                            String lat = _kontragent.getString("lat");
                            String lon = _kontragent.getString("lon");
                            db.execSQL("DELETE FROM kontragent WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO kontragent(_id, nazvanie, adres, telefon, email, status_id, tip_id, lat, lon) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, nazvanie, adres, telefon, email, status_id, tip_id, lat, lon});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }
                // Fuel rows have no _id and no delete flag; the last entry for a given name wins.
                if (obj.has("toplivo")) {
                    JSONArray toplivo = obj.getJSONArray("toplivo");
                    if (toplivo != null) {
                        int len = toplivo.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Топливо..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _toplivo = toplivo.getJSONObject(i);
                            // toplivo is keyed by fio.
                            String fio = _toplivo.getString("fio");
                            String ostatok = _toplivo.getString("ostatok");

                            db.execSQL("DELETE FROM toplivo WHERE fio=?", new Object[]{fio});
                            db.execSQL("INSERT INTO toplivo(fio, ostatok) VALUES (?, ?)", new Object[]{fio, ostatok});

                        }
                    }
                }
                // Objects honour need_delete and store the contractor link, contacts and
                // coordinates; they are batched above count_tran rows.
                if (obj.has("object")) {
                    JSONArray object = obj.getJSONArray("object");
                    if (object != null) {
                        int len = object.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Объекты..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _object = object.getJSONObject(i);
                            String id = _object.getString("id");
                            String nazvanie = _object.getString("nazvanie");
                            String kontragent_id = _object.getString("kontragent_id");
                            String adres = _object.getString("adres");
                            String telefon = _object.getString("telefon");
                            String email = _object.getString("email");
                            String status_id = _object.getString("status_id");
                            String need_delete = _object.getString("need_delete");
                            String lat = _object.getString("lat");
                            String lon = _object.getString("lon");
                            db.execSQL("DELETE FROM object WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO object(_id, nazvanie, kontragent_id, adres, telefon, email, status_id, lat, lon) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, nazvanie, kontragent_id, adres, telefon, email, status_id, lat, lon});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }
                if (obj.has("rashod!!!!")) {
                    JSONArray rashod = obj.getJSONArray("rashod!!!!");
                    if (rashod != null) {
                        int len = rashod.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Расходы..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        db.execSQL("DELETE FROM rashod where need_sync=1");
                        db.execSQL("DELETE FROM rashod where need_sync=3");
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _rashod = rashod.getJSONObject(i);
                            String id = _rashod.getString("id");
                            String nazvanie = _rashod.getString("nazvanie");
                            String data_zapisi = _rashod.getString("data_zapisi");
                            String cena = _rashod.getString("cena");
                            String comment = _rashod.getString("comment");
                            String sotrudnik_id = _rashod.getString("sotrudnik_id");
                            db.execSQL("DELETE FROM rashod!!!! WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO rashod!!!!(_id, nazvanie, cena, comment, sotrudnik_id, data_zapisi ) VALUES (?, ?, ?, ?, ?, ?)", new Object[]{id, nazvanie, cena, comment, sotrudnik_id, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                // Expense photos replace the local photo list with the server's entries.
                if (obj.has("rashod_photo")) {
                    JSONArray rashod_photo = obj.getJSONArray("rashod_photo");
                    if (rashod_photo != null) {
                        int len = rashod_photo.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Фото расходов..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        // need_sync is compared with the text '0'. Every local photo row whose
                        // flag differs from it is removed before the server rows are inserted.
                        db.execSQL("DELETE FROM rashod_photo WHERE need_sync<>'0'");
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _rashod_photo = rashod_photo.getJSONObject(i);
                            String id = _rashod_photo.getString("id");
                            String server_path = _rashod_photo.getString("server_path");
                            String rashod_item_id = _rashod_photo.getString("rashod_item_id");

                            db.execSQL("DELETE FROM rashod_photo WHERE _id=?", new Object[]{id});
                            // Server rows are stored with server_path and rashod_item_id only;
                            // this insert sets no local path and no data_zapisi.
                            db.execSQL("INSERT INTO rashod_photo(_id, server_path, rashod_item_id ) VALUES (?, ?, ?)", new Object[]{id, server_path, rashod_item_id});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Employees honour need_delete. The stored columns are fio, dolzhnost, the
                // contractor and object links, and contacts.
                if (obj.has("sotrudnik")) {
                    JSONArray sotrudnik = obj.getJSONArray("sotrudnik");
                    if (sotrudnik != null) {
                        int len = sotrudnik.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Сотрудники..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sotrudnik = sotrudnik.getJSONObject(i);
                            String id = _sotrudnik.getString("id");
                            String fio = _sotrudnik.getString("fio");
                            String dolzhnost = _sotrudnik.getString("dolzhnost");
                            String kontragent_id = _sotrudnik.getString("kontragent_id");
                            String object_id = _sotrudnik.getString("object_id");
                            String telefon = _sotrudnik.getString("telefon");
                            String email = _sotrudnik.getString("email");
                            String need_delete = _sotrudnik.getString("need_delete");
                            db.execSQL("DELETE FROM sotrudnik WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO sotrudnik(_id, fio, dolzhnost, kontragent_id, object_id, telefon, email ) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, fio, dolzhnost, kontragent_id, object_id, telefon, email});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }
                }

                if (obj.has("sotrudnik_status")) {
                    JSONArray sotrudnik_status = obj.getJSONArray("sotrudnik_status");
                    if (sotrudnik_status != null) {
                        int len = sotrudnik_status.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы сотрудников..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sotrudnik_status = sotrudnik_status.getJSONObject(i);
                            String id = _sotrudnik_status.getString("id");
                            // The JSON field nazvanie goes into the column name.
                            String name = _sotrudnik_status.getString("nazvanie");
                            String data_zapisi = _sotrudnik_status.getString("data_zapisi");

                            db.execSQL("DELETE FROM sotrudnik_status WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO sotrudnik_status(_id, name, data_zapisi ) VALUES (?, ?, ?)", new Object[]{id, name, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Employee-status links are keyed by sotrudnik_id, so each employee keeps one
                // status row: the last one sent.
                if (obj.has("sotrudnik_status_id")) {
                    JSONArray sotrudnik_status_id = obj.getJSONArray("sotrudnik_status_id");
                    if (sotrudnik_status_id != null) {
                        int len = sotrudnik_status_id.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Статусы сотрудников..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sotrudnik_status_id = sotrudnik_status_id.getJSONObject(i);
                            String sotrudnik_id = _sotrudnik_status_id.getString("sotrudnik_id");
                            String status_id = _sotrudnik_status_id.getString("status_id");
                            String data_zapisi = _sotrudnik_status_id.getString("data_zapisi");

                            db.execSQL("DELETE FROM sotrudnik_status_id WHERE sotrudnik_id=?", new Object[]{sotrudnik_id});
                            db.execSQL("INSERT INTO sotrudnik_status_id(sotrudnik_id, status_id, data_zapisi ) VALUES (?, ?, ?)", new Object[]{sotrudnik_id, status_id, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Roles are replaced by _id, with nazvanie stored in the column name.
                if (obj.has("sotrudnik_role")) {
                    JSONArray sotrudnik_role = obj.getJSONArray("sotrudnik_role");
                    if (sotrudnik_role != null) {
                        int len = sotrudnik_role.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Роли сотрудников..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sotrudnik_role = sotrudnik_role.getJSONObject(i);
                            String id = _sotrudnik_role.getString("id");
                            String name = _sotrudnik_role.getString("nazvanie");
                            String opisanie = _sotrudnik_role.getString("opisanie");
                            String data_zapisi = _sotrudnik_role.getString("data_zapisi");

                            db.execSQL("DELETE FROM sotrudnik_role WHERE _id=?", new Object[]{id});
                            db.execSQL("INSERT INTO sotrudnik_role(_id, name,opisanie, data_zapisi ) VALUES (?, ?, ?, ?)", new Object[]{id, name, opisanie, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Role links are keyed by sotrudnik_id, so each employee keeps a single role row.
                // A second role for the same employee in one answer replaces the first.
                if (obj.has("sotrudnik_role_id")) {
                    JSONArray sotrudnik_role_id = obj.getJSONArray("sotrudnik_role_id");
                    if (sotrudnik_role_id != null) {
                        int len = sotrudnik_role_id.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Роли сотрудников..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _sotrudnik_role_id = sotrudnik_role_id.getJSONObject(i);
                            String sotrudnik_id = _sotrudnik_role_id.getString("sotrudnik_id");
                            String role_id = _sotrudnik_role_id.getString("role_id");
                            String data_zapisi = _sotrudnik_role_id.getString("data_zapisi");
                            db.execSQL("DELETE FROM sotrudnik_role_id WHERE sotrudnik_id=?", new Object[]{sotrudnik_id});
                            db.execSQL("INSERT INTO sotrudnik_role_id(sotrudnik_id, role_id, data_zapisi ) VALUES (?, ?, ?)", new Object[]{sotrudnik_id, role_id, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Task-element links have no _id; the pair zadacha_id and element_id is the key.
                // need_delete "0" reinserts the link, and any other value only removes it.
                if (obj.has("zadacha_element")) {
                    JSONArray zadacha_element = obj.getJSONArray("zadacha_element");
                    if (zadacha_element != null) {
                        int len = zadacha_element.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Элементы задач..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_element = zadacha_element.getJSONObject(i);
                            String zadacha_id = _zadacha_element.getString("zadacha_id");
                            String element_id = _zadacha_element.getString("element_id");
                            String avtor_zapisi_id = _zadacha_element.getString("avtor_zapisi_id");
                            String data_zapisi = _zadacha_element.getString("data_zapisi");
                            String deleted = _zadacha_element.getString("need_delete");

                            db.execSQL("DELETE FROM zadacha_element WHERE zadacha_id=? AND element_id=?", new Object[]{zadacha_id, element_id});
                            if (deleted.contentEquals("0"))
                                db.execSQL("INSERT INTO zadacha_element(zadacha_id, element_id, avtor_zapisi_id, data_zapisi) VALUES (?, ?, ?, ?)", new Object[]{zadacha_id, element_id, avtor_zapisi_id, data_zapisi});
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                    }
                }

                // Task expenses use the field deleted rather than need_delete, with the same rule,
                // and are written without a transaction.
                if (obj.has("zadacha_rashod")) {
                    JSONArray zadacha_rashod = obj.getJSONArray("zadacha_rashod");
                    if (zadacha_rashod != null) {
                        int len = zadacha_rashod.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Расходы задач..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_rashod = zadacha_rashod.getJSONObject(i);
                            String id = _zadacha_rashod.getString("id");
                            String zadacha_id = _zadacha_rashod.getString("zadacha_id");
                            String tovar_art = _zadacha_rashod.getString("tovar_art");
                            String kolichestvo = _zadacha_rashod.getString("kolichestvo");
                            String status_id = _zadacha_rashod.getString("status_id");
                            String avtor_zapisi_id = _zadacha_rashod.getString("avtor_zapisi_id");
                            String data_zapisi = _zadacha_rashod.getString("data_zapisi");
                            String deleted = _zadacha_rashod.getString("deleted");

                            db.execSQL("DELETE FROM zadacha_rashod WHERE _id=?", new Object[]{id});
                            if (deleted.contentEquals("0"))
                                db.execSQL("INSERT INTO zadacha_rashod(_id, zadacha_id, tovar_art, kolichestvo, status_id, avtor_zapisi_id, data_zapisi) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, zadacha_id, tovar_art, kolichestvo, status_id, avtor_zapisi_id, data_zapisi});
                        }

                    }
                }

                // Task orders mirror task expenses: the same fields, keyed by _id, with deleted
                // "0" reinserting the row.
                if (obj.has("zadacha_zakaz")) {
                    JSONArray zadacha_zakaz = obj.getJSONArray("zadacha_zakaz");
                    if (zadacha_zakaz != null) {
                        int len = zadacha_zakaz.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Заказы задач..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha_zakaz = zadacha_zakaz.getJSONObject(i);
                            String id = _zadacha_zakaz.getString("id");
                            String zadacha_id = _zadacha_zakaz.getString("zadacha_id");
                            String tovar_art = _zadacha_zakaz.getString("tovar_art");
                            String kolichestvo = _zadacha_zakaz.getString("kolichestvo");
                            String status_id = _zadacha_zakaz.getString("status_id");
                            String avtor_zapisi_id = _zadacha_zakaz.getString("avtor_zapisi_id");
                            String data_zapisi = _zadacha_zakaz.getString("data_zapisi");
                            String deleted = _zadacha_zakaz.getString("deleted");

                            db.execSQL("DELETE FROM zadacha_zakaz WHERE _id=?", new Object[]{id});
                            if (deleted.contentEquals("0"))
                                db.execSQL("INSERT INTO zadacha_zakaz(_id, zadacha_id, tovar_art, kolichestvo, status_id, avtor_zapisi_id, data_zapisi) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, zadacha_id, tovar_art, kolichestvo, status_id, avtor_zapisi_id, data_zapisi});
                        }

                    }
                }

                // Tasks are the last section, after the contractors they refer to. need_delete
                // decides reinsertion, and the nineteen stored columns include plan, deadline and
                // the time counters.
                if (obj.has("zadacha")) {
                    JSONArray zadacha = obj.getJSONArray("zadacha");
                    if (zadacha != null) {
                        int len = zadacha.length();
                        if (len > 0) {
                            pd_style = ProgressDialog.STYLE_HORIZONTAL;
                            pd_indeterminate = false;
                            pd_max = len;
                            pd_message = "Задачи..";
                            putInNotification(pd_message, "Пока все хорошо");
                        }
                        if (len > count_tran) db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            pd_progress = i;
                            if (!isService) this.publishProgress();
                            JSONObject _zadacha = zadacha.getJSONObject(i);
                            String id = _zadacha.getString("id");
                            String nazvanie = _zadacha.getString("nazvanie");
                            String opisanie = _zadacha.getString("opisanie");
                            String kontragent_id = _zadacha.getString("kontragent_id");
                            String object_id = _zadacha.getString("object_id");
                            String vazhnost_id = _zadacha.getString("vazhnost_id");
                            String srochnost_id = _zadacha.getString("srochnost_id");
                            String tip_id = _zadacha.getString("tip_id");
                            String status_id = _zadacha.getString("status_id");
                            String zayavitel_id = _zadacha.getString("zayavitel_id");
                            String ispolnitel_id = _zadacha.getString("ispolnitel_id");
                            String plan = _zadacha.getString("plan");
                            String deadline = _zadacha.getString("deadline");
                            String start_time = _zadacha.getString("start_time");
                            String vremya_segodnya = _zadacha.getString("vremya_segodnya");
                            String vremya_vsego = _zadacha.getString("vremya_vsego");
                            String prioritet = _zadacha.getString("prioritet");
                            String need_delete = _zadacha.getString("need_delete");
                            String data_zapisi = _zadacha.getString("data_zapisi");
                            String data_sozdaniya = _zadacha.getString("data_sozdaniya");

                            db.execSQL("DELETE FROM zadacha WHERE _id=?", new Object[]{id});
                            if (need_delete.equals("0"))
                                db.execSQL("INSERT INTO zadacha(_id, nazvanie, opisanie, kontragent_id, object_id, vazhnost_id, srochnost_id, tip_id, status_id, zayavitel_id, ispolnitel_id, plan, deadline, start_time, vremya_segodnya, vremya_vsego, prioritet, data_zapisi, data_sozdaniya) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, nazvanie, opisanie, kontragent_id, object_id, vazhnost_id, srochnost_id, tip_id, status_id, zayavitel_id, ispolnitel_id, plan, deadline, start_time, vremya_segodnya, vremya_vsego, prioritet, data_zapisi, data_sozdaniya});
                            // Notify the current user about tasks assigned to him with status 2
                            if (need_delete.equals("0") && status_id.contentEquals("2") && ispolnitel_id.contentEquals(pid)) {
                                // A failure while building this notification is caught here, so it
                                // skips only that notification and the sync goes on.
                                try {
                                    ZadachaNotify notif = new ZadachaNotify();
                                    notif.context = context;
                                    notif.image = R.drawable.ic_logo_48;
                                    notif.icon = R.drawable.ic_logo_48;
                                    // The contractor name is read from the local table; when no
                                    // row matches, the short text falls back to the literal ERROR.
                                    Cursor kontragent = db.query("kontragent", new String[]{"nazvanie"}, "_id=?", new String[]{kontragent_id}, null, null, null);
                                    if (kontragent.moveToFirst())
                                        notif.shortText = kontragent.getString(kontragent.getColumnIndex("nazvanie"));
                                    else notif.shortText = "ERROR";
                                    kontragent.close();
                                    notif.fullText = nazvanie;
                                    // The task id travels with the notification, tying it to the
                                    // task it announces.
                                    notif.zd_id = id;
                                    notif.show();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }


                    }
                }



            }
        } catch (Exception e) {
            // A section that failed half way is rolled back, not committed.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            // The database is closed here because the finally block closes it only when err is
            // false.
            if (db.isOpen()) db.close();
            e.printStackTrace();
            err = true;
            // errText becomes the exception's message, which onPostExecute shows. It can be null
            // for an exception that has no message.
            errText = e.getLocalizedMessage();
            putInNotification("Во время синхронизации произошла ошибка!", errText);
        } finally {
            // On success the notification is hidden, any transaction still open is committed, and
            // the database is closed.
            if (!err) {
                err = false;
                not.hide();
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.isOpen()) db.close();
            }
            // Runs on every way out of the try block, including the early return after a failed
            // body read, so the running flag is cleared in that case too.
            editor.putString("isSyncWork", "0");
            editor.commit();
        }

        // The new last_sync_time is stored only when the run had no error and the answer carries
        // it. Otherwise the stored value is kept, and the next run sends the same one again.
        if (!err)
            if (obj.has("last_sync_time")) {
                try {
                    // A failure here marks the run as failed, although the local tables already
                    // hold the data applied above.
                    last_sync_time = obj.getString("last_sync_time");
                } catch (JSONException e) {
                    err = true;
                    errText = "last_sync_time не получен от сервера.";
                    putInNotification("Во время синхронизации произошла ошибка!", errText);
                    e.printStackTrace();
                }
                if (!err) {
                    editor.putString("last_sync_time", last_sync_time);
                    editor.commit();
                }
            }


        // The check is needed because the catch or finally block may already have closed the
        // database.
        if (db.isOpen()) db.close();

        // The alarm fires at the current time with RTC, so the AUTO_UPDATE broadcast goes out
        // almost at once. FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending
        // intent of this kind. The alarm is also set after an error caught by the outer catch, but
        // not after the early returns above.
        Intent intent = new Intent("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);

        editor.putString("isSyncWork", "0");
        editor.commit();

        // In service mode the task cancels itself. AsyncTask then calls onCancelled instead of
        // onPostExecute, so a service run that reaches this point skips the notification handling
        // there.
        if (this.isService) this.cancel(false);
        return null;
    }

    /**
     * Runs on the UI thread after each publishProgress, which happens only when not a service, and
     * expects pd to exist from onPreExecute. When the wanted indeterminate mode differs from the
     * dialog's, the dialog is dismissed and a new one is built from every pd_* field; otherwise
     * only progress, max and message are updated. Example: the first section with rows sets
     * pd_indeterminate to false and causes one rebuild. Later sections only update, because
     * nothing sets the flag back to true.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (!isService) {
            if (pd.isIndeterminate() != pd_indeterminate) {
                Log.v(getClass().getName(), "Change type of progress.");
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
                if (pd.getMax() != pd_max)
                    pd.setMax(pd_max);
                pd.setMessage(pd_message);
                pd.setProgress(pd_progress);
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground, unless the task was cancelled. On success it
     * hides the notification; otherwise it shows errText in it. In UI mode it also clears the
     * keep-screen-on flag, closes the dialog and shows a toast with the outcome.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!err) {
            not.hide();
        } else {
            putInNotification("Во время синхронизации произошла ошибка!", errText);
        }

        if (!isService) {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            pd.dismiss();
            if (!err)
                Toast.makeText(context, "Синхронизация успешно завершена!", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(context, "Во время синхронизации произошла ошибка! Сообщите о ней админу!\n [" + errText + "]", Toast.LENGTH_LONG).show();
            }

            // Only when the caller is the ZadachaList activity: its orientation lock is lifted,
            // and its list is reloaded with the saved filter and scroll position. For any other
            // activity the orientation stays as locked in onPreExecute.
            if (((Activity) context).getLocalClassName().contentEquals("ZadachaList.ZadachaList")) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                ((ZadachaList) context).zadachiLoad();
                ((ZadachaList) context).getSupportActionBar().setSelectedNavigationItem(((ZadachaList) context).filterIndex);
                ((ZadachaList) context).lv.setSelection(((ZadachaList) context).scrollPosition);

            }
        }
        Log.v(getClass().getName(), "GlobalSync: PostExecute");
    }

    /**
     * Runs on the UI thread before doInBackground. The sync notification is shown in both modes.
     * In UI mode the screen is also kept on, the orientation is locked and the non-cancelable
     * dialog is created.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v(getClass().getName(), "GlobalSync: PreExecute");

        not = new SyncNotify();
        not.context = context;
        not.image = R.drawable.ic_sync;
        not.icon = R.drawable.ic_sync_small;
        not.shortText = "Cинхронизация..";
        not.fullText = "Обмен данными с сервером Пример.";
        Random rnd = new Random();
        // A random id is drawn for each run's notification. nextInt can be negative, and the value
        // is stored as text.
        not.id = String.valueOf(rnd.nextInt());
        not.show();

        if (!isService) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Locks the current orientation, so a rotation does not recreate the activity while
            // the task holds it as context and shows its dialog.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The dialog cannot be dismissed with back or by touching outside it. Only
            // onPostExecute, or a rebuild in onProgressUpdate, closes it.
            pd = new ProgressDialog(context);
            pd.setProgressStyle(pd_style);
            pd.setIndeterminate(pd_indeterminate);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Подготовка данных..");
            pd.show();
        }
    }

}
