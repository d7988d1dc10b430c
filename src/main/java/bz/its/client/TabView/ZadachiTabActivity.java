/*
 * Shows tasks (zadacha rows) from the local SQLite database, optionally narrowed by a kontragent,
 * object or sotrudnik id passed in the launching Intent. onCreate reads those extras, hides the
 * tools layout when none is set, and wires a filter spinner whose selection builds the query
 * stored in mainSql and then calls LoadList. LoadList runs that query, turns each row into a map
 * of display strings and hands the list to ZadachaListAdapter. Tapping a row opens Zadacha with
 * that row's id, and onClickAddZadacha passes the four extras on to ZadachaAdd.
 */
package bz.its.client.TabView;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.ZadachaAdd.ZadachaAdd;
import bz.its.client.ZadachaList.ZadachaListAdapter;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;

public class ZadachiTabActivity extends Activity {
	/**
	 * The four ids stay null when the extra is absent. The first non-null of kontragent_id,
	 * object_id and sotrudnik_id picks the filter column, while element_id only counts toward
	 * showing the tools layout and is forwarded to ZadachaAdd.
	 */
	public String kontragent_id;
	public String object_id;
	public String sotrudnik_id;
	public String element_id;
	public ListView lv;
	/**
	 * Written by the spinner listener and read by LoadList, so LoadList must not run before
	 * onItemSelected has set it.
	 */
	private String mainSql;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zadacha_list);

		Intent intent = getIntent();
		kontragent_id = intent.getStringExtra("kontragent_id");
		object_id = intent.getStringExtra("object_id");
		sotrudnik_id = intent.getStringExtra("sotrudnik_id");
		element_id = intent.getStringExtra("element_id");

		// Only when all four extras are missing is zadachi_list_tools hidden; the spinner below is
		// still set up either way.
		if (kontragent_id == null && object_id == null && sotrudnik_id == null && element_id == null) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.zadachi_list_tools);
			ll.setVisibility(View.GONE);
		}

		IcsSpinner zadachi_filter = (IcsSpinner) findViewById(R.id.zadachi_filter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.zadachi_filter, R.layout.sherlock_spinner_item);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		zadachi_filter.setAdapter(adapter);

		// LoadList is called only from onItemSelected, so the list stays empty until the spinner
		// reports a selection.
		zadachi_filter.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(IcsAdapterView<?> parentView, View selectedItemView, int position, long id) {
				SharedPreferences prefs = getSharedPreferences("itsd", MODE_PRIVATE);
				// pid comes from the itsd preferences with "1" as fallback, and only filter
				// position 0 uses it.
				String pid = prefs.getString("pid", "1");

				// By default the condition is _id LIKE '%', which keeps every row with a non-null
				// _id. The order of the checks sets priority: with kontragent_id "5" and object_id
				// "7", only kontragent_id LIKE '5' is applied.
				String where_col = "_id";
				String where_str = "%";
				if (kontragent_id != null) {
					where_col = "kontragent_id";
					where_str = kontragent_id;
				} else if (object_id != null) {
					where_col = "object_id";
					where_str = object_id;
				} else if (sotrudnik_id != null) {
					where_col = "zayavitel_id";
					where_str = sotrudnik_id;
				}

				String filterSql = "";
				// Position 0 keeps status_id below 6 for tasks whose ispolnitel_id equals pid,
				// position 1 keeps status_id below 6 for everyone, and position 2 keeps status_id
				// 6 and above.
				switch (position) {
				case 0:
					filterSql = " a.ispolnitel_id=" + DatabaseUtils.sqlEscapeString(pid) + " AND a.status_id<6 ";
					break;
				case 1:
					filterSql = " a.status_id<6 ";
					break;
				case 2:
					filterSql = " a.status_id>=6 ";
					break;
				}

				// where_col is pasted in unescaped, so it must stay one of the fixed column names
				// chosen above. Values go through sqlEscapeString. Joining sotrudnik in WHERE
				// drops tasks whose ispolnitel or zayavitel has no sotrudnik row.
				mainSql = "SELECT a.*, b.nazvanie AS kontragent, d.nazvanie AS object, c.nazvanie AS status, f.fio AS ispolnitel, g.fio as zayavitel"
						+ " FROM zadacha a, sotrudnik as f, sotrudnik as g"
						+ " LEFT JOIN kontragent b ON a.kontragent_id=b._id"
						+ " LEFT JOIN object d ON a.object_id=d._id"
						+ " LEFT JOIN zadacha_status c ON a.status_id=c._id"
						+ " WHERE " + filterSql
						+ " AND a.ispolnitel_id=f._id AND a.zayavitel_id=g._id AND a." + where_col + " LIKE " + DatabaseUtils.sqlEscapeString(where_str)
						+ " ORDER BY a.prioritet, a._id";

				LoadList();
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parentView) {
				// The query is replaced by one without filters, but LoadList is not called, so the
				// list keeps the previous result until the next selection.
				mainSql = "SELECT a.*, b.nazvanie AS kontragent, d.nazvanie AS object, c.nazvanie AS status, f.fio AS ispolnitel, g.fio as zayavitel"
						+ " FROM zadacha a, sotrudnik as f, sotrudnik as g"
						+ " LEFT JOIN kontragent b ON a.kontragent_id=b._id"
						+ " LEFT JOIN object d ON a.object_id=d._id"
						+ " LEFT JOIN zadacha_status c ON a.status_id=c._id"
						+ " WHERE a.ispolnitel_id=f._id AND a.zayavitel_id=g._id"
						+ " ORDER BY a.prioritet, a._id";
			}
		});
		
		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View itemView, int position, long id) {
				// The id is read back from the row's zd_id TextView, which LoadList fills from the
				// "id" key, rather than from the adapter position.
				String zdId = ((TextView) itemView.findViewById(R.id.zd_id)).getText().toString();

				Intent i = new Intent(getApplicationContext(), Zadacha.class);
				i.putExtra("zd_id", zdId);
				startActivity(i);
			}
		});
	}

	/**
	 * Opens a new DBHelper on each call and reads every row of mainSql. The cursor and database
	 * are closed before the adapter is built, so the maps hold plain copies of the strings.
	 */
	private void LoadList() {
		ArrayList<HashMap<String, String>> zadachaList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		DBHelper helper = new DBHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(mainSql, null);
		
		// moveToFirst is false on an empty result, so an empty adapter still replaces whatever the
		// list showed before.
		if (c.moveToFirst() && c.getCount() > 0) {
			do {
				map = new HashMap<String, String>();
				String id = c.getString(c.getColumnIndex("_id"));
				map.put("id", id);

				String kontragent = c.getString(c.getColumnIndex("kontragent"));
				map.put("kontragent", kontragent);

				String object = c.getString(c.getColumnIndex("object"));
				// object is read here but only stored after the placeholder checks further down.
				String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
				map.put("nazvanie", nazvanie);

				String opisanie = c.getString(c.getColumnIndex("opisanie"));
				map.put("opisanie", opisanie);

				String tip = c.getString(c.getColumnIndex("tip_id"));
				map.put("tip", tip);

				String deadline = c.getString(c.getColumnIndex("deadline"));
				// For example, "2013-05-01 14:30:00" becomes "01.05.2013 14:30". A zero date comes
				// back as "" from dateFormat.
				deadline = CommonUtilities.dateFromMysql(deadline);
				
				String start_time = c.getString(c.getColumnIndex("start_time"));
				start_time = CommonUtilities.dateFromMysql(start_time);
				// Prefixes are added only to non-empty values, so a zero date shows nothing. For
				// example, start "2013-05-01" becomes "c 01.05.2013".
				if (!start_time.contentEquals("")) start_time = "c " + start_time;
				if (!deadline.contentEquals("")) deadline = " до " + deadline;
				map.put("deadline", deadline);
				map.put("start_time", start_time);

				String vazho = c.getString(c.getColumnIndex("vazhnost_id"));
				map.put("vazhnost_id", vazho);

				String srocho = c.getString(c.getColumnIndex("srochnost_id"));
				map.put("srochnost_id", srocho);

				String status = c.getString(c.getColumnIndex("status_id"));
				map.put("status_id", status);

				String ispolnitel = c.getString(c.getColumnIndex("ispolnitel"));
				String zayavitel = c.getString(c.getColumnIndex("zayavitel"));
				// A null object from the LEFT JOIN becomes a single space. Any of the three names
				// equal to "---" after trimming is also shown as a space.
				if (object == null) object = " ";
				if (ispolnitel.trim().equals("---")) ispolnitel = " ";
				if (zayavitel.trim().equals("---")) zayavitel = " ";
				if (object.trim().equals("---")) object = " ";
				map.put("object", object);
				map.put("ispolnitel", ispolnitel);
				map.put("zayavitel", zayavitel);

				zadachaList.add(map);
			} while (c.moveToNext());
		}

		c.close();
		db.close();

		// from and to pair by index, so the "id" key fills R.id.zd_id. The opisanie, tip and
		// status_id keys are kept in the map but not bound here.
		String[] from = { "kontragent", "object", "nazvanie", "id", "vazhnost_id", "srochnost_id", "deadline", "start_time", "ispolnitel", "zayavitel" };
		int[] to = { R.id.kontragent, R.id.object, R.id.nazvanie, R.id.zd_id, R.id.vazhnost_id, R.id.srochnost_id, R.id.deadline, R.id.start_time, R.id.ispolnitel, R.id.zayavitel };

		ZadachaListAdapter adapter = new ZadachaListAdapter(this,
				zadachaList, R.layout.zadacha_list_item, from, to);
		lv.setAdapter(adapter);
	}

	/**
	 * Forwards the same four extras, nulls included, to ZadachaAdd.
	 */
	public void onClickAddZadacha(View view) {
		Intent i = new Intent(getApplicationContext(), ZadachaAdd.class);
		i.putExtra("kontragent_id", kontragent_id);
		i.putExtra("object_id", object_id);
		i.putExtra("sotrudnik_id", sotrudnik_id);
		i.putExtra("element_id", element_id);
		startActivity(i);
	}

}
