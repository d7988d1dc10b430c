/*
 * Lists the elements linked to one task (the "zd_id" extra), lets the user link another element by
 * barcode, and toggles an element's status when its row is tapped. onCreate reads elements with
 * tip_id 10 through zadacha_element, turns each row into a HashMap and binds the maps to row views
 * with a SimpleAdapter. After any write, the handlers call onCreate(null) to rebuild the screen.
 * The barcode can be typed or filled in from the scanner via onActivityResult.
 * onClickAddKartridzh_add pads it and then checks existence, matching kontragent_id, an existing
 * link and status_id "2", in that order, before it inserts the link.
 */
package bz.its.client.Zadacha;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Scan.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import bz.its.client.Utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ZadachaKartridzh extends ListActivity {
    /**
     * Read from the "itsd" preferences with "1" as the default, and stored as avtor_zapisi_id on
     * new links.
     */
    private String pid = "";
    private String zd_id = "";
    Dialog dialog;
    final Context context = this;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zadacha_view_kartridzh);

        SharedPreferences prefs = getSharedPreferences("itsd", MODE_PRIVATE);
        pid = prefs.getString("pid", "1");


        final Intent intent = getIntent();
        zd_id = intent.getStringExtra("zd_id");


        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // These are inner joins, so an element without a matching status or model row is left out.
        // The newest links come first by d.data_zapisi.
        String query = " SELECT d.element_id, c.nazvanie AS model, a.opisanie, b.nazvanie AS status, a.status_id, a.shtrih FROM element a, kartridzh_status b, zadacha_element d, kartridzh_model c WHERE a.tip_id=10 AND d.zadacha_id=? AND a._id=d.element_id AND b._id=a.status_id AND c._id=a.model_id ORDER BY d.data_zapisi DESC";
        Log.v(this.getClass().getName(), "QUERY:" + query);
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(zd_id)});

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // No rows gives an empty list and an empty adapter.
        if (c.moveToFirst()) {
            do {
                String el_id = c.getString(c.getColumnIndex("element_id"));
                String model = c.getString(c.getColumnIndex("model"));
                String opisanie = c.getString(c.getColumnIndex("opisanie"));
                String status = c.getString(c.getColumnIndex("status"));
                String status_id = c.getString(c.getColumnIndex("status_id"));
                String shtrih = c.getString(c.getColumnIndex("shtrih"));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", el_id);
                map.put("model", model);
                map.put("opisanie", opisanie);
                map.put("status", status);
                map.put("status_id", status_id);
                map.put("shtrih", shtrih);

                list.add(map);
            } while (c.moveToNext());
        }
        c.close();
        db.close();


        SimpleAdapter sAdap;
        // Keys and view ids pair up by position. kid and status_id are bound to row views so that
        // onListItemClick can read them back from the tapped row.
        sAdap = new SimpleAdapter(ZadachaKartridzh.this, list, R.layout.zadacha_view_kartridzh_list_item,
            new String[]{"id", "model", "opisanie", "status", "status_id", "shtrih"},
            new int[]{R.id.kid, R.id.model, R.id.opisanie, R.id.status, R.id.status_id, R.id.shtrih_equip});
        ListView lView = this.getListView();
        lView.setItemsCanFocus(false);
        // Multiple-choice mode with the first row checked, which does nothing when the list is
        // empty.
        lView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lView.setItemChecked(0, true);
        setListAdapter(sAdap);
    }

    public void onClickAddKartridzh(View v) {
        LinearLayout kp = (LinearLayout) findViewById(R.id.kartridzh_panel);
        kp.setVisibility(View.VISIBLE);
    }

    public void onClickAddKartridzh_add(View v) {

        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Device-local time to the minute, with no seconds.
        SimpleDateFormat mysqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String data_zapisi = mysqlFormat.format(new Date());

        TextView tv = (TextView) findViewById(R.id.kartridzh_add_shtrih);
        String shtrih = tv.getText().toString();
        // Pads with leading zeros to eight characters, so "4512" becomes "00004512". Longer input
        // is left as is, and the padded value is written back into the field.
        while (shtrih.length() < 8) {
            shtrih = "0" + shtrih;
        }
        tv.setText(shtrih);

        // Looks up any element with this barcode, with no tip filter, and uses the first row if
        // several match.
        Cursor c = db.rawQuery(" SELECT _id, kontragent_id FROM element WHERE shtrih=?", new String[]{shtrih});
        if (c.moveToFirst()) {
            String k_id = c.getString(c.getColumnIndex("_id"));
            String k_kid = c.getString(c.getColumnIndex("kontragent_id"));
            c.close();

            String sql = " SELECT kontragent_id FROM zadacha  WHERE _id=?";
            c = db.rawQuery(sql, new String[]{String.valueOf(zd_id)});
            // A counterparty missing on either side refuses the cartridge too.
            String zd_kid = c.moveToFirst() ? c.getString(c.getColumnIndex("kontragent_id")) : null;
            // The ids are compared as text, so both must be stored in the same form.
            if (k_kid == null || zd_kid == null || !k_kid.contentEquals(zd_kid)) {
                c.close();
                db.close();
                Toast toast = Toast.makeText(this, "Картридж по данному штрих-коду не принадлежит контрагенту!", Toast.LENGTH_LONG);
                toast.show();

                return;
            } else {
                c.close();

                // Если элемент уже есть в списке
                c = db.rawQuery("SELECT element_id FROM zadacha_element WHERE zadacha_id=?", new String[]{String.valueOf(zd_id)});
                // Scans every link of this task, and a repeated element stops the insert with a
                // toast.
                if (c.moveToFirst()) {
                    do {
                        if (k_id.contentEquals(c.getString(c.getColumnIndex("element_id")))) {
                            c.close();
                            db.close();
                            Toast toast = Toast.makeText(this, "Картридж по данному штрих-коду уже есть в этой задаче!", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    } while (c.moveToNext());
                }
                c.close();


                sql = " SELECT status_id  FROM element  WHERE _id=?";
                c = db.rawQuery(sql, new String[]{String.valueOf(k_id)});
                // If this query returns no row, the status check is skipped and the insert goes
                // ahead.
                if (c.moveToFirst()) {
                    String status_id = c.getString(c.getColumnIndex("status_id"));
                    if (!status_id.contentEquals("2")) { // У клиента
                        c.close();
                        db.close();
                        Toast toast = Toast.makeText(this, "Картридж по данному штрих-коду не в состоянии 'У клиента'!", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }
                c.close();
                String query = " INSERT INTO zadacha_element (zadacha_id, element_id, avtor_zapisi_id, data_zapisi) VALUES (?, ?, ?, ?)";

                Log.v(this.getClass().getName(), " SQL: " + query);

                // Links the task and element, recording pid as the author and the local timestamp.
                db.execSQL(query, new Object[]{zd_id, k_id, this.pid, data_zapisi});

                db.close();
                // onCreate(null) calls setContentView again, so the list is rebuilt and the add
                // panel returns to its layout-default visibility.
                onCreate(null);
            }

        } else {
            c.close();
            db.close();
            Toast toast = Toast.makeText(this, "Картридж по данному штрих-коду не найден!", Toast.LENGTH_LONG);
            toast.show();
        }


    }

    public void onClickAddKartridzh_scan(View v) {
        // The scan result comes back through onActivityResult.
        IntentIntegrator.initiateScan(this);
    }

    public void onClickAddKartridzh_close(View v) {
        LinearLayout kp = (LinearLayout) findViewById(R.id.kartridzh_panel);
        kp.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 195543262 is the scanner's request code
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                // The scanned text is placed unpadded. Padding happens only when the add button is
                // pressed.
                String shtrih_code = scanResult.getContents();
                TextView tv = (TextView) findViewById(R.id.kartridzh_add_shtrih);
                tv.setText(shtrih_code);

                LinearLayout kp = (LinearLayout) findViewById(R.id.kartridzh_panel);
                kp.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Reads the ids from the tapped row's views, which the adapter filled from the query.
        TextView el_id_tv = (TextView) v.findViewById(R.id.kid);
        String el_id = el_id_tv.getText().toString();

        TextView status_id_tv = (TextView) v.findViewById(R.id.status_id);
        String status_id = status_id_tv.getText().toString();


        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = "";

        SimpleDateFormat mysqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String data_zapisi = mysqlFormat.format(new Date());

        // Only "2" and "3" toggle into each other. Any other status leaves the query empty, and a
        // toast shows the status text instead.
        if (status_id.contentEquals("2")) { // У клиента - Принять
            query = "UPDATE element SET status_id='3', need_sync='1', data_zapisi=? WHERE _id=?";
        } else if (status_id.contentEquals("3")) { // На заправке - У клиента
            query = "UPDATE element SET status_id='2', need_sync='1', data_zapisi=? WHERE _id=?";
        }

        if (!query.contentEquals("")) {
            db.execSQL(query, new Object[]{data_zapisi, el_id});
        } else {
            TextView status_tv = (TextView) v.findViewById(R.id.status);
            String status = status_tv.getText().toString();
            Toast toast = Toast.makeText(this, "Указанный картридж не может быть принят на заправку, так как его статус: " + status, Toast.LENGTH_SHORT);
            toast.show();
        }

        // The screen is rebuilt even when nothing was written.
        db.close();
        onCreate(null);
    }
}
