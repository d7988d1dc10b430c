/*
 * Screen for creating a new element record. onCreate fills three spinners from the local SQLite
 * database (kontragent, sotrudnik, tip), and their selection listeners copy the chosen ids into
 * the _kontragent_id, sotrudnik_id and tip_id fields. Picking a kontragent reloads the sotrudnik
 * spinner filtered by that kontragent. onClickSave reads the text fields and passes them to
 * saveElement, which inserts one row into the element table, starts a GlobalSyncTask and then lets
 * the activity finish.
 */
package bz.its.client.ElementAdd;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GlobalSyncTask;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ElementAdd extends Activity {

    Dialog dialog;
    final Context context = this;
    public ImageButton button;
    public IcsSpinner spinnerKontragent,spinnerSotrudnik,spinnerTip;
    public DBHelper dbHelper;

    /**
     * Comes from the "kontragent_id" intent extra and is used only to preselect the kontragent
     * spinner; _kontragent_id holds the actual selection, which is what gets saved and what
     * filters the sotrudnik query.
     */
    private String kontragent_id = "";
    /**
     * Default "1" matches the sotrudnik row with _id=1, which the sotrudnik query always includes.
     */
    public String sotrudnik_id = "1";
    /**
     * Default "2" matches spinner position 0 under the position+2 rule in the tip listener.
     */
    public String tip_id = "2";
    private String _kontragent_id = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.element_add);

        spinnerKontragent = (IcsSpinner) findViewById(R.id.kontragent);
        spinnerSotrudnik = (IcsSpinner) findViewById(R.id.sotrudnik);
        spinnerTip = (IcsSpinner) findViewById(R.id.tip);

        Intent intent = getIntent();
        kontragent_id =  intent.getStringExtra("kontragent_id");

        dbHelper = new DBHelper(this);

        // Order matters: setSpinnerSotrudnik runs here while _kontragent_id is still "", so the
        // list starts with the _id=1 row plus any rows whose kontragent_id is empty; the
        // kontragent listener reloads it once a selection arrives.
        setSpinnerKontragent();
        setSpinnerSotrudnik();
        setSpinnerTip();

        spinnerKontragent.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId){
                // Each adapter item is a map built in setSpinnerKontragent, so "id" is the
                // kontragent _id; sotrudnik_id keeps its old value across the reload and is passed
                // to the preselect step again.
                _kontragent_id = (String) ((Map) parent.getItemAtPosition(selectedItemPosition)).get("id");
                setSpinnerSotrudnik();
            }
            @Override
            public void onNothingSelected(IcsAdapterView<?> parent){}
        });
        spinnerSotrudnik.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId){
                sotrudnik_id = (String) ((Map) parent.getItemAtPosition(selectedItemPosition)).get("id");
            }
            @Override
            public void onNothingSelected(IcsAdapterView<?> parent){}
        });
        spinnerTip.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId){
                // The id comes from the position, not from the row: position 0 gives "2" and
                // position 3 gives "5". This matches element_tip._id only while the ids above 1
                // have no gaps, because setSpinnerTip lists them in _id order.
                tip_id = String.valueOf(selectedItemPosition+2);
            }
            @Override
            public void onNothingSelected(IcsAdapterView<?> parent){}
        });
    }

    public void onClickSave(View v){

        EditText editText;

        editText = (EditText)findViewById(R.id.nazvanie);
        String nazvanie = editText.getText().toString();

        editText = (EditText)findViewById(R.id.shtrih);
        String shtrih = editText.getText().toString();

        editText = (EditText)findViewById(R.id.comment);
        String comment = editText.getText().toString();

        editText = (EditText)findViewById(R.id.opisanie);
        String opisanie = editText.getText().toString();

        // Saving is refused only when both nazvanie and comment are empty; either one alone is
        // enough, and shtrih and opisanie are never checked.
        if(nazvanie.equals("") && comment.equals("")){
            Toast.makeText(context, "Введите название,коментарий и описание", Toast.LENGTH_LONG).show();
        } else {
            saveElement(nazvanie, comment, shtrih, opisanie);
            // Runs whatever saveElement returns, so an insert error still closes the screen once
            // the toast has been shown.
            finish();
        }
    }

    private void setSpinnerKontragent(){

        final SQLiteDatabase db;
        Cursor c;

        final ArrayList<Map<String, Object>> data;

        db = dbHelper.getReadableDatabase();
        // Offers only kontragent rows with tip_id '3' and status_id '3', sorted by name.
        c = db.rawQuery("SELECT _id,nazvanie " +
                " FROM kontragent" +
                " WHERE tip_id='3' AND status_id='3' ORDER BY nazvanie", null);

        data = new ArrayList<Map<String, Object>>();

        // On an empty result moveToFirst is false and the spinner gets an empty adapter, so no
        // selection event sets _kontragent_id.
        if (c.moveToFirst()) {
            if(c.getCount() > 0) {
                do {
                    String id = c.getString(c.getColumnIndex("_id"));
                    String nazvanie = c.getString(c.getColumnIndex("nazvanie"));

                    Map<String, Object> m;
                    m = new HashMap<String, Object>();
                    m.put("id", id);
                    m.put("nazvanie", nazvanie);
                    data.add(m);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();

        // Maps keyed "id" and "nazvanie" feed R.id.id and text1; the selection listener reads the
        // "id" key back from the same map.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.spin_item, new String[] { "id","nazvanie" }, new int[] { R.id.id,android.R.id.text1 });
        simpleAdapter.setDropDownViewResource(R.layout.spin_list_item);
        spinnerKontragent.setAdapter(simpleAdapter);

        // Posted so it runs after the new adapter is attached; it hands the spinner and the
        // intent's kontragent_id to CommonUtilities.selectSpinnerItemByValue.
        spinnerKontragent.post(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.selectSpinnerItemByValue(spinnerKontragent, kontragent_id);
            }
        });
    }

    private void setSpinnerSotrudnik(){

        final SQLiteDatabase db;
        Cursor c;

        final ArrayList<Map<String, Object>> data;

        db = dbHelper.getReadableDatabase();
        // The _id=1 row is always present, plus the rows of the selected kontragent; the id is
        // bound through the ? parameter.
        c = db.rawQuery("SELECT _id,fio " +
                " FROM sotrudnik" +
                " WHERE _id=1 OR sotrudnik.kontragent_id=?", new String[] { _kontragent_id });

        data = new ArrayList<Map<String, Object>>();

        if (c.moveToFirst()) {
            if(c.getCount() > 0) {
                do {
                    String id = c.getString(c.getColumnIndex("_id"));
                    String fio = c.getString(c.getColumnIndex("fio"));

                    Map<String, Object> m;
                    m = new HashMap<String, Object>();
                    m.put("id", id);
                    m.put("fio", fio);
                    data.add(m);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.spin_item, new String[] { "id","fio" }, new int[] { R.id.id,android.R.id.text1 });
        simpleAdapter.setDropDownViewResource(R.layout.spin_list_item);
        spinnerSotrudnik.setAdapter(simpleAdapter);

        // Passes the previously held sotrudnik_id again after each reload of the list.
        spinnerSotrudnik.post(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.selectSpinnerItemByValue(spinnerSotrudnik, sotrudnik_id);
            }
        });
    }

    private void setSpinnerTip(){

        final SQLiteDatabase db;
        Cursor c;

        final ArrayList<Map<String, Object>> data;

        db = dbHelper.getReadableDatabase();
        // Skips _id 1 and orders by _id, which is what the position+2 rule in the tip listener
        // depends on.
        c = db.rawQuery("SELECT _id, nazvanie " +
                " FROM element_tip" +
                " WHERE _id>1 ORDER BY _id", null);

        data = new ArrayList<Map<String, Object>>();

        if (c.moveToFirst()) {
            if(c.getCount() > 0) {
                do {
                String id = c.getString(c.getColumnIndex("_id"));
                String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
                Map<String, Object> m;
                m = new HashMap<String, Object>();
                // Uses the key "_id" rather than "id"; the tip listener never reads the map, only
                // the position.
                m.put("_id", id);
                m.put("nazvanie", nazvanie);
                data.add(m);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();


        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.spin_item, new String[] { "_id","nazvanie" }, new int[] { R.id.id2,android.R.id.text1 });
        simpleAdapter.setDropDownViewResource(R.layout.spin_list_item);
        spinnerTip.setAdapter(simpleAdapter);
    }

    /**
     * Returns 1 when the insert throws no exception and 0 when it does; the sync task starts in
     * both cases, after the database is closed.
     */
    public int saveElement(String nazvanie,String comment,String shtrih,String opisanie) {

        // A sotrudnik_id of "0" is stored as "1".
        if(sotrudnik_id.equals("0")) {
            sotrudnik_id = "1";
        }

        int code=0;

        ContentValues cV = new ContentValues();
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        cV.put("tip_id", tip_id);
        cV.put("kontragent_id",_kontragent_id);
        cV.put("sotrudnik_id",sotrudnik_id);
        cV.put("opisanie",opisanie);
        cV.put("nazvanie",nazvanie);
        cV.put("comment",comment);
        cV.put("need_sync","2");
        cV.put("status_id","2");

        // Local time as "yyyy-MM-dd HH:mm:ss"; Locale.US keeps the digits ASCII whatever the
        // device locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final Calendar cal = Calendar.getInstance();

        cV.put("data_zapisi",dateFormat.format(cal.getTime()));
        if(!shtrih.equals("")) {
            cV.put("shtrih",shtrih);
        } else {
            cV.put("shtrih","");
        }

        try {
            long rowID = database.insert("element", null, cV);
            Log.d("myLogs", "row inserted, ID = " + rowID);
            code=1;
        } catch (Exception e) {
            code=0;
            Toast.makeText(getBaseContext(),"При добавлении произошла ошибка: " + e,Toast.LENGTH_LONG).show();
        } finally{
            database.close();
        }

        // The sync task runs as a service-style run with this activity as its context and no
        // arguments.
        GlobalSyncTask globalSyncTask = new GlobalSyncTask();
        globalSyncTask.isService = true;
        globalSyncTask.context = this;

        String[] array = new String[0];
        globalSyncTask.execute(array);

        return code;
    }

    /**
     * Leaves without saving anything.
     */
    public void onClickHome(View v){
        finish();
    }
}
