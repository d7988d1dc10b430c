/*
 * Builds the screen for creating a new support request: four dropdowns are filled from the local
 * SQLite database, and the title and description are typed in, before the request is handed to
 * SendZayavkaTask. The kontragent list is loaded once at start. Picking a kontragent reloads the
 * object and zayavitel lists, and picking an object reloads the element list. The four id fields
 * are the state shared between these selection listeners and onClickAddZayavka. Each field starts
 * at "1", the id the queries give to their leading placeholder row. On creation the screen also
 * schedules an immediate "AUTO_UPDATE" broadcast.
 */
package bz.its.client.ZayavkaAdd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.SendZayavkaTask;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZayavkaAdd extends Activity {
    /**
     * Ids of the current selection in each dropdown, read back from the chosen row's R.id.id view
     * and sent as they stand by onClickAddZayavka.
     */
    public String kontragent_id;
    public String object_id;
    public String zayavitel_id;
    public String element_id;
    /**
     * Kept so the anonymous listeners can pass the activity to SimpleAdapter, since inside them
     * "this" is the listener.
     */
    public Context mContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zayavka_add);

        setTitle("Новая заявка в службу поддержки");

        // "1" is the placeholder id for every list. A kontragent left at "1" blocks submission,
        // while the other three may be sent as "1".
        kontragent_id = "1";
        object_id = "1";
        zayavitel_id = "1";
        element_id = "1";

        mContext = this;

        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same action. An RTC
        // alarm at the current time fires at once, without waking a sleeping device.
        Intent intent = new Intent("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);

        IcsSpinner spinner_element = (IcsSpinner)findViewById(R.id.element);
        IcsSpinner spinner_object = (IcsSpinner)findViewById(R.id.object);
        IcsSpinner spinner_zayavitel = (IcsSpinner)findViewById(R.id.zayavitel);
        IcsSpinner spinner_kontragent = (IcsSpinner)findViewById(R.id.kontragent);

        DBHelper dbHelper = new DBHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only kontragent rows with both tip_id and status_id equal to '3' are offered, sorted by
        // name. Unlike the other queries, no "1" placeholder row is added here.
        Cursor cursor = db.rawQuery("SELECT _id, nazvanie FROM kontragent WHERE tip_id='3' AND status_id='3' ORDER BY nazvanie ASC", null);
        String lid = "";
        String lnazvanie = "";
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // An empty result makes moveToFirst return false, so the list stays empty and the spinner
        // shows nothing.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                lid = cursor.getString(cursor.getColumnIndex("_id"));
                lnazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
                Map<String, String> m;
                m = new HashMap<String, String>();
                m.put("id", lid);
                m.put("nazvanie", lnazvanie);
                list.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // The "id" key is bound to R.id.id and the name to text1. Every listener below relies on
        // this to read the selected id back from the row view.
        SimpleAdapter dataAdapter = new SimpleAdapter(this, list, R.layout.spin_item,
                new String[] {"id", "nazvanie"},
                new int[] {R.id.id, android.R.id.text1});
        dataAdapter.setDropDownViewResource(R.layout.spin_list_item);
        spinner_kontragent.setAdapter(dataAdapter);
        // A kontragent selection rebuilds both dependent lists from one database connection, which
        // stays open across the two queries until the end of the method.
        spinner_kontragent.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> parent,
                                       View view, int position, long id) {

                kontragent_id = ((TextView)view.findViewById(R.id.id)).getText().toString();

                DBHelper dbHelper = new DBHelper(getApplicationContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The object with _id 1 is put first as the placeholder, followed by this
                // kontragent's objects. The sort sits inside a subquery so that it orders only the
                // second part. For example, objects "B" and "A" give the rows 1, A, B.
                Cursor cursor = db.rawQuery(
                        " SELECT _id, nazvanie FROM object WHERE _id=1 "+
                        " UNION ALL "+
                        " SELECT * FROM ("+
                                " SELECT _id, nazvanie FROM object WHERE kontragent_id=? "+
                                " ORDER BY nazvanie ASC"+
                        ")"
                , new String[] {kontragent_id});
                cursor.moveToFirst();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        String lid = cursor.getString(cursor.getColumnIndex("_id"));
                        String lnazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
                        Map<String, String> m;
                        m = new HashMap<String, String>();
                        m.put("id", lid);
                        m.put("nazvanie", lnazvanie);
                        list.add(m);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Anonymous classes cannot use the activity as "this", so mContext supplies it.
                SimpleAdapter dataAdapter = new SimpleAdapter(mContext, list, R.layout.spin_item,
                        new String[] {"id", "nazvanie"},
                        new int[] {R.id.id, android.R.id.text1});
                dataAdapter.setDropDownViewResource(R.layout.spin_list_item);
                spinner_object.setAdapter(dataAdapter);


                // The same placeholder-first pattern as for objects, here for employees sorted by
                // fio. The db is still open from the previous query.
                cursor = db.rawQuery(
                    " SELECT _id, fio FROM sotrudnik WHERE _id=1 "+
                    " UNION ALL "+
                    " SELECT * FROM ("+
                            " SELECT _id, fio FROM sotrudnik WHERE kontragent_id=? "+
                            " ORDER BY fio ASC"+
                    ")"
                , new String[] {kontragent_id});
                cursor.moveToFirst();
                list = new ArrayList<Map<String, String>>();
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        String lid = cursor.getString(cursor.getColumnIndex("_id"));
                        String lfio = cursor.getString(cursor.getColumnIndex("fio"));
                        Map<String, String> m;
                        m = new HashMap<String, String>();
                        m.put("id", lid);
                        // This list uses the key "fio", so the from-array of the adapter below has
                        // to use "fio" as well.
                        m.put("fio", lfio);
                        list.add(m);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dataAdapter = new SimpleAdapter(mContext, list, R.layout.spin_item,
                        new String[] {"id", "fio"},
                        new int[] {R.id.id, android.R.id.text1});
                dataAdapter.setDropDownViewResource(R.layout.spin_list_item);
                spinner_zayavitel.setAdapter(dataAdapter);

                // The connection is closed only here, after both cursors are done.
                db.close();
            }
            public void onNothingSelected(IcsAdapterView<?> parent){ }
        });
        
        //контрагент по умолчанию
        CommonUtilities.selectSpinnerItemByValue(spinner_kontragent, kontragent_id);

        spinner_object.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> parent,
                                       View view, int position, long id) {

                object_id = ((TextView)view.findViewById(R.id.id)).getText().toString();

                DBHelper dbHelper = new DBHelper(getApplicationContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // An object id of "1" means no object filter, so every element of the kontragent
                // is listed. With object 7, the clause AND object_id=? is added and args become
                // {kontragent_id, "7"}. The number of placeholders must match the length of args.
                String where_object = (!object_id.equals("1") ?" AND object_id=? " : "");
                String[] args = (!object_id.equals("1") ? new String[] {kontragent_id, object_id} : new String[] {kontragent_id});
                // The first branch makes a single "---" row with _id '1' only when the element
                // table has at least one row. On an empty table the whole result is empty, with no
                // placeholder.
                Cursor cursor = db.rawQuery(
                        " SELECT * FROM ("+
                                " SELECT '1' AS _id, '---' AS nazvanie FROM element LIMIT 1"+
                                ")"+
                        " UNION ALL "+
                        " SELECT * FROM ("+
                                " SELECT _id, nazvanie FROM element WHERE kontragent_id=? "+where_object+
                                " ORDER BY nazvanie ASC"+
                        ")"
                , args);
                cursor.moveToFirst();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        String lid = cursor.getString(cursor.getColumnIndex("_id"));
                        String lnazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
                        Map<String, String> m;
                        m = new HashMap<String, String>();
                        m.put("id", lid);
                        m.put("nazvanie", lnazvanie);
                        list.add(m);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Unlike the kontragent listener, this listener runs a single query, so the
                // connection is closed straight after it.
                db.close();
                SimpleAdapter dataAdapter = new SimpleAdapter(mContext, list, R.layout.spin_item,
                        new String[] {"id", "nazvanie"},
                        new int[] {R.id.id, android.R.id.text1});
                dataAdapter.setDropDownViewResource(R.layout.spin_list_item);
                spinner_element.setAdapter(dataAdapter);
            }
            public void onNothingSelected(IcsAdapterView<?> parent){ }
        });


        // Selecting a zayavitel or an element only records its id, since no other list depends on
        // these two.
        spinner_zayavitel.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> parent,
                                       View view, int position, long id) {

                zayavitel_id = ((TextView)view.findViewById(R.id.id)).getText().toString();
            }
            public void onNothingSelected(IcsAdapterView<?> parent){ }
        });

        spinner_element.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            public void onItemSelected(IcsAdapterView<?> parent,
                                       View view, int position, long id) {

                element_id = ((TextView)view.findViewById(R.id.id)).getText().toString();
            }
            public void onNothingSelected(IcsAdapterView<?> parent){ }
        });
    }

    /**
     * Closes this screen without sending anything.
     */
    public void onClickHome(View v) {
        ZayavkaAdd.this.finish();
    }

    public void onClickAddZayavka(View v) {
        // A new task is made for every click, and its inputs are set through public fields before
        // execute.
        SendZayavkaTask web_task = new SendZayavkaTask();

        CheckBox AddToMeCheck = (CheckBox) findViewById(R.id.addToMeCheck);
        // The task receives "1" if the "add to me" box is checked and "0" if not.
        String isMyTask = (AddToMeCheck.isChecked() ? "1" : "0");
        TextView addZayavkaNazvanie = (TextView)findViewById(R.id.addZayavkaNazvanie);
        TextView addZayavkaOpisanie = (TextView)findViewById(R.id.addZayavkaOpisanie);

        // pid comes from the private "itsd" preferences, with "1" when the key is absent.
        String pid = getSharedPreferences("itsd", MODE_PRIVATE).getString("pid", "1");
        // The title and a real kontragent are required: an empty kontragent id or the placeholder
        // "1" shows a toast and sends nothing. The description and the other three ids are not
        // checked.
        if ((addZayavkaNazvanie.getText().toString().equals("") || kontragent_id.equals("") || kontragent_id.equals("1"))) {
            Toast.makeText(mContext, "Заявка не создана.\r\nЗаполните обязательные поля!", Toast.LENGTH_SHORT).show();
        } else {
            web_task.context = this;
            web_task.isMyTask = isMyTask;
            web_task.kontragent_id = kontragent_id;
            web_task.object_id = object_id;
            web_task.zayavitel_id = zayavitel_id;
            web_task.element_id = element_id;
            web_task.nazvanie = addZayavkaNazvanie.getText().toString();
            web_task.opisanie = addZayavkaOpisanie.getText().toString();
            // Every field has to be set before execute, because the task reads them only after it
            // starts.
            web_task.pid = pid;
            web_task.execute();
        }
    }
}
