package bz.its.client.Polzovatel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Info tab of Polzovatel: the logged-in user's name and login from the "itsd" preferences, and
 * two pickers for the user's status and role. Picking a value other than the stored one replaces
 * the user's row in sotrudnik_status_id / sotrudnik_role_id with need_sync=1; a picked role is
 * also stored as the "role_id" preference. Polzovatel's Save then runs the sync that uploads them.
 */
public class PolzovatelInfo extends Activity {
	private String pid;
	private String status_id;
	private String role_id;
	private IcsSpinner spinnerStatus, spinnerRole;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.polzovatel_view_info);

		final SharedPreferences sp = getSharedPreferences("itsd", MODE_PRIVATE);
		pid = sp.getString("pid", "1");
		((TextView) findViewById(R.id.polzovatel_fi)).setText(sp.getString("fi", ""));
		((TextView) findViewById(R.id.polzovatel_login)).setText(sp.getString("login", ""));

		spinnerStatus = (IcsSpinner) findViewById(R.id.sotrudnik_status);
		spinnerRole = (IcsSpinner) findViewById(R.id.sotrudnik_role);
		status_id = setSpinner(spinnerStatus, "SELECT _id, name FROM sotrudnik_status ORDER BY _id",
				"SELECT status_id AS id FROM sotrudnik_status_id WHERE sotrudnik_id=?");
		role_id = setSpinner(spinnerRole, "SELECT _id, name FROM sotrudnik_role ORDER BY _id",
				"SELECT role_id AS id FROM sotrudnik_role_id WHERE sotrudnik_id=?");

		// The first call of each listener reports the item already shown, which equals the
		// current value, so only a real choice is written.
		spinnerStatus.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View itemSelected, int position, long id) {
				String value = itemId(spinnerStatus, position);
				if (value.equals(status_id)) return;
				status_id = value;
				save("sotrudnik_status_id", "status_id", value);
			}
			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {}
		});
		spinnerRole.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View itemSelected, int position, long id) {
				String value = itemId(spinnerRole, position);
				if (value.equals(role_id)) return;
				role_id = value;
				save("sotrudnik_role_id", "role_id", value);
				sp.edit().putString("role_id", value).apply();
			}
			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {}
		});
	}

	/**
	 * Fills the spinner from listSql (_id, name) and selects the user's value read by currentSql.
	 * Returns that value, or the first item's id when the user has none, or "" for an empty list.
	 */
	private String setSpinner(IcsSpinner spinner, String listSql, String currentSql) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		String current = "";

		SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
		Cursor c = db.rawQuery(listSql, null);
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("id", c.getString(c.getColumnIndex("_id")));
				m.put("name", c.getString(c.getColumnIndex("name")));
				data.add(m);
			} while (c.moveToNext());
		}
		c.close();
		c = db.rawQuery(currentSql, new String[]{pid});
		if (c.moveToFirst()) current = c.getString(c.getColumnIndex("id"));
		c.close();
		db.close();

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.sherlock_spinner_item,
				new String[]{"name"}, new int[]{android.R.id.text1});
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Selected before the first layout, so the listener only ever sees this item first.
		CommonUtilities.selectSpinnerItemByValue(spinner, current);
		if (current.equals("") && !data.isEmpty()) current = data.get(0).get("id");
		return current;
	}

	@SuppressWarnings("unchecked")
	private String itemId(IcsSpinner spinner, int position) {
		return ((HashMap<String, String>) spinner.getAdapter().getItem(position)).get("id");
	}

	/**
	 * Replaces the user's row of table (sotrudnik_status_id or sotrudnik_role_id) with the new
	 * value and need_sync=1, the form in which GlobalSyncTask uploads it.
	 */
	private void save(String table, String column, String value) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		db.delete(table, "sotrudnik_id=?", new String[]{pid});
		ContentValues cv = new ContentValues();
		cv.put("sotrudnik_id", pid);
		cv.put(column, value);
		cv.put("data_zapisi", dateFormat.format(new Date()));
		cv.put("need_sync", 1);
		db.insert(table, null, cv);
		db.close();
	}
}
