/*
 * Lists the objects of one counterparty, taken from the intent, in name order, and opens the
 * object card for a tapped row. onCreate stores the query and its argument in fields and loadList
 * runs them, so those fields must be set before loadList is called.
 */
package bz.its.client.TabView;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjectTabActivity extends ListActivity {

    public String kontragent_id;
    public String mainSql;
    private String[] mainSqlArgs = null;
    public int filterIndex=-1;              // ID searched string
   	public int scrollPosition=-1;           // scroll position



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.object_list);


        Intent intent = getIntent();
      	kontragent_id = intent.getStringExtra("kontragent_id");


        // String.valueOf turns a missing kontragent_id extra into the text "null", which is then
        // bound as the argument.
        mainSql = "SELECT _id, nazvanie FROM object WHERE kontragent_id=? ORDER BY nazvanie";
        mainSqlArgs = new String[] { String.valueOf(kontragent_id) };

        loadList();
    }

	/**
	 * Reads all rows into maps, closes the cursor and database, binds the maps by key to the row
	 * views, and attaches the click listener; each call replaces both adapter and listener.
	 */
	public void loadList() {

	ArrayList<HashMap<String, String>> dataArr = new ArrayList<HashMap<String, String>>();

        Context mainContext = getApplicationContext();

	DBHelper mHelper = new DBHelper(mainContext);
	SQLiteDatabase mDb = mHelper.getReadableDatabase();

	ListView lvObjectList = this.getListView();

	Cursor cursor = mDb.rawQuery(mainSql, mainSqlArgs);



	if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
      	do {

        String object_id = cursor.getString(cursor.getColumnIndex("_id"));
        String nazvanie       = cursor.getString(cursor.getColumnIndex("nazvanie"));

        HashMap<String, String> hshObject= new HashMap<String, String>();
        hshObject.put("id", object_id);
        hshObject.put("nazvanie", nazvanie);

	dataArr.add(hshObject);
      } while (cursor.moveToNext());
    }

    cursor.close();
    mDb.close();

    SimpleAdapter adapter = new SimpleAdapter(
                this, dataArr, R.layout.object_list_item,
	        new String[] { "id", "nazvanie" },
                new int[] { R.id.object_id, R.id.nazvanie }

    );

    lvObjectList.setAdapter(adapter);


    lvObjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The object id is taken from the row's object_id view, which the adapter filled from
            // the "id" key.
            String item = ((TextView) view.findViewById(R.id.object_id)).getText().toString();

	    // The card receives the counterparty id from the field and the object id from the tapped
	    // row.
	    Intent object = new Intent(getApplicationContext(), bz.its.client.Object.Object.class);

	    //Sending data to another Activity
            object.putExtra("kontragent_id", kontragent_id);
	    object.putExtra("object_id", item);
	    startActivity(object);
	}
    });


	}


}
