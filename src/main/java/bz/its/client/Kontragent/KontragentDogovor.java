/*
 * Shows a counterparty's contract and the options attached to it. onCreate takes the counterparty
 * id from the "kontragent_id" extra and fills the header text views from the first dogovor row for
 * that id, keeping that row's _id in dogovor_id. A second query then loads the dogovor_opcii rows
 * for that contract into a list through a SimpleAdapter. Because the second query uses dogovor_id
 * set by the first, the two blocks must stay in this order.
 */
package bz.its.client.Kontragent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KontragentDogovor extends Activity {

	/**
	 * Set from the first contract row found. If none is found it keeps its initial value, which
	 * the option query below then uses as its key.
	 */
	public String dogovor_id = "";
	public String kontragent_id;
	private ListAdapter adapter;
	public ListView lv;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kontragent_dogovor);

		Intent intent = this.getIntent();
		kontragent_id = intent.getStringExtra("kontragent_id");

		DBHelper mdbHelper = new DBHelper(this);
		SQLiteDatabase sqdb = mdbHelper.getReadableDatabase();

		Cursor c = sqdb.rawQuery("\tSELECT * FROM dogovor WHERE kontragent_id=?",
				new String[] { String.valueOf(kontragent_id) });
		// Only the first matching contract is displayed, even when the counterparty has several.
		if (c.moveToFirst()) {
			dogovor_id    = c.getString(c.getColumnIndex("_id"));
			String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
			String nomer = c.getString(c.getColumnIndex("nomer"));
			String nachalo = c.getString(c.getColumnIndex("nachalo"));
			String okonchanie = c.getString(c.getColumnIndex("okonchanie"));
			String planovye = c.getString(c.getColumnIndex("planovye"));
			String ekstrennye = c.getString(c.getColumnIndex("ekstrennye"));
			String prebyvanie = c.getString(c.getColumnIndex("prebyvanie"));
			String reakciya = c.getString(c.getColumnIndex("reakciya"));
			
			TextView dogovor_name = (TextView) findViewById(R.id.dogovor_name);
			dogovor_name.setText(nazvanie);
			TextView dogovor_number = (TextView) findViewById(R.id.dogovor_number);
			dogovor_number.setText(nomer);
			TextView dogovor_plan = (TextView) findViewById(R.id.dogovor_plan);
			dogovor_plan.setText(planovye);
			TextView dogovor_extr = (TextView) findViewById(R.id.dogovor_extr);
			dogovor_extr.setText(ekstrennye);
			TextView dogovor_preb = (TextView) findViewById(R.id.dogovor_preb);
			dogovor_preb.setText(prebyvanie);
			
			TextView dogovor_begin = (TextView) findViewById(R.id.dogovor_begin);
			dogovor_begin.setText(nachalo);
			TextView dogovor_end = (TextView) findViewById(R.id.dogovor_end);
			dogovor_end.setText(okonchanie);
			TextView dogovor_reak = (TextView) findViewById(R.id.dogovor_reak);
			dogovor_reak.setText(reakciya); 
			
		}
		c.close();
		sqdb.close();
		
		lv = (ListView) findViewById(R.id.list);
		
		// One map per option row, keyed by the same names listed in the adapter's from-array.
		final ArrayList<Map<String, String>> dialist = new ArrayList<Map<String, String>>();
		DBHelper dbHelper = new DBHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor cursor = db.rawQuery(
		      "SELECT * FROM dogovor_opcii where dogovor_id=?",
		    new String[] { String.valueOf(dogovor_id) });
		// With no option rows, moveToFirst returns false and the list stays empty.
		if (cursor.moveToFirst()&&cursor.getCount()>0) {  
			do {
				String cena = cursor.getString(cursor.getColumnIndex("cena"));
			    String nazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
			    String opisanie = cursor.getString(cursor.getColumnIndex("opisanie")); 
			        // get the data into array, or class variable
				Map<String, String> m_li = new HashMap<String, String>();
		  	    m_li.put("nazvanie", nazvanie);
		  	    m_li.put("opisanie", opisanie);
		  	    m_li.put("cena", cena);
		  	    dialist.add(m_li);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		// Binds each option's nazvanie, opisanie and cena keys, position by position, to the
		// opcii_name, opcii_opisanie and opcii_cena views of the item layout; for example, the
		// second key, opisanie, fills the second view, opcii_opisanie.
		adapter = new SimpleAdapter(this,
				dialist, R.layout.kontragent_dogovor_list_item, new String[] {
					"nazvanie", "opisanie", "cena" }, new int[] {
					R.id.opcii_name, R.id.opcii_opisanie, R.id.opcii_cena
				});
		
		lv.setAdapter(adapter);	
		
	}
}
