/*
 * Lists employees from SQLite, narrowed to the counterparty or object id that the intent carries,
 * with counterparty and object names joined in and rows ordered by name. The whole list is built
 * in onCreate. Tapping a row opens the employee card with that row's employee id and the ids the
 * screen was opened with.
 */
package bz.its.client.TabView;

import android.app.ListActivity;
import android.content.Context;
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
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SotrudnikTabActivity extends ListActivity {

    private ListAdapter adapter;
    public ListView lv;

    /**
     * Overwritten in onCreate from the intent, so null means the extra was absent.
     */
    public String kontragent_id = "";
    public String object_id = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sotrudnik_list_view);

	// Get the intent that started this activity
	Intent intent = getIntent();
	this.kontragent_id = intent.getStringExtra("kontragent_id");
	this.object_id = intent.getStringExtra("object_id");

	ArrayList<HashMap<String, String>> dataArr = new ArrayList<HashMap<String, String>>();

        Context mainContext = getApplicationContext();

	DBHelper mHelper = new DBHelper(mainContext);
	SQLiteDatabase mDb = mHelper.getReadableDatabase();

	lv = getListView();
 
	String sql = "";
	String where_col = "";
	String where_str = "";

	// The first id found wins: kontragent_id is used even when object_id is also given. With
	// neither, _id LIKE '%' matches every row with a non-null id.
	if (this.kontragent_id != null) {
          where_col = "kontragent_id";
          where_str = this.kontragent_id;
        } else if (this.object_id != null){
          where_col = "object_id";
          where_str = this.object_id;
        } else {
          where_col = "_id";
          where_str = "%";
       }

        // The filter column is concatenated from the three fixed choices above and compared with
        // LIKE, while its value is a bound argument. Employees whose counterparty or object row is
        // missing drop out of the comma joins.
        sql = "SELECT "
       	  + " b._id as kontragent_id, b.nazvanie as kontragent,"
          + "  c.nazvanie AS object, a._id as sotrudnik_id, " 
          + "a.dolzhnost, a.fio "
          + " FROM  sotrudnik as a, kontragent as b, object as c "
          + " WHERE  a.kontragent_id=b._id "
          + " AND a."+where_col+" LIKE ? "
          + " AND a.object_id=c._id " 
          + " ORDER BY a.fio";

		Cursor cursor = mDb.rawQuery(sql, new String[] { where_str });

		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
      			do {

        		String kontragent_id = cursor.getString(cursor.getColumnIndex("kontragent_id"));
			String kontragent = cursor.getString(cursor.getColumnIndex("kontragent"));
        		String object = cursor.getString(cursor.getColumnIndex("object"));
	 		String fio = cursor.getString(cursor.getColumnIndex("fio"));
			String sotrudnik_id = cursor.getString(cursor.getColumnIndex("sotrudnik_id"));
			String sotrudnik_dolg = cursor.getString(cursor.getColumnIndex("dolzhnost"));

      			HashMap<String, String> hshSotrudnik = new HashMap<String, String>();
	  		hshSotrudnik.put("kontragent_id", kontragent_id);
			hshSotrudnik.put("kontragent", kontragent);
	  		hshSotrudnik.put("object", object);
	  		hshSotrudnik.put("fio", fio);
			hshSotrudnik.put("sotrudnik_id", sotrudnik_id);
			hshSotrudnik.put("dolzhnost", sotrudnik_dolg);
        
			dataArr.add(hshSotrudnik);

			} while (cursor.moveToNext());
			}

		cursor.close();
		mDb.close();

	// Keys and view ids pair by position; sotrudnik_id fills R.id.sotrudnik_id, which the click
	// listener reads back.
	adapter = new SimpleAdapter(
                this, dataArr, R.layout.sotrudnik_list_item,
	        new String[] { "kontragent_id", "kontragent", "object", "fio", "sotrudnik_id", "dolzhnost" },
                new int[] { R.id.kontragent_id, R.id.kontragent, R.id.object, R.id.fio, R.id.sotrudnik_id, R.id.sotrudnik_dolg }
	);

	lv.setAdapter(adapter);


	  lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The employee id comes from the tapped row's view, not from the cursor, which is already
		// closed.
		String sotrudnik_id = ((TextView) view.findViewById(R.id.sotrudnik_id)).getText().toString();

		Intent sotrudnik_card = new Intent(getApplicationContext(), Sotrudnik.class);
		// kontragent_id and object_id here are the activity fields from the intent, not the
		// per-row values of the same names declared inside the loop.
		sotrudnik_card.putExtra("kontragent_id", kontragent_id);
     	        sotrudnik_card.putExtra("object_id", object_id);
		sotrudnik_card.putExtra("sotrudnik_id", sotrudnik_id);
		startActivity(sotrudnik_card);
	}
});
	}

}
