/*
 * Shows a list of equipment elements from the local SQLite database, narrowed by the counterparty,
 * employee or object id that the launching intent carries and by the type chosen in a spinner.
 * Each spinner selection rebuilds the query text and arguments in the shared sql and sqlArgs
 * fields, then calls setList. setList runs them, turns every row into a map and binds it through
 * ElementAdapter. Tapping a row opens the element card, and the add handler opens the element
 * form; both forward the ids the activity was started with.
 */
package bz.its.client.TabView;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bz.its.client.Element.Element;
import bz.its.client.ElementAdd.ElementAdd;
import bz.its.client.ElementList.ElementAdapter;
import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementTabActivity extends ListActivity {

  /**
   * These start empty, but onCreate overwrites them from the intent, where a missing extra yields
   * null; later code treats null as no filter on that id.
   */
  private String kontragent_id = "";
  private String sotrudnik_id = "";
  private String object_id = "";
  /**
   * Query text and arguments, written by the spinner listener and read by setList; setList needs
   * them filled before it runs.
   */
  public String sql = "";
  private String[] sqlArgs = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.element_list_view);

	// Get the intent that started this activity
	Intent intent = getIntent();
	this.kontragent_id = intent.getStringExtra("kontragent_id");
	this.sotrudnik_id = intent.getStringExtra("sotrudnik_id");
	this.object_id = intent.getStringExtra("object_id");

  	IcsSpinner spinner = (IcsSpinner) findViewById(R.id.spinner_tip);
 	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.equipment_names, R.layout.sherlock_spinner_item);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
	spinner.setAdapter(adapter);

        // setList is called only from this listener, so the list is loaded each time the spinner
        // reports a selection.
        spinner.setOnItemSelectedListener(new com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener() {

          public void onItemSelected(com.actionbarsherlock.internal.widget.IcsAdapterView<?> parent, View view, int pos,
                                     long id) {

	    // Default filter column and value, used when none of the three ids was passed.
	    String where_col = "_id";
	    String where_str = "%";

	    // The checks run in order and each later non-null id overrides the earlier ones, so
	    // object_id beats kontragent_id, which beats sotrudnik_id; for example kontragent_id "5"
	    // together with object_id "7" gives b.object_id=7.
	    if (sotrudnik_id != null) {
	      where_col = "sotrudnik_id";
	      where_str = sotrudnik_id;
	    }
	    if (kontragent_id != null) {
	      where_col = "kontragent_id";
	      where_str = kontragent_id;
	    }
	    if (object_id != null) {
	      where_col = "object_id";
	      where_str = object_id;
	    }

            // the first spinner entry shows all types
            String vibor = String.valueOf(pos);
            // Any other position is used as the type id itself, e.g. pos 3 gives tip_id LIKE '3',
            // so the order of R.array.equipment_names has to line up with the element_tip ids.
            if (pos == 0) {
              vibor = "%";
            }

	    // Only the filter column name is concatenated, and it comes from the fixed choices above;
	    // the type and id values go in as bound arguments. The comma joins drop any element whose
	    // counterparty, object, employee or type row is missing.
	    sql = " SELECT b._id, b.nazvanie, d.fio, b.opisanie , b.kontragent_id, a.nazvanie AS kontragent, b.object_id, " +
		  "c.nazvanie AS object, b.is_online, e.nazvanie AS tip_nazvanie " +
		" FROM kontragent a, element b, object c, sotrudnik d, element_tip AS e " +
		" WHERE a._id=b.kontragent_id AND b.object_id=c._id " + 
		" AND b.tip_id LIKE ? " + 
		" AND b."+where_col+"=? " +
		" AND d._id=b.sotrudnik_id " +
		" AND e._id=b.tip_id " +
		" ORDER BY  b.tip_id, b.nazvanie, b.object_id";
	    sqlArgs = new String[] { vibor, where_str };

	    // Rebuilds the whole list for the new selection.
	    setList();
          }

          public void onNothingSelected(com.actionbarsherlock.internal.widget.IcsAdapterView<?> parent) {

          }
        });

	// на клик по элементу вызываем карточку оборудования
        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            // The element id is read back from the row's element_id view, which ElementAdapter
            // filled from the "id" key.
            String item = ((TextView)view.findViewById(R.id.element_id)).getText().toString();

            // Only the counterparty and object ids are forwarded; sotrudnik_id is not passed to
            // the card.
            Intent element = new Intent(getApplicationContext(), Element.class);
            //Sending data to another Activity
            element.putExtra("kontragent_id", kontragent_id);
            element.putExtra("object_id", object_id);
	    element.putExtra("element_id", item);
            startActivity(element);
          }
        });

    }

  @Override
  protected void onResume() {
    super.onResume();
 }

  /**
   * Opens the database for one pass, copies every row into a string map, and closes both cursor
   * and database before the adapter is built, so the adapter holds no live cursor.
   */
  public void setList () {

    DBHelper mHelper = new DBHelper(this);
    SQLiteDatabase mDb = mHelper.getReadableDatabase();

    Cursor cursor = mDb.rawQuery(sql, sqlArgs);

    ArrayList<HashMap<String, String>> dataArr = new ArrayList<HashMap<String, String>>();

        if (cursor.moveToFirst()) {

      do {

        String element_id = cursor.getString(cursor.getColumnIndex("_id"));
	String opisanie = cursor.getString(cursor.getColumnIndex("opisanie"));
	String fio = cursor.getString(cursor.getColumnIndex("fio"));
	String hostname = cursor.getString(cursor.getColumnIndex("nazvanie"));
	String kontragent = cursor.getString(cursor.getColumnIndex("kontragent"));
	String object = cursor.getString(cursor.getColumnIndex("object"));
  
        // When the object has the same name as its counterparty, only the object name is shown and
        // the counterparty column is blanked, so the name is not printed twice.
        if (object != null) {
	  if (kontragent.contentEquals(object)) {
	    object = kontragent;
	    kontragent = "";
	  }
        }

	// A column matching the id the screen is already filtered by would repeat the same value on
	// every row, so it is blanked.
	if (this.kontragent_id != null) {
          kontragent = "";
        }
        if (this.object_id != null) {
          object = "";
        }
        if (this.sotrudnik_id != null) {
          fio = "";
        }
        // '---' is a placeholder employee name and is shown as empty.
        if (fio.contentEquals("---")) {
          fio = "";
        }
	String element_tip = cursor.getString(cursor.getColumnIndex("tip_nazvanie"));
	String is_online = cursor.getString(cursor.getColumnIndex("is_online"));

	// An opisanie holding the literal text "null" is shown as a single space.
	if (opisanie.equals("null")) {
	  opisanie = " ";
        }

	HashMap<String, String> hshPrj = new HashMap<String, String>();
        hshPrj.put("id", element_id);
        hshPrj.put("opisanie", opisanie);
        hshPrj.put("fio", fio);
        hshPrj.put("hostname", hostname);
        hshPrj.put("tip_nazvanie", element_tip);
	hshPrj.put("kontragent", kontragent);
	hshPrj.put("object", object);
	hshPrj.put("is_online", is_online);

	dataArr.add(hshPrj);

      } while (cursor.moveToNext());
    }

    cursor.close();

    mDb.close();

 ListAdapter adapter;
 // The key array and the view id array pair by position, so "id" fills R.id.element_id, "opisanie"
 // fills R.id.element_opisanie, and so on; both must keep the same order.
 adapter = new ElementAdapter(

                this, dataArr, R.layout.element_list_item,
	        new String[] { "id", "opisanie", "fio", "hostname", "kontragent", "object", "is_online", "tip_nazvanie" }, 
		new int[] { R.id.element_id, R.id.element_opisanie, R.id.element_sotrudnik, R.id.nazvanie, R.id.kontragent, R.id.object, R.id.is_online, R.id.element_tip }
 );

 setListAdapter(adapter);

  } // end public setList

	/**
	 * Starts the element form with all three ids as received, including null for any the launching
	 * intent left out.
	 */
	public void onClickAddElement(View v) {

          Intent element_add = new Intent(getApplicationContext(), ElementAdd.class);
          //Sending data to another Activity
          element_add.putExtra("kontragent_id", this.kontragent_id);
          element_add.putExtra("sotrudnik_id", this.sotrudnik_id);
          element_add.putExtra("object_id", this.object_id);
          startActivity(element_add);

	}
  
  


}
