/*
 * Manages the cartridges (elements with tip_id 10) attached to one task. onCreate lists them from
 * SQLite, a panel lets the user type or scan a barcode to attach another, and tapping a row moves
 * a cartridge between statuses 2 and 3. The task id comes from the intent and the author id from
 * the "itsd" preferences; both are kept in fields that the add and click handlers read. After a
 * write, the handlers call onCreate(null) again, which reloads the layout and the list from the
 * database.
 */
package bz.its.client.TabView;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Scan.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import bz.its.client.Utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KartridzhTabActivity extends ListActivity
{

  /**
   * Author id stored with each new link; onCreate reads it from preferences, with "1" when none is
   * stored.
   */
  private String pid = "";
  /**
   * Task whose cartridges are shown; every query and insert in this activity is bound to it.
   */
  private String zd_id = "";
  Dialog dialog;
  final Context context = this;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zadacha_view_kartridzh);

  SharedPreferences mSettings = this.getSharedPreferences("itsd", MODE_PRIVATE);

  this.pid = mSettings.getString("pid", "1");

  Intent intent = getIntent();

  this.zd_id  = intent.getStringExtra("zd_id");


  DBHelper mHelper = new DBHelper(this);
  SQLiteDatabase mDb = mHelper.getReadableDatabase();

  // Joins this task's links to their cartridges, status names and model names, newest link first;
  // a cartridge missing its status or model row is left out.
  String sql = " SELECT d.element_id, c.nazvanie AS model, a.opisanie, b.nazvanie AS status, a.status_id, a.shtrih" +
		" FROM element a, kartridzh_status b, zadacha_element d, kartridzh_model c" +
		" WHERE a.tip_id=10" +
		" AND d.zadacha_id=?" +
		" AND a._id=d.element_id" +
		" AND b._id=a.status_id" +
		" AND c._id=a.model_id" +
		" ORDER BY d.data_zapisi DESC";

 Log.v(getClass().getName(), "QUERY:"+sql);

  Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(this.zd_id) });

  ArrayList<HashMap<String, String>> dataArr = new ArrayList<HashMap<String, String>>();

        if (cursor.moveToFirst()) {

      do {

        String kid = cursor.getString(cursor.getColumnIndex("element_id"));
	String model = cursor.getString(cursor.getColumnIndex("model"));
	String opisanie = cursor.getString(cursor.getColumnIndex("opisanie"));
	String status = cursor.getString(cursor.getColumnIndex("status"));
	String status_id = cursor.getString(cursor.getColumnIndex("status_id"));
	String shtrih = cursor.getString(cursor.getColumnIndex("shtrih"));

	HashMap<String, String> hshKartridzh = new HashMap<String, String>();

        hshKartridzh.put("id", kid);
        hshKartridzh.put("model", model);
        hshKartridzh.put("opisanie", opisanie);
        hshKartridzh.put("status", status);
        hshKartridzh.put("status_id", status_id);
        hshKartridzh.put("shtrih", shtrih);

	dataArr.add(hshKartridzh);

      } while (cursor.moveToNext());
    }

    cursor.close();

    mDb.close();

 ListAdapter adapter;
 adapter = new SimpleAdapter(
                this, dataArr, R.layout.zadacha_view_kartridzh_list_item,
	        new String[] { "id", "model", "opisanie", "status", "status_id", "shtrih" },
                new int[] { R.id.kid, R.id.model, R.id.opisanie, R.id.status, R.id.status_id, R.id.shtrih_equip }
 );

        ListView lv = getListView();

        lv.setItemsCanFocus(false);
        // Multiple-choice mode with row 0 checked; the handlers below do not read the checked
        // state.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setItemChecked(0, true);

 setListAdapter(adapter);

  }

  /**
   * Only reveals the entry panel; the barcode is checked and stored by onClickAddKartridzh_add.
   */
  public void onClickAddKartridzh (View v) {

    LinearLayout panel = (LinearLayout)findViewById(R.id.kartridzh_panel);
    panel.setVisibility(View.VISIBLE);

  }

  /**
   * Checks the entered barcode against fixed rules in order: a cartridge with that barcode must
   * exist, belong to the task's counterparty, not already be linked to this task, and be in status
   * 2. At the first failed rule it closes the cursor and database and shows a toast. Only when
   * every rule passes is the link row inserted and the screen rebuilt.
   */
  public void onClickAddKartridzh_add (View v) {

    DBHelper mHelper = new DBHelper(this);
    SQLiteDatabase mDb = mHelper.getWritableDatabase();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    String currentDateandTime = sdf.format(new Date());

    TextView shtrih_edt = (TextView)findViewById(R.id.kartridzh_add_shtrih);

    String shtrih = shtrih_edt.getText().toString();

    // barcodes are padded with leading zeros to 8 digits
    while (shtrih.length() < 8) {
      shtrih = "0" + shtrih;
    }

    // The padded value is written back so the field shows what was looked up, e.g. "1234" becomes
    // "00001234".
    shtrih_edt.setText(shtrih);

    String sql = " SELECT _id, kontragent_id FROM element WHERE shtrih=?";

    Cursor cursor = mDb.rawQuery(sql, new String[] { shtrih });

    String kart_id = "";
    String kart_kontragent_id = "";

    // If several elements share the barcode, only the first returned row is used.
    if (cursor.moveToFirst()) {

      kart_id = cursor.getString(cursor.getColumnIndex("_id"));
      kart_kontragent_id = cursor.getString(cursor.getColumnIndex("kontragent_id"));

    } else {
      cursor.close();
      mDb.close();
      Toast.makeText(this, "Картридж по данному штрих-коду не найден!", Toast.LENGTH_LONG).show();
      return;
    }

    cursor.close();

    cursor = mDb.rawQuery(" SELECT kontragent_id FROM zadacha "
                       +  " WHERE _id=?", new String[] { String.valueOf(this.zd_id) });

    // A task without a row yields null here, which the next check rejects.
    String zd_kontragent_id = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("kontragent_id")) : null;

    // A cartridge can only be attached to a task of the same counterparty; a counterparty missing
    // on either side refuses it too.
    if (kart_kontragent_id == null || zd_kontragent_id == null || !kart_kontragent_id.contentEquals(zd_kontragent_id)) {

	cursor.close();

    	mDb.close();

	Toast.makeText(this, "Картридж по данному штрих-коду не принадлежит контрагенту!", Toast.LENGTH_LONG).show();
	return;
    }

    cursor.close();

    cursor = mDb.rawQuery("SELECT element_id FROM zadacha_element "
                        +  " WHERE zadacha_id=?", new String[] { String.valueOf(this.zd_id) });

    // Linear scan of this task's links; a match means the cartridge is already attached.
    if (cursor.moveToFirst()) {
      do {

	String element_id = cursor.getString(cursor.getColumnIndex("element_id"));

	if (kart_id.contentEquals(element_id)) {

	cursor.close();

    	mDb.close();

	Toast.makeText(this, "Картридж по данному штрих-коду уже есть в этой задаче!", Toast.LENGTH_LONG).show();
	return;
	}

      } while (cursor.moveToNext());
    }

    cursor.close();

    cursor = mDb.rawQuery(" SELECT status_id  FROM element "
                       +  " WHERE _id=?", new String[] { String.valueOf(kart_id) });

    // Status 2 is the only accepted state, the one the message calls 'У клиента'.
    if (cursor.moveToFirst()
        && !cursor.getString(cursor.getColumnIndex("status_id")).contentEquals("2")) {

	cursor.close();

    	mDb.close();

	Toast.makeText(this, "Картридж по данному штрих-коду не в состоянии 'У клиента'!", Toast.LENGTH_LONG).show();
	return;

    }

    cursor.close();
 
    String sql_zd_kart = " INSERT INTO zadacha_element (zadacha_id, element_id, avtor_zapisi_id, data_zapisi)"
		  		+" VALUES (?, ?, ?, ?)";

    Log.v(getClass().getName(), " SQL: "+sql_zd_kart);
			// The link records the task, the cartridge, the author from preferences and the
			// current time in yyyy-MM-dd HH:mm form.
			mDb.execSQL(sql_zd_kart, new Object[] { String.valueOf(this.zd_id), String.valueOf(kart_id), String.valueOf(this.pid), currentDateandTime });

    mDb.close();

    // Re-running onCreate reloads the layout, so the entry panel returns to the state the layout
    // defines and the list shows the new link.
    KartridzhTabActivity.this.onCreate(null);
	
  }

  /**
   * Starts the barcode scanner; the result comes back through onActivityResult.
   */
  public void onClickAddKartridzh_scan (View v) {

    IntentIntegrator.initiateScan(KartridzhTabActivity.this);

  }

  public void onClickAddKartridzh_close (View v) {

    LinearLayout panel = (LinearLayout)findViewById(R.id.kartridzh_panel);
    panel.setVisibility(View.GONE);

  }

  /**
   * A scanned code only fills the barcode field and shows the panel; padding and all checks still
   * wait for onClickAddKartridzh_add.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // A cancelled scan leaves the panel untouched.
    if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED)
    {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

      if(scanResult != null)
      {

	String shtrih = scanResult.getContents();

	TextView shtrih_edt = (TextView)findViewById(R.id.kartridzh_add_shtrih);

        shtrih_edt.setText(shtrih);

        LinearLayout panel = (LinearLayout)findViewById(R.id.kartridzh_panel);
        panel.setVisibility(View.VISIBLE);

      }
    }
  }

	/**
	 * Toggles the tapped cartridge between status 2 and status 3, setting need_sync='1' and a
	 * fresh data_zapisi. Any other status leaves the row unchanged and shows a toast with the
	 * status name. For example, a row with status_id "3" is set to "2".
	 */
	protected  void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

	String kid="";

	//turn the selected item's map into JSON, whatever its values hold
	try{
	  JSONObject object = new JSONObject((Map) getListAdapter().getItem(position));
	  kid = object.getString("id");

	  String status_id = object.getString("status_id");

	  DBHelper mHelper = new DBHelper(this);
	  SQLiteDatabase mDb = mHelper.getWritableDatabase();

	  String sql = "";
	  String currentDateandTime = "";
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	currentDateandTime = sdf.format(new Date());

    if (status_id.contentEquals("2")) {
   // У клиента -> на заправку
      sql = "UPDATE element SET status_id='3', need_sync='1', data_zapisi=? WHERE _id=?";
    } else if (status_id.contentEquals("3")) {
   // с заправки -> У клиента
      sql = "UPDATE element SET status_id='2', need_sync='1', data_zapisi=? WHERE _id=?";
    }

    // An empty statement means neither transition applied.
    if (!sql.contentEquals("")) {
      mDb.execSQL(sql, new Object[] { currentDateandTime, kid });
    } else {
    Toast.makeText(this,"Указанный картридж не может быть принят на заправку, так как его статус: " + object.getString("status") ,Toast.LENGTH_SHORT).show();
    }

	  mDb.close();

	  // Rebuilds the screen so the list shows the new status.
	  onCreate(null);

	} catch (JSONException e) {
	  e.printStackTrace();
	}
  }

}
