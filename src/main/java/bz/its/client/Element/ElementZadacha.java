/*
 * Shows the tasks linked to one element, whose id arrives as the "element_id" intent extra, and
 * opens a task's detail screen when a row is tapped. Choosing a spinner position writes a SQL
 * query and its arguments into the shared mainSql and mainArgs fields, then calls LoadList.
 * LoadList runs that query against the local database, turns each row into a map and rebinds the
 * list through ZadachaListAdapter. onCreate runs no query itself, so loading waits for the
 * spinner's selection callback. Tapping a row reads the task id back from the row's own view and
 * passes it on as "zd_id".
 */
package bz.its.client.Element;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.ZadachaList.ZadachaListAdapter;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class ElementZadacha.
 */
public class ElementZadacha extends Activity {

    /**
     * The lv.
     */
    public ListView lv;

    /**
     * The adapter.
     */
    private ListAdapter adapter;

    /**
     * The main sql.
     */
    private String mainSql;

    /**
     * The main sql arguments.
     */
    private String[] mainArgs;

    /**
     * The equipment_id.
     */
    public String equipment_id;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zadacha_list_tab);

        Intent intent = getIntent();
        // When the extra is absent this stays null, and String.valueOf later turns it into the
        // text "null" in the query arguments.
        equipment_id = intent.getStringExtra("element_id");

        final IcsSpinner spinner = (IcsSpinner) findViewById(R.id.kontr_zadachi);
        // Entries come from the kontragenty_zadachi_filter array, and only positions 0 to 2 are
        // handled below, so the array's order must match the three filter cases.
        ArrayAdapter<CharSequence> spinneradapter = ArrayAdapter.createFromResource(this, R.array.kontragenty_zadachi_filter, R.layout.sherlock_spinner_item);
        spinneradapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        spinner.setAdapter(spinneradapter);
        spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> parentView, View selectedItemView, int position, long id) {
                // pid is read again on each selection from the private "itsd" preferences and
                // falls back to "1" when not stored; only case 0 uses it.
                SharedPreferences settings = getSharedPreferences("itsd", MODE_PRIVATE);
                String pid = settings.getString("pid", "1");
                // Each case sets mainSql and mainArgs before calling LoadList, which reads both
                // fields, and the count of ? markers must equal the length of mainArgs. Case 0
                // keeps tasks with status_id below 6 whose performer is pid, case 1 keeps the same
                // status range for any performer, and case 2 keeps status_id 6 or higher; all
                // three are limited to this element.
                switch(position) {
                    case 0:
                        // The first ? binds to a.ispolnitel_id and the second to d.element_id,
                        // which matches pid then equipment_id in mainArgs. The comma joins to
                        // sotrudnik f and g are inner joins, so a task lacking a performer or
                        // requester row is left out, while a missing kontragent or status row only
                        // gives a null name.
                        mainSql = "SELECT a.*, b.nazvanie AS kontragent, c.nazvanie AS status, f.fio, g.fio as zayavitel " +
                                "FROM zadacha a,zadacha_element d, sotrudnik as f, sotrudnik as g " +
                                "LEFT JOIN kontragent b ON a.kontragent_id=b._id " +
                                "LEFT JOIN zadacha_status c ON a.status_id=c._id " +
                                "WHERE a.ispolnitel_id=? AND a.status_id<6 AND d.zadacha_id=a._id AND a.ispolnitel_id=f._id AND a.zayavitel_id=g._id  AND d.element_id=? " +
                                "ORDER BY prioritet, _id";
                        mainArgs = new String[] {String.valueOf(pid), String.valueOf(equipment_id)};
                        LoadList();
                        break;
                    case 1:
                        mainSql = "SELECT a.*, b.nazvanie AS kontragent, c.nazvanie AS status, f.fio, g.fio as zayavitel " +
                                "FROM zadacha a,zadacha_element d, sotrudnik as f, sotrudnik as g " +
                                "LEFT JOIN kontragent b ON a.kontragent_id=b._id " +
                                "LEFT JOIN zadacha_status c ON a.status_id=c._id " +
                                "WHERE  a.status_id<6 AND d.zadacha_id=a._id AND a.zayavitel_id=g._id  AND d.element_id=? AND a.ispolnitel_id=f._id  " +
                                 "ORDER BY prioritet, _id";
                        mainArgs = new String[] {String.valueOf(equipment_id)};
                        LoadList();
                        break;
                    case 2:
                        mainSql = "SELECT a.*, b.nazvanie AS kontragent, c.nazvanie AS status, f.fio, g.fio as zayavitel " +
                                "FROM zadacha a,zadacha_element d, sotrudnik as f, sotrudnik as g " +
                                "LEFT JOIN kontragent b ON a.kontragent_id=b._id LEFT JOIN zadacha_status c ON a.status_id=c._id " +
                                "WHERE a.status_id>=6 AND d.zadacha_id=a._id  AND d.element_id=? AND a.ispolnitel_id=f._id AND a.zayavitel_id=g._id  " +
                                "ORDER BY prioritet, _id";
                        mainArgs = new String[] {String.valueOf(equipment_id)};
                        LoadList();
                        break;
                    // Any other position leaves the previous query and the list as they were.
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parentView) {
            }

        });

        // LoadList calls setAdapter on lv, so it relies on this field being assigned here.
        lv = (ListView) findViewById(R.id.listVw);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The id comes from the row's zd_id TextView, which the adapter in LoadList fills
                // from the map's "id" key, so the two mappings must stay paired.
                final String zd_id = ((TextView) view.findViewById(R.id.zd_id)).getText().toString();
                Intent in;
                in = new Intent(getApplicationContext(),
                        Zadacha.class);
                in.putExtra("zd_id", zd_id);
                startActivity(in);
            }
        });
    }

    /**
     * Загрузка списка заданий элемента из локальной базы в список.
     *
     */
    private void LoadList() {
        // Builds one map per row of the query last stored in mainSql and mainArgs, then replaces
        // the list's adapter. An empty result still installs an adapter over an empty list, which
        // clears the old rows.
        final ArrayList<HashMap<String, String>> zadachiList = new ArrayList<HashMap<String, String>>();
        final DBHelper dbHelper = new DBHelper(this.getApplicationContext());
        // A new helper and database handle are opened on each call and closed after reading, so
        // nothing is held open between spinner changes.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(mainSql, mainArgs);
        // moveToFirst returns false for an empty result, which skips the loop; the getCount check
        // repeats that test.
        if (c.moveToFirst()) {
            if (c.getCount() > 0) {
                do {
                    final String id = c.getString(c.getColumnIndex("_id"));
                    String kontragent = c.getString(c.getColumnIndex("kontragent"));
                    // For kontragent "Alfa" and id "12" the text becomes "Alfa (#12)"; a task with
                    // no kontragent row gives "null (#12)", because concatenating null yields
                    // "null".
                    kontragent = kontragent + " (#" + id + ")";
                    final String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
                    final String opisanie = c.getString(c.getColumnIndex("opisanie"));
                    final String tip = c.getString(c.getColumnIndex("tip_id"));
                    String deadline = c.getString(c.getColumnIndex("deadline"));
                    // Null, empty and "00.00 00:00" all count as no deadline and become "", while
                    // any other value v becomes " до " + v. start_time below follows the same rule
                    // with the prefix "c ".
                    if(deadline != null && !deadline.contentEquals("00.00 00:00") && !deadline.contentEquals(""))
                        deadline = " до " + deadline;
                    else
                        deadline = "";
                    String start_time = c.getString(c.getColumnIndex("start_time"));
                    if(start_time != null && !start_time.contentEquals("00.00 00:00") && !start_time.contentEquals(""))
                        start_time = "c " + start_time;
                    else
                        start_time = "";
                    final String vazhnost_id = c.getString(c.getColumnIndex("vazhnost_id"));
                    final String srochnost_id = c.getString(c.getColumnIndex("srochnost_id"));
                    final String status_id = c.getString(c.getColumnIndex("status_id"));
                    String fio = c.getString(c.getColumnIndex("fio"));
                    final String zayavitel = c.getString(c.getColumnIndex("zayavitel"));
                    // fio is compared with the text "null", not with null, so a stored "null"
                    // string is shown as a single space.
                    if(fio.equals("null"))
                        fio = " ";

                    // The map also keeps opisanie, tip and status_id, but only the nine keys named
                    // in the adapter call below are bound to views.
                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("kontragent", kontragent);
                    map.put("nazvanie", nazvanie);
                    map.put("opisanie", opisanie);
                    map.put("tip", tip);
                    map.put("deadline", deadline);
                    map.put("start_time", start_time);
                    map.put("vazhnost_id", vazhnost_id);
                    map.put("srochnost_id", srochnost_id);
                    map.put("status_id", status_id);
                    map.put("fio", fio);
                    map.put("zayavitel", zayavitel);
                    zadachiList.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
        // Keys and view ids pair by position, for example "id" to R.id.zd_id and "fio" to
        // R.id.sotrudnik, so both arrays must keep the same length and order.
        adapter = new ZadachaListAdapter(this, zadachiList,
                R.layout.zadacha_list_item, new String[] {"kontragent", "nazvanie", "id", "vazhnost_id", "srochnost_id", "deadline", "start_time", "fio", "zayavitel" },
                new int[] {R.id.kontragent, R.id.nazvanie, R.id.zd_id, R.id.vazhnost_id, R.id.srochnost_id, R.id.deadline, R.id.start_time, R.id.sotrudnik,  R.id.zayavitel });
        lv.setAdapter(adapter);
    }
}
