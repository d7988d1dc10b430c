/*
 * Shows and edits the comment stored on one `element` row. onCreate loads the comment for the
 * "element_id" extra into a read-only text view and wires two buttons. The show_editor button
 * copies the shown text into the editor and swaps which scroll view is visible. The save_comment
 * button passes the editor text to save and swaps the views back. save writes the comment with
 * need_sync set to "1" and then starts a GlobalSyncTask, using equipment_id as the row key that
 * onCreate also used for loading.
 */
package bz.its.client.Element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GlobalSyncTask;

public class ElementComment extends Activity {
	/**
	 * Holds the element row id. save uses it in its WHERE clause, so onCreate must set it before
	 * any save.
	 */
	public String equipment_id = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.element_comment);
        
        Intent intent = getIntent();
        equipment_id = intent.getStringExtra("element_id");
        
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        
        // заполняем данные
        String query = "SELECT a.comment ";
        query += " FROM element as a ";
        query += " WHERE  a._id=? ";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(equipment_id)});
       
        
        
        if (cursor.moveToFirst()) {
        	String comment = cursor.getString(cursor.getColumnIndex("comment"));
        	EditText edit_comment = (EditText)findViewById(R.id.edit_comment);
        	TextView read_comment = (TextView)findViewById(R.id.read_comment);
        	
        	// A null column or the literal text "null" leaves the read view with its layout text.
        	if ((comment==null)||(comment.equals("null"))) {}
        	else {
        		read_comment.setText(comment);
        	}
        	
        }
	    
		cursor.close();
        db.close();
        
        
        
        
	 	Button btnSave = (Button) findViewById(R.id.save_comment);
	 	btnSave.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				EditText edit = (EditText)findViewById(R.id.edit_comment);
				String str = edit.getText().toString();
				
				// The comment is saved before the views change. save reports success or failure in
				// its own toast, and the read view shows the new text in either case.
				ElementComment.this.save(str);
				
				TextView read_comment = (TextView)findViewById(R.id.read_comment);
				read_comment.setText(edit.getText().toString());
				
				ScrollView read_view = (ScrollView)findViewById(R.id.read_view);
				read_view.setVisibility(View.VISIBLE);
				
				ScrollView edit_view = (ScrollView)findViewById(R.id.edit_view);
				edit_view.setVisibility(View.GONE);
			}
		});
	 	
	 	
	 	Button showEditor = (Button) findViewById(R.id.show_editor);
	 	showEditor.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				TextView read_comment = (TextView)findViewById(R.id.read_comment);
				EditText edit = (EditText)findViewById(R.id.edit_comment);
				// The editor starts from the text currently shown. Saving without edits therefore
				// writes back the same comment.
				edit.setText(read_comment.getText().toString());
				
				ScrollView read_view = (ScrollView)findViewById(R.id.read_view);
				read_view.setVisibility(View.GONE);
				
				ScrollView edit_view = (ScrollView)findViewById(R.id.edit_view);
				edit_view.setVisibility(View.VISIBLE);
				
				
			}
		});
	}
	
	public void save(String comment) {
		
		ContentValues values = new ContentValues();
        
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();

		values.put("comment", comment);
		
		// need_sync is set to "1" on the row to flag the local change for synchronisation.
		values.put("need_sync", "1");
		
		
        try {
        	// aff counts the rows matched. If no row has this id it is 0, and the success toast is
        	// still shown.
        	int aff = db.update("element", values, "_id=?", new String[] {equipment_id});
			Log.d("LOG", "updated rows count = " + aff);
			Toast t = Toast.makeText(getBaseContext(), "Комментарий сохранен ", Toast.LENGTH_LONG);
			t.show();
			
			//вызываем принудительную синхронизацию
			GlobalSyncTask syncData = new GlobalSyncTask();
			// context and isService are assigned before execute() starts the task.
			syncData.context = this;
			syncData.isService = true;
			syncData.execute();
			
			
			
		} catch (Exception e) {
			Toast t = Toast.makeText(getBaseContext(), "При добавлении произошла ошибка!" +
					"Ошибка: "+e, Toast.LENGTH_LONG);
			t.show();
			
		} finally {
			// The finally block closes the database on both the success and the error path.
			db.close();
		}
	}
	
}
