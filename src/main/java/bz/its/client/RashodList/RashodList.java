/*
 * Lists the logged-in user's expense records from the rashod table and filters them by month
 * through the action bar's list navigation. Choosing a navigation item builds mainSql and calls
 * rashod(). That method loads the matching rows into rashodList and binds them to the ListView.
 * Tapping a row opens RashodAdd on that record. The context menu marks a record with need_sync 3,
 * which every list query leaves out, and drops it from the screen. mainSql is set only in
 * onNavigationItemSelected, so rashod() relies on a navigation selection having come first;
 * onActivityResult and onRestart reload with whatever query is current.
 */
package bz.its.client.RashodList;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.ElementList.NavigationListAdapter;
import bz.its.client.R;
import bz.its.client.RashodAdd.RashodAdd;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;

public class RashodList extends Sidebar implements ActionBar.OnNavigationListener {
  private ListAdapter adapter;
  public ArrayList<HashMap<String, String>> rashodList;
  public ListView lv;
  public int filterIndex = -1;
  public int scrollPosition = -1;
  /**
   * Id of the single context menu entry, checked in onContextItemSelected.
   */
  private static final int CM_DELETE=1;
  /**
   * Query run by rashod(). It must select _id, nazvanie, cena, comment and a computed data column.
   */
  public String mainSql;

  public void onCreate(Bundle savedInstanceState) {
    // Sidebar.onCreate hands contentView to the drawer, so it has to be set before the super call.
    contentView = R.layout.rashod_list;
    super.onCreate(savedInstanceState);

    TypedArray mIcons = getResources().obtainTypedArray(R.array.equipment_icons);
    Drawable[] drawables = new Drawable[mIcons.length()];
    // The drawables are copied out first because the TypedArray is recycled on the next line and
    // can no longer be read.
    for(int i = 0; i < drawables.length; i++) drawables[i] = mIcons.getDrawable(i);
    mIcons.recycle();
    // Navigation entries pair each icon with a name from rashod_names. Position 0 means all
    // months, and any other position n is read as month n in onNavigationItemSelected.
    NavigationListAdapter nav = new NavigationListAdapter(getSupportActionBar().getThemedContext(), drawables, getResources().getStringArray(R.array.rashod_names));
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getSupportActionBar().setListNavigationCallbacks(nav, this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reloads with the current mainSql after a started activity returns, then restores the
    // navigation item and list position.
    rashod();
    getSupportActionBar().setSelectedNavigationItem(filterIndex);
    lv.setSelection(scrollPosition);
  }

  public void rashod() {
    rashodList = new ArrayList<HashMap<String, String>>();
    DBHelper db=new DBHelper(getApplicationContext());
    SQLiteDatabase database=db.getReadableDatabase();
    lv = (ListView) findViewById(R.id.list);
    Cursor cursor=database.rawQuery(mainSql, null);
    // moveToFirst returns false on an empty result, so no rows leaves rashodList empty and the
    // list shows nothing.
    if(cursor.moveToFirst() && cursor.getCount() > 0) {
      do {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String nazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
        String cena = cursor.getString(cursor.getColumnIndex("cena"));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        // "data" is not a table column but the dd.mm.yyyy alias that mainSql computes from
        // data_zapisi.
        String data = cursor.getString(cursor.getColumnIndex("data"));
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("_id", id);
        map.put("nazvanie", nazvanie);
        map.put("cena", cena);
        map.put("comment", comment);
        map.put("data", data);

        rashodList.add(map);
      } while (cursor.moveToNext());
    }
    cursor.close();
    database.close();

    // Only _id, nazvanie, cena and data reach the row views; comment is kept in each map but is
    // not displayed.
    adapter = new SimpleAdapter(RashodList.this, rashodList,
        R.layout.rashod_list_item,
        new String[]{"_id", "nazvanie", "cena", "data"},
        new int[]{R.id.id_rashod, R.id.nazvanie_rashod, R.id.cena_rashod, R.id.rashod_data});

    lv.setAdapter(adapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The record id is read back from the row's hidden id view rather than looked up in
        // rashodList by position.
        TextView textView = (TextView) view.findViewById(R.id.id_rashod);
        String _id = textView.getText().toString();
        Intent intent = new Intent(getApplicationContext(), RashodAdd.class);
        // The "update" extra carries the record id, so RashodAdd opens that record instead of a
        // blank one.
        intent.putExtra("update", _id);

        startActivity(intent);
      }
    });

    registerForContextMenu(lv);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.add(0, CM_DELETE, 0, "Удалить расход");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == CM_DELETE) {
      AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // The long-pressed position indexes rashodList directly, which works because the adapter was
      // built from this same list in the same order.
      HashMap<String, String> hashMap = rashodList.get(acmi.position);
      DBHelper db=new DBHelper(getApplicationContext());
      SQLiteDatabase database=db.getReadableDatabase();
      try {
        ContentValues values=new ContentValues();
        // The row is not deleted here. need_sync is set to 3, and both list queries exclude rows
        // with that value.
        values.put("need_sync", 3);
        database.update("rashod", values, "_id="+hashMap.get("_id") , null);
      } catch(Exception e) {
        Toast toast = Toast.makeText(getBaseContext(),
            "При удалении произошла ошибка!"+ "Ошибка: " + e, Toast.LENGTH_LONG);
        toast.show();
        // On failure the toast shows the exception, and the row stays in the list because the
        // removal below is skipped.
        return true;
      } finally {
        database.close();
      }

      // The item leaves the in-memory list only once the update has marked it.
      rashodList.remove(acmi.position);

      // A new adapter is built over the shortened list instead of notifying the old one, so the
      // rows redraw from scratch.
      adapter = new SimpleAdapter(RashodList.this, rashodList,
          R.layout.rashod_list_item,
          new String[] { "_id","nazvanie","cena", "data"},
          new int[] { R.id.id_rashod, R.id.nazvanie_rashod, R.id.cena_rashod, R.id.rashod_data });

      lv.setAdapter(adapter);

      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onNavigationItemSelected(int position, long itemId) {
    String mesac;
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    String pid = sharedPref.getString("pid", "1");

    if(position != 0) {
      // Pads the month to two digits to match strftime('%m'): position 3 becomes "03" and position
      // 11 stays "11".
      if (position < 10) mesac = "0" + position;
      else mesac = "" + position;
      // Only the month is compared, so a given month from every year is shown together, newest
      // first. The user filter uses the stored pid, or "1" when none is stored.
      mainSql = "SELECT  *,strftime('%d.%m.%Y',data_zapisi) as data FROM rashod WHERE need_sync<>3 AND sotrudnik_id='"+pid+"' AND strftime('%m',data_zapisi)='" + mesac + "'" + " ORDER by data_zapisi DESC";
      rashod();
    } else {
      mainSql = "SELECT  *,strftime('%d.%m.%Y',data_zapisi) as data FROM rashod WHERE need_sync<>3 AND sotrudnik_id='"+pid+"' ORDER by data_zapisi DESC ";
      rashod();
    }

    return true;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning to this screen, for example from RashodAdd, re-runs the current query so edits and
    // additions appear.
    rashod();
  }
}
