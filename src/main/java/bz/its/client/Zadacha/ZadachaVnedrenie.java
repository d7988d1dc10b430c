/*
 * Lists the expense entries stored locally for one task and can push a new entry to the server.
 * onCreate reads the task id from the launching intent and the user id (pid, default "1") from the
 * "itsd" preferences. It then loads that task's zadacha_rashod rows, newest first, into a
 * SimpleAdapter. onClickAddRashod opens PriceNix in picker mode for the same task. AddRashodTask
 * posts an entry through addRashod on its worker thread, stores it in the local table only when
 * the server answers "ok", and then re-runs onCreate so the list is rebuilt.
 */
package bz.its.client.Zadacha;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bz.its.client.PriceNix.PriceNix;
import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.MyTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ZadachaVnedrenie extends ListActivity {

    /**
     * Task id from the "zd_id" intent extra. The list query, the PriceNix request and
     * AddRashodTask all use it.
     */
    private String zd_id = "";
    /**
     * Current user id from preferences. It is sent to the server as pid and stored locally as
     * avtor_zapisi_id.
     */
    private String pid = "";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.zadacha_view_rashod);
        // это ID заднчи. присланный в Интенте
        zd_id = getIntent().getStringExtra("zd_id");

        SharedPreferences settings = getSharedPreferences("itsd", MODE_PRIVATE);

        pid = settings.getString("pid", "1");

        SQLiteOpenHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are sorted by data_zapisi descending. The stored text has the fixed yyyy-MM-dd
        // HH:mm:ss layout, so text order equals time order and the newest entries come first.
        Cursor cursor = db.query("zadacha_rashod", null, "zadacha_id=?",
                new String[]{String.valueOf(zd_id)}, null, null, "data_zapisi DESC");

        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();

        // moveToFirst returns false on an empty result, so the do-while is skipped and the list
        // stays empty instead of reading from an invalid row.
        if (cursor.moveToFirst()) {
            do {
                String f_art = cursor.getString(cursor
                        .getColumnIndex("tovar_art"));
                String f_avtor_zapisi = cursor.getString(cursor
                        .getColumnIndex("avtor_zapisi_id"));
                String f_data_zapisi = cursor.getString(cursor
                        .getColumnIndex("data_zapisi"));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("zadacha_rashod_art", f_art);
                map.put("zadacha_rashod_avtor_zapisi", f_avtor_zapisi);
                map.put("zadacha_rashod_data_zapisi", f_data_zapisi);
                values.add(map);
            } while (cursor.moveToNext());
        }
        // Cursor and database can be closed here because every value has already been read into
        // the maps, and the adapter works only from those maps.
        cursor.close();
        db.close();

        // Keys of the row maps to display in the list
        String[] from = new String[]{"zadacha_rashod_art", "zadacha_rashod_avtor_zapisi",
                "zadacha_rashod_data_zapisi"};

        // and an array of the fields we want to bind those keys to
        int[] to = new int[]{R.id.zadacha_rashod_art,
                R.id.zadacha_rashod_avtor_zapisi,
                R.id.zadacha_rashod_data_zapisi};

        // Now create a simple adapter and set it to display
        SimpleAdapter adapter = new SimpleAdapter(this, values,
                R.layout.zadacha_view_rashod_list_item, from, to);

        setListAdapter(adapter);
    }

    /**
     * Вызов активити для выбора Номенклатуры
     *
     * @param viev
     */
    public void onClickAddRashod(View viev) {

        // select=yes opens PriceNix as a picker for this task. Its reply arrives in
        // onActivityResult with request code 0.
        Intent intent = new Intent(this, PriceNix.class);
        intent.putExtra("zd_id", zd_id);
        intent.putExtra("select", "yes");

        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only the result code is logged; the returned Intent is not read.
        Log.v(this.getClass().getName(), "RESULT CODE:" + resCode);
    }

    /**
     * Returns true only when the reply parses as JSON and result.queryResult is exactly "ok". A
     * null response, any other answer, or any exception (network, timeout, malformed JSON) gives
     * false.
     */
    private boolean addRashod(String zd_id, Integer art, String pid) {
        HttpClient httpClient = new DefaultHttpClient();
        // Тайм-аут соединения - 10 сек
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        // Создаем собственно POST запрос
        JSONObject responseJSONObj;
        JSONObject JSONObj = new JSONObject();
        try {
            HttpPost httpPost = new HttpPost(
                    "https://sd.helpdesk.example/connector.php");

            JSONObj.put("act", "zadachaAddRashod");
            // Building post parameters, key and value pair
            JSONObj.put("zd_id", zd_id);
            JSONObj.put("art", art);
            JSONObj.put("pid", pid);

            // The request body is the JSON text of fields act, zd_id, art and pid. art is a number
            // and the rest are strings.
            StringEntity serializedEntity = new StringEntity(JSONObj.toString());

            serializedEntity.setContentType(new BasicHeader(
                    HTTP.CONTENT_TYPE, "application/json"));


            httpPost.setEntity(serializedEntity);
            // Делаем запрос
            HttpResponse response = httpClient.execute(httpPost);

            if (response != null) {
                String responseString = EntityUtils.toString(response
                        .getEntity());
                Log.i("POST_RESULT", responseString);
                // getJSONObject and getString throw if "result" or "queryResult" is missing. That
                // lands in the catch below, which shows the no-connection toast.
                responseJSONObj = new JSONObject(responseString);

                JSONObject ResponseDataObj = responseJSONObj
                        .getJSONObject("result");
                String answer = ResponseDataObj.getString("queryResult");

                if (answer.contentEquals("ok")) {
                    return true;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // addRashod runs on the task's worker thread; the toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Нет связи с сервером!", Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    /**
     * Background job that posts one expense entry. art must be set before the task starts, because
     * doInBackground reads it.
     */
    private class AddRashodTask extends MyTask {

        public Integer art;

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress();

            // The local row is written only after the server accepts, so the local table holds
            // only confirmed entries.
            if (addRashod(zd_id, art, pid)) {

                SQLiteOpenHelper dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();

                values.clear();
                values.put("zadacha_id", zd_id);
                values.put("tovar_art", art);
                values.put("avtor_zapisi_id", pid);
                // Local time in yyyy-MM-dd HH:mm:ss, which keeps the DESC sort in onCreate in true
                // time order.
                values.put(
                        "data_zapisi",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(Calendar.getInstance().getTime()));
                db.insert("zadacha_rashod", null, values);

                db.close();

            }
            return null;
        }

        @Override
        protected void onPostExecute(String Result) {
            super.onPostExecute(Result);
            // onCreate(null) reloads the layout and re-queries the table so the new row appears in
            // the list.
            onCreate(null);
        }
    }

}
