/*
 * Element list screen with action-bar list navigation used as a type filter. onCreate builds the
 * filter entries: "Все" first, then each element_tip name. Choosing an entry builds mainSql, and
 * equipmentLoad runs it, turns the rows into maps, binds them through ElementAdapter and opens
 * Element for a tapped row. When Element returns, onActivityResult reloads the list and restores
 * the saved filter index and scroll position.
 */
package bz.its.client.ElementList;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bz.its.client.Element.Element;
import bz.its.client.R;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ElementList extends Sidebar implements ActionBar.OnNavigationListener {

    public String mainSql;
    private ListAdapter adapter;
    public ListView lv;

    /**
     * Both stay -1 until a row is tapped; the click handler stores them before opening Element so
     * onActivityResult can restore them.
     */
    public int filterIndex = -1;
    public int scrollPosition = -1;

    public String[] elementTip = new String[] {};

    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.element_list;
        super.onCreate(savedInstanceState);

        ArrayList<String> list = new ArrayList<String>();

        // Position 0 means no filter; the element_tip names follow from position 1.
        list.add("Все");

        DBHelper myDBHelper = new DBHelper(getApplicationContext());
        SQLiteDatabase db = myDBHelper.getReadableDatabase();

        // No ORDER BY here, while onNavigationItemSelected uses the position itself as
        // element_tip._id; for example position 2 filters on _id '2'. The two match only while
        // rows come back in _id order starting at 1 with no gaps.
        Cursor c = db.rawQuery("SELECT _id, nazvanie FROM element_tip", null);
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(c.getColumnIndex("nazvanie")));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        elementTip = list.toArray(new String[list.size()]);

        NavigationListAdapter adapter = new NavigationListAdapter(getSupportActionBar().getThemedContext(), null, elementTip);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reloads whatever the request and result codes are, reusing the current mainSql.
        equipmentLoad();
        getSupportActionBar().setSelectedNavigationItem(filterIndex);
        lv.setSelection(scrollPosition);
    }

    public void equipmentLoad(){

        ArrayList<Map<String, Object>> data;

        final DBHelper myDBHelper;
        SQLiteDatabase db;

        myDBHelper = new DBHelper(getApplicationContext());
        db = myDBHelper.getReadableDatabase();

        data = new ArrayList<Map<String, Object>>();
        lv = getListView();

        // mainSql must already be set, which onNavigationItemSelected does, and it must return
        // every column read below.
        Cursor c = db.rawQuery(mainSql, null);

        if (c.moveToFirst()) {
            do {
                String kontragent_id = c.getString(c.getColumnIndex("kontragent_id"));
                String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
                String fio = c.getString(c.getColumnIndex("fio"));
                String opisanie = c.getString(c.getColumnIndex("opisanie"));
                String tip = c.getString(c.getColumnIndex("tip"));
                String kontragent = c.getString(c.getColumnIndex("kontragent"));
                String object = c.getString(c.getColumnIndex("object"));
                // When an object name exists and differs from the kontragent name, the two are
                // joined: "A" and "B" give "A - B".
                if(object!=null) {
                    if(!kontragent.contentEquals(object)) {
                        kontragent = kontragent + " - " + object;
                    }
                }
                String element_id = c.getString(c.getColumnIndex("_id"));
                String is_online = c.getString(c.getColumnIndex("is_online"));
                // создаем карту-объект с данными в виде пар ключ-значение
                Map<String, Object> m;
                m = new HashMap<String, Object>();
                m.put("kontragent_id", kontragent_id);
                m.put("nazvanie", nazvanie);
                m.put("fio", fio);
                m.put("opisanie", opisanie);
                m.put("tip", tip);
                m.put("kontragent", kontragent);
                m.put("object", object);
                m.put("element_id", element_id);
                m.put("is_online", is_online);
                data.add(m);
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        // The from and to arrays pair up by index; element_id and kontragent_id are bound to row
        // views so the click handler can read them back.
        adapter = new ElementAdapter(this, data, R.layout.element_list_item, new String[] { "element_id","kontragent_id","nazvanie","fio","tip","kontragent","object","is_online","opisanie" }, new int[] { R.id.element_id,R.id.kontragent_id,R.id.nazvanie,R.id.element_sotrudnik,R.id.element_tip,R.id.kontragent,R.id.object,R.id.is_online,R.id.element_opisanie });
        setListAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ids are read from the tapped row's TextViews, not from the data list.
                String kontragent_id = ((TextView) view.findViewById(R.id.kontragent_id)).getText().toString();
                String element_id = ((TextView) view.findViewById(R.id.element_id)).getText().toString();

                scrollPosition = lv.getFirstVisiblePosition();

                ActionBar ab = getSupportActionBar();
                filterIndex = ab.getSelectedNavigationIndex();

                Intent intent = new Intent(getApplicationContext(), Element.class);
                intent.putExtra("kontragent_id", kontragent_id);
                intent.putExtra("element_id", element_id);
                // Request code 0; onActivityResult does not check it.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        if(itemPosition!=0) {

            // The inner join on object leaves out elements whose object_id has no object row; the
            // position is concatenated straight into the SQL as b._id.
            mainSql="SELECT a._id, a.kontragent_id, a.nazvanie, d.fio, a.opisanie, b.nazvanie as tip, c.nazvanie as kontragent, a.object_id, e.nazvanie AS object, is_online FROM element as a, element_tip as b, kontragent as c, sotrudnik as d, object e WHERE a.tip_id=b._id AND a.kontragent_id=c._id AND a.sotrudnik_id=d._id AND a.object_id=e._id AND b._id='"+itemPosition+"' ORDER BY  a.kontragent_id, a.object_id, a.tip_id, a.nazvanie";
            equipmentLoad();
        } else {
            // The same query without the tip filter, used for the "Все" entry.
            mainSql="SELECT  a._id, a.kontragent_id, a.nazvanie, d.fio, a.opisanie, b.nazvanie as tip, c.nazvanie as kontragent, a.object_id, e.nazvanie AS object, is_online FROM element as a, element_tip as b, kontragent as c, sotrudnik as d, object e WHERE a.tip_id=b._id AND a.kontragent_id=c._id AND a.sotrudnik_id=d._id AND a.object_id=e._id  ORDER BY a.kontragent_id, a.object_id, a.tip_id, a.nazvanie";
            equipmentLoad();
        }

        return true;
    }
}
