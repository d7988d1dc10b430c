/*
 * Lists the objects of one kontragent, whose id comes in the "kontragent_id" extra, sorted by
 * nazvanie, and opens the object's screen when a row is tapped. onCreate stores the query and its
 * single argument in mainSql and mainArgs and calls loadList, which reads them, fills the list and
 * installs the click handler.
 */
package bz.its.client.ObjectList;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class ObjectList.
 */
public class ObjectList extends Activity {

    /**
     * The main sql.
     */
    public String mainSql;

    /**
     * The main sql arguments.
     */
    private String[] mainArgs;

    /**
     * The filter index.
     */
    public  int filterIndex = -1;
    /**
     * The scroll position.
     */
    public int scrollPosition = -1;

    /** Called when the activity is first created.
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.object_list);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String kontragent_id = intent.getStringExtra("kontragent_id");
        // The single ? binds to kontragent_id, so mainArgs must keep exactly one element.
        mainSql = "SELECT _id, nazvanie FROM object WHERE kontragent_id=? ORDER BY nazvanie";
        mainArgs = new String[] {String.valueOf(kontragent_id)};
        // loadList looks up R.id.list in the current layout, so it has to run after
        // setContentView.
        loadList();
    }

    /**
     * Load list.
     */
    public void loadList() {
        // Each cursor row becomes a map with "id" and "nazvanie"; with no rows the list is empty,
        // but the adapter is still set.
        final ArrayList<HashMap<String, String>> objectList = new ArrayList<HashMap<String, String>>();
        final DBHelper dbHelper = new DBHelper(this.getApplicationContext());
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final ListView lv = (ListView) findViewById(R.id.list);
        Cursor c = db.rawQuery(mainSql, mainArgs);
        // moveToFirst is false when there are no rows, so the loop is skipped.
        if (c.moveToFirst()) {
            if (c.getCount() > 0) {
                do {
                    final String id = c.getString(c.getColumnIndex("_id"));
                    final String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("nazvanie", nazvanie);
                    objectList.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
        // "id" is shown in R.id.object_id and "nazvanie" in R.id.nazvanie, and the click handler
        // depends on the first of these pairings.
        final ListAdapter adapter = new SimpleAdapter(this, objectList,
                R.layout.object_list_item, new String[] {"id", "nazvanie" },
                new int[] {R.id.object_id, R.id.nazvanie });
        lv.setAdapter(adapter);
        // The listener is set again on each loadList call and replaces the earlier one.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The object id is taken from the text of the row's object_id TextView and sent as
                // the "object_id" extra.
                final String object_id = ((TextView) view.findViewById(R.id.object_id)).getText().toString();
                Intent in;
                in = new Intent(getApplicationContext(),
                                bz.its.client.Object.Object.class);
                in.putExtra("object_id", object_id);
                startActivity(in);
            }
        });
        }
}
