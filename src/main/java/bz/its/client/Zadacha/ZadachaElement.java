/*
 * Lists the devices linked to one task from the local SQLite database, with a spinner filtering
 * them by type. The spinner listener writes a query into the shared sql field and calls setList,
 * which runs it with the task id from the intent and binds the rows to an ElementAdapter. setList
 * also leaves kontragent_id set from the rows it read, and both the item click, which opens
 * Element for the tapped device, and onClickAddElement pass that value on.
 */
package bz.its.client.Zadacha;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.Map;

public class ZadachaElement extends ListActivity{
    /**
     * Task id from the intent extra zd_id, bound as the only parameter of every query.
     */
    private String zd_id = "";
    /**
     * Overwritten by each row setList reads, so it holds the last row's value, or keeps its
     * previous value when the query returns no rows.
     */
    public String kontragent_id = "";
    /**
     * Query text shared between the spinner listener, which writes it, and setList, which runs it;
     * setList needs a selection to have set it first.
     */
    public String sql = "";
	
	Dialog dialog;
	final Context context = this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.element_list_view);
        
        Intent intent = getIntent();
		//receiving zadacha id
		zd_id = intent.getStringExtra("zd_id");

        IcsSpinner spinner = (IcsSpinner) findViewById(R.id.spinner_tip);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.equipment_names, R.layout.sherlock_spinner_item);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item); // Выпадающий список и Основной список
        spinner.setAdapter(adapter);
 
        ImageView AddElement = (ImageView) findViewById(R.id.AddEquipment);
    	// The add button is hidden on this screen.
    	AddElement.setVisibility(View.GONE);

    	spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> arg0, View arg1, int pos, long id) {               
            	// The spinner position is used directly as the element_tip id, so position 3
            	// filters b.tip_id='3' and the equipment_names order must match the type ids;
            	// position 0 drops the type filter and shows every type.
            	if(pos != 0) {
            		sql = " SELECT b._id, b.nazvanie, d.fio, b.opisanie , b.kontragent_id, a.nazvanie AS kontragent, b.is_online, e.nazvanie AS tip_nazvanie";
            		sql = sql + " FROM kontragent a, element b, sotrudnik d, zadacha_element as c, element_tip AS e"; 
            		sql = sql + " WHERE a._id=b.kontragent_id AND b.tip_id ='" + pos + "' AND c.element_id=b._id AND c.zadacha_id=? AND d._id=b.sotrudnik_id AND e._id=b.tip_id";
            		sql = sql + " ORDER BY  b.nazvanie ASC";

            		setList();
            	}
            	else 
            	{
            		sql = " SELECT b._id, b.nazvanie, d.fio, b.opisanie, b.kontragent_id, a.nazvanie AS kontragent, b.is_online, e.nazvanie AS tip_nazvanie";
            		sql = sql + " FROM kontragent a, element b, sotrudnik d, zadacha_element as c, element_tip AS e"; 
            		sql = sql + "  WHERE a._id=b.kontragent_id AND c.element_id=b._id AND c.zadacha_id=? AND d._id=b.sotrudnik_id AND e._id=b.tip_id";
            		sql = sql + " ORDER BY  b.nazvanie ASC";

            		setList();
            	}
            }
 
            @Override
            public void onNothingSelected(IcsAdapterView<?> arg0) { }
        });

    	
    	ListView lv1 = getListView();
	    lv1.setOnItemClickListener(new OnItemClickListener() {
		      public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
		    	    
		    		// The device id is read from the tapped row's element_id view rather than from
		    		// the list position.
		    		String selected_element_id = ((TextView) itemClicked.findViewById(R.id.element_id)).getText().toString();
		    		
		    		Intent intent = new Intent(getApplicationContext(), Element.class);
		    		// kontragent_id here is the one left by the last row setList read, not
		    		// necessarily the tapped device's.
		    		intent.putExtra("kontragent_id", kontragent_id);
		    		intent.putExtra("element_id", selected_element_id);
		    		
		            startActivity(intent);
		      }
		    });
	}  
	
	@Override
	protected void onResume() {
	    super.onResume();	         
	 }
	
	public void setList() 
	  {		
		  DBHelper dbHelper = new DBHelper(this);
		  SQLiteDatabase db = dbHelper.getReadableDatabase();
		  // zd_id fills the c.zadacha_id placeholder; the join through zadacha_element keeps only
		  // devices linked to this task.
		  Cursor c = db.rawQuery(sql, new String[]{String.valueOf(zd_id)});
		   
		  ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		  Map<String, String> m;
		  
		  if (c.moveToFirst()) {
		        do {
		        		kontragent_id = c.getString(c.getColumnIndex("kontragent_id"));
		        		String id = c.getString(c.getColumnIndex("_id"));
		        		String opisanie = c.getString(c.getColumnIndex("opisanie"));
		        		String fio = c.getString(c.getColumnIndex("fio"));
		        		String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
		        		String kontragent = c.getString(c.getColumnIndex("kontragent"));
		        		String tip_nazvanie = c.getString(c.getColumnIndex("tip_nazvanie"));
		        		String is_online = c.getString(c.getColumnIndex("is_online"));
		        		
		        		// A description stored as the text "null" is shown as a blank.
		        		if (opisanie.equals("null")) opisanie = " ";
		        		
		        		m = new HashMap<String, String>();
		        		m.put("id", id);
		        		m.put("opisanie", opisanie);
		        		m.put("fio", fio);
		        		m.put("hostname", nazvanie);
		        		m.put("tip_nazvanie", tip_nazvanie);
		        		m.put("kontragent", kontragent);
		        		m.put("is_online", is_online);
		        		data.add(m);
                  
		        } while (c.moveToNext());
		  }
		   
		  // Rows are copied into maps first so the cursor and database can be closed before the
		  // adapter is built.
		  c.close();
		  db.close();
		  
		  // from and to are paired by position: the i-th map key fills the i-th view id in
		  // element_list_item.
		  String[] from = { "id", "opisanie", "fio", "hostname", "kontragent", "is_online", "tip_nazvanie" };
		  int[] to = { R.id.element_id, R.id.element_opisanie, R.id.element_sotrudnik, R.id.nazvanie, R.id.kontragent,R.id.is_online, R.id.element_tip };
		  
		  ListAdapter lAdapter = new ElementAdapter(this, data, R.layout.element_list_item, from, to);			    
		  setListAdapter(lAdapter);	  
	}
	
	public void onClickAddElement (View v){	
    	Intent intent = new Intent(getApplicationContext(), ElementAdd.class);
    	// Passes the contractor id left by the last setList call, empty if no rows have been read.
    	intent.putExtra("kontragent_id", kontragent_id);	
    	startActivity(intent);
	}

}
