/*
 * Shows one row per employee from sotrudnik_coord, joined with that employee's active task, the
 * task's kontragent and a status name. onCreate calls whoWhereLoad directly, since this screen has
 * no drop-down callback. whoWhereLoad runs one fixed query, turns each row into a map of nine
 * string fields and binds them to row views. Tapping a row reads latitude and longitude back from
 * its views and opens them as a geo: URI in a map application. onActivityResult reloads the list
 * and restores the saved filter and scroll position.
 */
package bz.its.client.KtoGdeList;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class KtoGdeList extends Sidebar {
	private ListAdapter adapter;
    public ListView lv;
    public String mainSql;
    public int filterIndex = -1, scrollPosition = -1; // Индекс элемента в спинере. При -1 не установлен.

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    contentView = R.layout.whowhere_list;
	    super.onCreate(savedInstanceState);

        // The title stays visible on this screen.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Loaded once on creation. Later reloads happen only in onActivityResult.
		whoWhereLoad();
	}

	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	   { 
		   whoWhereLoad();
	        getSupportActionBar().setSelectedNavigationItem(filterIndex);
	        lv.setSelection(scrollPosition);
	   } 
	   
	public void whoWhereLoad() {
		ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		DBHelper dbHelper = new DBHelper(
				getApplicationContext());
		db = dbHelper.getReadableDatabase();

		HashMap<String, String> zadachaItem;
		lv = getListView();

		// The joins start from sotrudnik_coord and are all LEFT JOINs, so a coordinate row is kept
		// even when there is no employee, task, kontragent or status to match. GROUP BY
		// a.sotrudnik_id reduces this to one row per employee. SQLite fills the non-grouped
		// columns from one row of each group. Rows are ordered by fio.
		String mainSql = "SELECT  a.lat, a.lon, c.nazvanie as zadacha_name, c._id as zadacha_id, d.fio, d._id as sotrudnik_id, e._id as kontragent_id, e.nazvanie as kontragent_name, g.name FROM sotrudnik_coord AS a LEFT JOIN sotrudnik AS d ON a.sotrudnik_id=d._id LEFT JOIN zadacha_aktivnaya AS b ON d._id=b.sotrudnik_id LEFT JOIN zadacha AS c ON b.zadacha_id=c._id LEFT JOIN kontragent AS e ON c.kontragent_id=e._id LEFT JOIN sotrudnik_status_id AS f ON a.sotrudnik_id=f.sotrudnik_id LEFT JOIN sotrudnik_status AS g  ON f.status_id=g._id GROUP BY a.sotrudnik_id ORDER BY d.fio";
		Cursor zadachiCursor = db.rawQuery(mainSql, null);
		if (zadachiCursor.moveToFirst()) {
			if (zadachiCursor.getCount() > 0) {
				do {
					String lat = zadachiCursor.getString(zadachiCursor
							.getColumnIndex("lat"));
					String lon = zadachiCursor.getString(zadachiCursor
							.getColumnIndex("lon"));
					String zadacha_name = zadachiCursor
							.getString(zadachiCursor
									.getColumnIndex("zadacha_name"));
					String zadacha_id = zadachiCursor
							.getString(zadachiCursor
									.getColumnIndex("zadacha_id"));
					String fio = zadachiCursor.getString(zadachiCursor
							.getColumnIndex("fio"));
					String sotrudnik_id = zadachiCursor
							.getString(zadachiCursor
									.getColumnIndex("sotrudnik_id"));
					String kontragent_id = zadachiCursor
							.getString(zadachiCursor
									.getColumnIndex("kontragent_id"));
					String kontragent_name = zadachiCursor
							.getString(zadachiCursor
									.getColumnIndex("kontragent_name"));
					String state = zadachiCursor.getString(zadachiCursor
							.getColumnIndex("name"));
					// Columns from unmatched LEFT JOINs come back null and are replaced by "" so
					// the views show empty text. lat, lon and sotrudnik_id are stored as read.
					if (zadacha_name == null) zadacha_name = "";
					if (zadacha_id == null) zadacha_id = "";
					if (fio == null) fio = "";
					if (kontragent_id == null) kontragent_id = "";
					if (kontragent_name == null) kontragent_name = "";
					if (state == null) state = "";

					zadachaItem = new HashMap<String, String>();
					zadachaItem.put("lat", lat);
					zadachaItem.put("lon", lon);
					zadachaItem.put("zadacha_name", zadacha_name);
					zadachaItem.put("zadacha_id", zadacha_id);
					zadachaItem.put("fio", fio);
					zadachaItem.put("sotrudnik_id", sotrudnik_id);
					zadachaItem.put("kontragent_id", kontragent_id);
					zadachaItem.put("kontragent_name", kontragent_name);
					// The status column is read as "name" but stored under the key "status_name".
					zadachaItem.put("status_name", state);

					// Add employee into list
					itemList.add(zadachaItem);
				} while (zadachiCursor.moveToNext());
			}
		}
		zadachiCursor.close();
		// Close database connection
		db.close();

		// Display employees in listview
		adapter = new SimpleAdapter(KtoGdeList.this, itemList,
				R.layout.whowhere_list_item, new String[] { "lat", "lon",
						"zadacha_name", "zadacha_id", "fio", "sotrudnik_id",
						"kontragent_id", "kontragent_name", "status_name" },
				new int[] { R.id.whowher_lat, R.id.whowhere_lon,
						R.id.whowere_zadacha, R.id.zadacha_id, R.id.fio,
						R.id.sotrudnik_id, R.id.kontragent_id,
						R.id.whowhere_kontragent, R.id.whowhere_state });
		// The adapter above binds each of the nine keys to the view id at the same position in the
		// second array, for example "lat" to R.id.whowher_lat. This is what lets the click handler
		// read coordinates from the row view.
		setListAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView latView = (TextView) view
						.findViewById(R.id.whowher_lat);
				TextView lonView = (TextView) view
						.findViewById(R.id.whowhere_lon);
				TextView kontragent = (TextView) view
						.findViewById(R.id.whowhere_kontragent);
				// Getting coordinates
				String lat = latView.getText().toString();
				String lon = lonView.getText().toString();
				String kontragentV = kontragent.getText().toString();

				// Coordinates are joined as text. For example, lat 55.75 and lon 37.61 give
				// "geo:55.75,37.61".
				String whoWhereURI = "geo:" + lat + "," + lon;

				// Opening the location in a map application
				Uri gmmIntentUri = Uri.parse(whoWhereURI);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW);
				mapIntent.setData(gmmIntentUri);
				// FLAG_ACTIVITY_NEW_TASK launches the map application in its own task.
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Started with startActivity, not for a result, so returning from the map does not
				// call onActivityResult.
				startActivity(mapIntent);
			}

		});
	}

	
}
