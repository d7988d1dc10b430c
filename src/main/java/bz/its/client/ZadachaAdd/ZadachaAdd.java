/*
 * Form for creating a support task with four linked spinners: contractor, object, element and
 * assignee. onCreate fires an immediate AUTO_UPDATE broadcast alarm, fills the assignee and
 * contractor lists from the local database, and preselects the values passed in the intent.
 * Picking a contractor reloads the object list, and picking an object reloads the element list, so
 * choices cascade downward. Each listener stores the chosen id in a public field.
 * onClickAddZayavka checks the required fields and hands those ids, plus the title and
 * description, to SendZadachaTask.
 */
package bz.its.client.ZadachaAdd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.SendZadachaTask;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZadachaAdd extends Activity {

    /**
     * Activity reference for the anonymous listeners, where this would mean the listener. It is
     * used to build adapters and show toasts.
     */
    public Context mContext;
    /**
     * Selected contractor id. It starts from the intent extra and is replaced by the id of each
     * picked row; "" or "1" blocks sending.
     */
    public String kontragent_id;
    /**
     * Selected object id. "1" means no specific object and widens the element query to the whole
     * contractor.
     */
    public String object_id;
    /**
     * Selected assignee id. It starts as the current user and becomes "" when the "Назначить мне"
     * row is picked.
     */
    public String ispolnitel_id;
    /**
     * Selected element id; "1" is the "---" placeholder row.
     */
    public String element_id;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zadacha_add);
        setTitle("Новая задача службы поддержки");

        // Получаем PID из Настроечного файла
        SharedPreferences settings;
        String pid;
        settings = getSharedPreferences("itsd", MODE_PRIVATE);
        // The user id falls back to "1" when no pid is stored.
        pid = settings.getString("pid", "1");

        Intent intent = getIntent();
        kontragent_id = intent.getStringExtra("kontragent_id");
        object_id = intent.getStringExtra("object_id");
        ispolnitel_id = pid;
        element_id = intent.getStringExtra("element_id");

        mContext = this;

        AlarmManager manager;
        manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Запускаем пендинг-интент в виде бродкаста
        Intent updaterIntent = new Intent("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same action and request
        // code 0, so only this one stays live.
        PendingIntent pendingUpdaterIntent = PendingIntent.getBroadcast(this, 0,
                updaterIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The trigger time is now, so the AUTO_UPDATE broadcast goes out at once. RTC does not
        // wake a sleeping device.
        manager.set(AlarmManager.RTC, System.currentTimeMillis(),
                pendingUpdaterIntent);

        IcsSpinner spElement = (IcsSpinner) findViewById(R.id.element);
        IcsSpinner spObject = (IcsSpinner) findViewById(R.id.object);
        IcsSpinner spIspolnitel = (IcsSpinner) findViewById(R.id.ispolnitel);
        final IcsSpinner spKontragent = (IcsSpinner) findViewById(R.id.kontragent);

        SQLiteOpenHelper dbHelper = new DBHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        // The first row is a placeholder with an empty id labelled "Назначить мне". It is taken
        // from sotrudnik row 1, so it appears only if that row exists. The second part lists
        // employees of tip_id 2 contractors except the current user. Wrapping it in a subquery
        // lets its ORDER BY sort that part alone, which keeps the placeholder on top.
        cursor = db.rawQuery(
                " SELECT '' AS _id, 'Назначить мне' AS fio " +
                        "FROM sotrudnik " +
                        "WHERE _id=1 " +
                        "UNION ALL " +
                        " SELECT * FROM ( SELECT _id, fio " +
                        "FROM sotrudnik " +
                        "WHERE kontragent_id IN (SELECT _id FROM kontragent WHERE tip_id=2) " +
                        "AND _id<>? " +
                        " ORDER BY kontragent_id, fio" +
                         ")", new String[]{pid});
        cursor.moveToFirst();
        List<HashMap<String, String>> aListIspolnitel = new ArrayList<HashMap<String, String>>();
        // An empty result skips the loop, leaving the assignee list empty.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String newID = cursor.getString(cursor
                        .getColumnIndex("_id"));

                String newFio = cursor.getString(cursor
                        .getColumnIndex("fio"));


                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("id", newID);
                hm.put("fio", newFio);
                aListIspolnitel.add(hm);

            } while (cursor.moveToNext());
        }

        cursor.close();

        String[] columnsIspolnitel = {"id", "fio"};
        // Each item puts the id into the R.id.id view and the name into text1. The listeners read
        // the id back from that view, so spin_item must keep it.
        int[] ids = {R.id.id, android.R.id.text1};

        SimpleAdapter adapterIspolnitel = new SimpleAdapter(mContext, aListIspolnitel, R.layout.spin_item, columnsIspolnitel, ids);
        adapterIspolnitel.setDropDownViewResource(R.layout.spin_list_item);
        spIspolnitel.setAdapter(adapterIspolnitel);


        // Contractors of type 2 or 3 with status 2 or 3, grouped by type and then sorted by name.
        cursor = db.rawQuery("SELECT _id, nazvanie " +
                "FROM kontragent	" +
                "WHERE tip_id IN (2,3) AND status_id IN (2, 3) " +
                "ORDER BY tip_id, nazvanie, status_id", null);

        List<HashMap<String, String>> aListKontragent = new ArrayList<HashMap<String, String>>();
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                String newID = cursor.getString(cursor
                        .getColumnIndex("_id"));

                String newNazvanie = cursor.getString(cursor
                        .getColumnIndex("nazvanie"));

                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("id", newID);
                hm.put("nazvanie", newNazvanie);
                aListKontragent.add(hm);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        String[] columnsKontragent = {"id", "nazvanie"};
        int[] ids1 = {R.id.id, android.R.id.text1};

        SimpleAdapter adapterKontragent = new SimpleAdapter(this, aListKontragent, R.layout.spin_item, columnsKontragent, ids1);
        adapterKontragent.setDropDownViewResource(R.layout.spin_list_item);
        spKontragent.setAdapter(adapterKontragent);

        // Choosing a contractor rebuilds the object list for it and reselects object_id. That can
        // in turn fire the object listener, which rebuilds the element list.
        spKontragent.setOnItemSelectedListener(
                new IcsAdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(IcsAdapterView<?> parent,
                                               View view, int position, long id) {

                        // The id comes from the hidden R.id.id text of the picked row, not from
                        // position or id, which are positions in the list.
                        kontragent_id = ((TextView) view.findViewById(R.id.id))
                                .getText().toString();

                        SQLiteOpenHelper dbHelper = new DBHelper(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // Object row 1 is put first as the no-object choice. The contractor's own
                        // objects follow, sorted by name inside the subquery so the sort does not
                        // move row 1.
                        Cursor cursor2 = db.rawQuery(" SELECT _id, nazvanie " +
                                "FROM object " +
                                "WHERE _id=1 " +
                                "UNION ALL " +
                                " SELECT * FROM ( SELECT _id, nazvanie " +
                                "FROM object " +
                                "WHERE kontragent_id=?  " +
                                " ORDER BY nazvanie ASC)", new String[]{kontragent_id});
                        cursor2.moveToFirst();
                        List<HashMap<String, String>> aListObject = new ArrayList<HashMap<String, String>>();
                        if (cursor2.moveToFirst() && cursor2.getCount() > 0) {
                            do {
                                String newID = cursor2.getString(cursor2
                                        .getColumnIndex("_id"));

                                String newNazvanie = cursor2.getString(cursor2
                                        .getColumnIndex("nazvanie"));

                                HashMap<String, String> hm = new HashMap<String, String>();
                                hm.put("id", newID);
                                hm.put("nazvanie", newNazvanie);
                                aListObject.add(hm);

                            } while (cursor2.moveToNext());
                        }

                        cursor2.close();
                        // Every value is already in aListObject, so the database can be closed
                        // before the adapter is built.
                        db.close();

                        String[] columnsObject = {"id", "nazvanie"};
                        int[] ids = {R.id.id, android.R.id.text1};

                        SimpleAdapter adapterObject = new SimpleAdapter(mContext, aListObject, R.layout.spin_item, columnsObject, ids);
                        adapterObject.setDropDownViewResource(R.layout.spin_list_item);
                        spObject.setAdapter(adapterObject);
                        // Reapplies the object id from the intent, or from the last pick, to the
                        // freshly built list.
                        CommonUtilities.selectSpinnerItemByValue(spObject, object_id);
                    }

                    @Override
                    public void onNothingSelected(IcsAdapterView<?> parent) {

                    }
                });

        spObject.setOnItemSelectedListener(
                new IcsAdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(IcsAdapterView<?> parent,
                                               View view, int position, long id) {

                        object_id = ((TextView) view.findViewById(R.id.id))
                                .getText().toString();

                        SQLiteOpenHelper dbHelper = new DBHelper(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor cursor3;
                        // Объект "1" означает "без объекта": берем все элементы контрагента
                        if (object_id.equals("1")) {
                            // Both branches start with a fixed '1'/'---' row read from element
                            // LIMIT 1, so it appears only when the element table has at least one
                            // row. Example: object 1 with contractor 7 lists "---" and then every
                            // element of contractor 7.
                            cursor3 = db.rawQuery(
                                    " SELECT * FROM ( SELECT '1' AS _id, '---' AS nazvanie " +
                                            "FROM element " +
                                            "LIMIT 1)" +
                                            " UNION ALL " +
                                            " SELECT * FROM ( SELECT _id, nazvanie " +
                                            "FROM element " +
                                            "WHERE kontragent_id=?  " +
                                            " ORDER BY nazvanie ASC)", new String[]{kontragent_id});
                        } else {
                            // A real object narrows the elements to those matching both the
                            // contractor and that object.
                            cursor3 = db.rawQuery(
                                    " SELECT * FROM ( SELECT '1' AS _id, '---' AS nazvanie " +
                                            "FROM element " +
                                            "LIMIT 1)" +
                                            " UNION ALL " +
                                            " SELECT * FROM ( SELECT _id, nazvanie " +
                                            "FROM element " +
                                            "WHERE kontragent_id=? " +
                                            "AND object_id=?  " +
                                            " ORDER BY nazvanie ASC)", new String[]{kontragent_id, object_id});
                        }
                        cursor3.moveToFirst();
                        List<HashMap<String, String>> aListElement = new ArrayList<HashMap<String, String>>();
                        if (cursor3.moveToFirst() && cursor3.getCount() > 0) {
                            do {
                                String newID = cursor3.getString(cursor3
                                        .getColumnIndex("_id"));

                                String newNazvanie = cursor3.getString(cursor3
                                        .getColumnIndex("nazvanie"));

                                HashMap<String, String> hm = new HashMap<String, String>();
                                hm.put("id", newID);
                                hm.put("nazvanie", newNazvanie);
                                aListElement.add(hm);

                            } while (cursor3.moveToNext());
                        }

                        cursor3.close();
                        db.close();

                        String[] columnsElement = {"id", "nazvanie"};
                        int[] ids2 = {R.id.id, android.R.id.text1};

                        SimpleAdapter adapterElement = new SimpleAdapter(mContext, aListElement, R.layout.spin_item, columnsElement, ids2);
                        adapterElement.setDropDownViewResource(R.layout.spin_list_item);
                        spElement.setAdapter(adapterElement);
                        // Restores the element id from the intent, or from the last pick, in the
                        // rebuilt list.
                        CommonUtilities.selectSpinnerItemByValue(spElement, element_id);


                    }

                    @Override
                    public void onNothingSelected(IcsAdapterView<?> parent) {

                    }
                });

        spIspolnitel.setOnItemSelectedListener(
                new IcsAdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(IcsAdapterView<?> parent,
                                               View view, int position, long id) {

                        // Reads the hidden id of the picked row; the placeholder row gives "".
                        ispolnitel_id = ((TextView) view.findViewById(R.id.id))
                                .getText().toString();
                    }

                    @Override
                    public void onNothingSelected(IcsAdapterView<?> parent) {

                    }
                });

        spElement.setOnItemSelectedListener(
                new IcsAdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(IcsAdapterView<?> parent,
                                               View view, int position, long id) {

                        // Stores the picked element id; the "---" row gives "1".
                        element_id = ((TextView) view.findViewById(R.id.id))
                                .getText().toString();
                    }

                    @Override
                    public void onNothingSelected(IcsAdapterView<?> parent) {

                    }
                });
        // Preselection runs after all listeners are attached, so a selection change here reaches
        // the cascading listeners.
        CommonUtilities.selectSpinnerItemByValue(spKontragent, kontragent_id);
        // Tries to preselect the current user, whose own row is excluded from the assignee query.
        CommonUtilities.selectSpinnerItemByValue(spIspolnitel, pid);
    }

    public void onClickHome(View view) {
        // Closes the form without sending anything.
        finish();

    }


    public void onClickAddZayavka(View view) {
        SendZadachaTask szat = new SendZadachaTask();
        TextView addZayavkaNazvanie = (TextView) findViewById(R.id.addZayavkaNazvanie);
        TextView addZayavkaOpisanie = (TextView) findViewById(R.id.addZayavkaOpisanie);

        SharedPreferences settings;
        String pid;
        settings = getSharedPreferences("itsd", MODE_PRIVATE);
        // pid is read again from preferences rather than kept from onCreate.
        pid = settings.getString("pid", "1");

        // The title is required, and a contractor counts as chosen only when its id is neither ""
        // nor "1". Object, element, assignee and description may stay at their placeholders.
        if (addZayavkaNazvanie.getText().toString().equals("")
                || kontragent_id.equals("")
                || kontragent_id.equals("1")
                ) {
            Toast.makeText(mContext, "Задача не создана.\r\nЗаполните обязательные поля!", Toast.LENGTH_SHORT).show();
        } else {
            // The task receives the form values through its public fields, which are all set here
            // before execute.
            szat.context = this;
            szat.kontragent_id = kontragent_id;
            szat.object_id = object_id;
            szat.ispolnitel_id = ispolnitel_id;
            szat.element_id = element_id;
            szat.nazvanie = addZayavkaNazvanie.getText().toString();
            szat.opisanie = addZayavkaOpisanie.getText().toString();
            szat.pid = pid;

            szat.execute();
        }


    }


}
