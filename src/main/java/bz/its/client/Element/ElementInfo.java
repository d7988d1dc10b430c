/*
 * Shows the details of one element: its description and configuration info, plus the names of its
 * kontragent, object and responsible sotrudnik. All of these come from one SQL join over the local
 * database. The ids found with the row are kept in public fields. Three click handlers open the
 * Kontragent, Sotrudnik or Object screen with the matching id. kontragent_id starts with the
 * intent's value and is replaced by the row's value. sotrudnik_id and object_id are filled only
 * from the row.
 */
package bz.its.client.Element;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bz.its.client.Kontragent.Kontragent;
import bz.its.client.R;
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Utils.DBHelper;

public class ElementInfo extends Activity {
	public String kontragent_id = "";
	public String element_id = "";
	public String sotrudnik_id = "";
	public String object_id = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.element_view_info);
        
        Intent intent = getIntent();
        kontragent_id = intent.getStringExtra("kontragent_id");
        element_id = intent.getStringExtra("element_id");
        
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        
        // заполняем данные
        String query = "SELECT a.opisanie, a.nazvanie as nazvanie, b.nazvanie as kontragent, a.kontragent_id, e.nazvanie AS object, a.object_id," +
        		" c.fio AS sotrudnik, c._id as sotrudnik_id, d.info as info ";
        // kontragent and sotrudnik are joined through the WHERE clause, so an element without a
        // matching kontragent or sotrudnik row returns nothing. computer_info and object are LEFT
        // JOINs, so when they are missing, info and object come back null.
        query += " FROM kontragent as b, sotrudnik as c, element as a LEFT JOIN computer_info as d ON a._id=d.element_id ";
        query += " LEFT JOIN object e ON a.object_id=e._id ";
        // Both ids must match. For example, element 5 that belongs to kontragent 2 loads only when
        // the intent carries kontragent_id "2".
        query += " WHERE a.kontragent_id=b._id AND a.sotrudnik_id=c._id AND a.kontragent_id=? AND a._id=? ";
        query += " ORDER BY a.nazvanie";
        
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(kontragent_id), String.valueOf(element_id)});
       
        
        
        // If several computer_info rows join to the element, only the first result row is shown.
        if (cursor.moveToFirst()) {
        	String _nazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
        	kontragent_id = cursor.getString(cursor.getColumnIndex("kontragent_id"));
        	String kontragent = cursor.getString(cursor.getColumnIndex("kontragent"));
        	sotrudnik_id = cursor.getString(cursor.getColumnIndex("sotrudnik_id"));
        	String sotrudnik = cursor.getString(cursor.getColumnIndex("sotrudnik"));
        	object_id = cursor.getString(cursor.getColumnIndex("object_id"));
        	
        	String object = cursor.getString(cursor.getColumnIndex("object"));
        	String opisanie = cursor.getString(cursor.getColumnIndex("opisanie"));
        	String info = cursor.getString(cursor.getColumnIndex("info"));
        	
        	TextView nazvanie = (TextView)findViewById(R.id._id);
        	TextView kontr = (TextView)findViewById(R.id.kontragent);
        	TextView obj = (TextView)findViewById(R.id.object);
        	TextView sot = (TextView)findViewById(R.id.element_sotrudnik);
        	TextView opis = (TextView)findViewById(R.id.opisanie);
        	TextView info1 = (TextView)findViewById(R.id.info);
        	
        	
        	
        	// A null value, the literal text "null", or an empty string is replaced by placeholder
        	// text. The same rule is applied to info below.
        	if ((opisanie==null)||(opisanie.equals("null"))||(opisanie.equals(""))) {
        		opisanie = "Нет дополнительной информации";
        	}
        	opis.setText(opisanie);
        	
        	
        	
        	if ((info==null)||(info.equals("null"))||(info.equals(""))) {
        		info = "Нет информации о конфигурации";
        	}
        	
        	info1.setText(info);
        	
        	
        	
        	kontr.setText(kontragent);
        	obj.setText(object);
        	sot.setText(sotrudnik);
        }
	    
		cursor.close();
        db.close();
	 	
	}
	
	
	/**
	 * If no row was loaded, kontragent_id still holds the intent's value. sotrudnik_id and
	 * object_id stay "", so those screens receive empty ids.
	 */
	public void onClickKontragent(View view) {
		Intent intent = new Intent(getApplicationContext(), Kontragent.class);
		intent.putExtra("kontragent_id", kontragent_id);
        startActivity(intent);
	}
	
	public void onClickSotrudnik(View view) {
		Intent intent = new Intent(getApplicationContext(), Sotrudnik.class);
		intent.putExtra("sotrudnik_id", sotrudnik_id);
        startActivity(intent);
	}
	
	public void onClickObject(View view) {
		Intent intent = new Intent(getApplicationContext(), bz.its.client.Object.Object.class);
		intent.putExtra("object_id", object_id);
        startActivity(intent);
	}
}
