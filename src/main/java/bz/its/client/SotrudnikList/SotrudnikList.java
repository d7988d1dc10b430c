/*
 * Lists employees under an action-bar drop-down that filters by kontragent. onCreate fills the
 * drop-down with "Все" followed by the sorted names of kontragent rows whose status_id is 3.
 * Selecting an entry sets mainSql and mainSqlArgs and calls sotrudnikLoad, which runs the query,
 * builds a SimpleAdapter and attaches the row click handler. Tapping an employee saves the filter
 * index and scroll position and opens Sotrudnik for a result. On return, onActivityResult puts
 * both back.
 */
package bz.its.client.SotrudnikList;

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
import bz.its.client.ElementList.NavigationListAdapter;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SotrudnikList extends Sidebar implements ActionBar.OnNavigationListener {
	public ListView lv;
	/**
	 * Set only in onNavigationItemSelected; sotrudnikLoad runs whatever query is stored here.
	 */
	public String mainSql;
	// bind arguments for mainSql
	private String[] mainSqlArgs;
	/**
	 * Both stay -1 until the first row tap saves them in onItemClick, just before Sotrudnik is
	 * started.
	 */
	public int filterIndex = -1;
	public int scrollPosition = -1;
	private ListAdapter adapter;
	/**
	 * Index i matches drop-down position i: 0 is "Все" and each later index holds a kontragent
	 * name, so onNavigationItemSelected can index it by position directly.
	 */
	public String[] Kontragent = new String[] {};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.sotrudnik_list_view;
		super.onCreate(savedInstanceState);
		
		final ArrayList<String> filterArray = new ArrayList<String>();
		filterArray.add("Все");
		
		final DBHelper dbh = new DBHelper(getApplicationContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();

		final String sql = "SELECT _id, nazvanie FROM kontragent WHERE status_id=3 ORDER BY nazvanie";

		final Cursor k = db.rawQuery(sql, null);
		// With no matching kontragent rows, the drop-down holds only "Все".
		if (k.moveToFirst() && k.getCount()>0){
			do {
				final String nazvanie = k.getString(k.getColumnIndex("nazvanie"));
				filterArray.add(nazvanie);
			} while (k.moveToNext());
		}
		k.close();
		db.close();
		
		Kontragent = filterArray.toArray(new String[filterArray.size()]);

		// определяем адаптер
		final NavigationListAdapter adapter = new NavigationListAdapter(
				getSupportActionBar().getThemedContext(), null, Kontragent);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}
	
	@Override
	protected void onActivityResult (final int requestCode, final int resultCode, final Intent data){		
		// Runs for any result code, including the user simply going back; the filter index and
		// first visible row saved on the tap put the list back where it was.
		getSupportActionBar().setSelectedNavigationItem(filterIndex);
		lv.setSelection(scrollPosition);
	}
	
	/**
	 * Requires mainSql to be set first; a null mainSqlArgs means the query has no bind arguments.
	 * Each call opens and closes its own database and installs a fresh adapter, so the list is
	 * rebuilt from scratch.
	 */
	public void sotrudnikLoad() {

		final ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

		final DBHelper dbh = new DBHelper(getApplicationContext());
		// открываем подключение
		final SQLiteDatabase db = dbh.getReadableDatabase();

		lv = getListView();

		final Cursor c = db.rawQuery(mainSql, mainSqlArgs);
		if (c.moveToFirst() && c.getCount()>0){
			do {				
				final String kontragent_id = c.getString(c.getColumnIndex("kontragent_id"));	
				final String kontragent = c.getString(c.getColumnIndex("kontragent"));	
				String object = c.getString(c.getColumnIndex("object"));	
				// Object names equal to "---" are shown as a blank line.
				if(object.contentEquals("---")){object="";}
				final String fio = c.getString(c.getColumnIndex("fio"));
				final String sotrudnik_id = c.getString(c.getColumnIndex("sotrudnik_id"));
				final String dolzhnost = c.getString(c.getColumnIndex("dolzhnost"));

				final Map<String, String> sotrudnik = new HashMap<String, String>();
				sotrudnik.put("kontragent_id", kontragent_id);
				sotrudnik.put("kontragent", kontragent);
				sotrudnik.put("object", object);
				sotrudnik.put("fio", fio);
				sotrudnik.put("sotrudnik_id", sotrudnik_id);
				sotrudnik.put("dolzhnost", dolzhnost);
				data.add(sotrudnik);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		// kontragent_id and sotrudnik_id are bound into views of each row so the click handler can
		// read them back from the tapped row's views.
		adapter = new SimpleAdapter(this, data,
				R.layout.sotrudnik_list_item,
				new String[] { "kontragent_id", "kontragent", "object", "fio", "sotrudnik_id", "dolzhnost"}, 
				new int[] { R.id.kontragent_id, R.id.kontragent, R.id.object, R.id.fio, R.id.sotrudnik_id, R.id.sotrudnik_dolg }); 
		setListAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final TextView kontragent_id_tv = (TextView) view.findViewById(R.id.kontragent_id);
				final String kontragent_id = kontragent_id_tv.getText().toString();
				
				final TextView sotrudnik_id_tv = (TextView) view.findViewById(R.id.sotrudnik_id);
				final String sotrudnik_id = sotrudnik_id_tv.getText().toString();
				
				// The first visible position, not the tapped one, is saved, so restoring it
				// returns the list to the same scroll offset.
				scrollPosition = lv.getFirstVisiblePosition();
				filterIndex = getSupportActionBar().getSelectedNavigationIndex();

				final Intent intent = new Intent(getApplicationContext(), Sotrudnik.class);
				intent.putExtra("kontragent_id", kontragent_id);
				intent.putExtra("sotrudnik_id", sotrudnik_id);
				// Request code 0; onActivityResult ignores the code and result, and restores state
				// on any return.
				startActivityForResult(intent, 0);
			}
		});


	}
	
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// Position 0 ("Все") lists every employee except those whose kontragent _id is 1. Any
		// other position filters by kontragent name as a bound argument, so every kontragent with
		// that exact name matches. For example, position 2 binds Kontragent[2], the second name in
		// sorted order.
		if (position !=0){
		mainSql = " SELECT b._id as kontragent_id, b.nazvanie as kontragent, c.nazvanie AS object, " +
					" a._id as sotrudnik_id, a.dolzhnost, a.fio " +
					" FROM sotrudnik as a, kontragent as b, object as c " +
					" WHERE a.kontragent_id=b._id AND a.object_id=c._id" +
					" AND b.nazvanie=? ORDER BY a.fio ";
		mainSqlArgs = new String[]{Kontragent[position]};
		sotrudnikLoad();
		}
		else{
			mainSql = " SELECT b._id as kontragent_id, b.nazvanie as kontragent, c.nazvanie AS object, " +
					" a._id as sotrudnik_id, a.dolzhnost, a.fio " +
					" FROM sotrudnik as a, kontragent as b, object as c " +
					" WHERE a.kontragent_id=b._id AND a.object_id=c._id" +
					" AND b._id<>1 " +
					" ORDER BY a.fio ";
			mainSqlArgs = null;
		sotrudnikLoad();
		}
		// Returning true tells the action bar that the selection was handled.
		return true;		
	}
}
