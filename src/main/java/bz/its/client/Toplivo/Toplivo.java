/*
 * Lists each fio with its ostatok from the local toplivo table on a Sidebar screen titled "Баланс
 * топлива". onCreate sets contentView ahead of super.onCreate, reads the table once into maps and
 * binds them through a SimpleAdapter, then sets up the action bar.
 */
package bz.its.client.Toplivo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import bz.its.client.R;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;

public class Toplivo extends Sidebar implements ActionBar.OnNavigationListener {
	private ListAdapter adapter; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.activity_toplivo;		
		super.onCreate(savedInstanceState);

		ArrayList<HashMap<String, String>> toplivoList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		DBHelper helper = new DBHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();

		// There is no ORDER BY, so rows come in whatever order SQLite returns them. Both columns
		// are read as strings whatever their stored type.
		Cursor c = db.rawQuery("SELECT fio, ostatok FROM toplivo", null);

		// An empty table skips the loop, and an empty adapter is still set.
		if (c.moveToFirst() && c.getCount() > 0) {
			do {
				map = new HashMap<String, String>();

				String fio = c.getString(c.getColumnIndex("fio"));
				map.put("fio", fio);

				String ostatok = c.getString(c.getColumnIndex("ostatok"));
				map.put("ostatok", ostatok);

				toplivoList.add(map);
			} while (c.moveToNext());
		}

		c.close();
		db.close();

		String[] from = { "fio", "ostatok" };
		int[] to = { R.id.fio, R.id.ostatok };

		adapter = new SimpleAdapter(this,
				toplivoList, R.layout.toplivo_item, from, to);
		setListAdapter(adapter);

		// The title is hidden, replaced, then shown again. In standard navigation mode there is no
		// navigation list, and onNavigationItemSelected just returns true without acting.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setTitle("Баланс топлива");    		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

}
