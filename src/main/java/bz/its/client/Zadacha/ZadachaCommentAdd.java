/*
 * Screen where a worker adds a comment to a task and, when the caller passes is_close "yes", also
 * closes it. onCreate reads the task, employee and role ids from the intent extras and shows the
 * difficulty rating and remote checkbox only for a close. onClickAddComment writes the close and
 * the comment to local SQLite tables flagged need_sync, starts a GlobalSyncTask upload, and
 * finishes with result 2 for a close without a comment or 1 otherwise. onClickCancel finishes the
 * same way without writing anything.
 */
package bz.its.client.Zadacha;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GlobalSyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ZadachaCommentAdd extends Activity{
  String zd_id, pid, comment, is_close, role_id;

  {
	  comment = "";
	  is_close = "no";
	  role_id = "1";
	}
    
	@Override
    protected void onDestroy() {
    	// onCreate locks the orientation, so it is set back to follow the sensor when the screen
    	// goes away.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	super.onDestroy();
    	finish();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.zadacha_comment);
		
		// Locks the screen to the orientation it opened in, so it does not rotate while the
		// comment is typed.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
         else {
         	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		Intent intent = getIntent();
		zd_id = intent.getStringExtra("zd_id");
		pid = intent.getStringExtra("pid");
		is_close = intent.getStringExtra("is_close");
		role_id = intent.getStringExtra("role_id");
		
		EditText edComment = (EditText) findViewById(R.id.comment_equip);
        RatingBar rb = (RatingBar) findViewById(R.id.slozhnost);
        CheckBox is_remote = (CheckBox) findViewById(R.id.do_remote_pvs);
              
		// The rating bar and remote checkbox appear only when closing; role "2" gets the remote
		// box pre-checked, and the hint warns that adding the comment closes the task.
		if(is_close.contentEquals("yes")){
			rb.setVisibility(View.VISIBLE);
			is_remote.setVisibility(View.VISIBLE);
			
			if(role_id.equals("2")){
			    is_remote.setChecked(true);
			}
			edComment.setHint("\nПри добавлении комментария Задача будет закрыта\n\n"+
			"Опишите что Вы сделали по данной задаче, что ещё предстоит сделать или оставьте это поле пустым.\n\n"+
					"Эти данные помогут Вам и Вашим коллегам проследить путь от возникновения до решения этой задачи.\n\n"+
					"Спасибо!");
		}
	}
	
    public void onClickAddComment (View v) {
    	EditText comment_equip = (EditText) findViewById(R.id.comment_equip);
    	comment = comment_equip.getText().toString();
    	
    	String is_remote;
    	
    	DBHelper dbHelper = new DBHelper(getBaseContext());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    String dt = dateFormat.format(Calendar.getInstance().getTime());  
    	
		String slozhnost;
		
		// Result 2 tells the caller the task was closed; a non-empty comment below replaces it
		// with 1.
		if(is_close.contentEquals("yes")){
			this.setResult(2);
			
    		RatingBar rb = (RatingBar) findViewById(R.id.slozhnost);
    		CheckBox is_remote_f = (CheckBox) findViewById(R.id.do_remote_pvs);
    		    		
    		if(is_remote_f.isChecked()){
    			is_remote = "1";
    		}
    		else is_remote = "0";
    		// The rating is rounded to a whole number, e.g. 2.5 becomes 3 and 0.4 becomes 0; zero
    		// means no difficulty was chosen, so the close is refused and the screen stays open.
    		slozhnost = String.valueOf(Math.round(rb.getRating()));
    		
    		if(slozhnost.contentEquals("0")){
    			Toast.makeText(getApplicationContext(), "Необходимо указать финальную сложность!", Toast.LENGTH_LONG).show();
    			db.close();
    			return;
    		}
    		
    		// Status 6 is written with the difficulty, remote flag and timestamp, and need_sync=1
    		// marks the row for the next upload.
    		String sql = " UPDATE zadacha SET status_id='6', slozhnost='"+slozhnost+"', "+
    	    		" is_remote='"+is_remote+"', ";

    	    sql = sql + " need_sync=1, data_zapisi='" + dt + "' ";
    	    sql = sql + " WHERE _id=?";
    	    db.execSQL(sql, new Object[]{zd_id});
    	    
    	    // The employee's active-task row is replaced by one with zadacha_id '-1' in place of
    	    // the closed task, also flagged for sync.
    	    sql = " DELETE FROM zadacha_aktivnaya ";
    	    sql = sql + " WHERE sotrudnik_id=?";
    	    db.execSQL(sql, new Object[]{pid});

    	    sql = " INSERT INTO zadacha_aktivnaya";
			sql = sql + " (sotrudnik_id, zadacha_id, need_sync)";
			sql = sql + "  VALUES (?, '-1', '1')";
			db.execSQL(sql, new Object[]{pid});

			Toast.makeText(getApplicationContext(), "Я закрыл задачу", Toast.LENGTH_SHORT).show();
			
			// Немедленная рассылка AUTO_UPDATE
			Intent intent = new Intent("AUTO_UPDATE");
			// FLAG_CANCEL_CURRENT replaces any pending AUTO_UPDATE broadcast with request code 0,
			// and the alarm set to the current time makes it fire at once.
			PendingIntent pIntent=PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);	
		}
    	
    	// The comment is stored only if non-empty, with task id, text and author bound as
    	// parameters and the same timestamp dt used for the close.
    	if( !comment.contentEquals("") ) {
    		String sql = " INSERT INTO comment";
	    	sql = sql + "(zadacha_id, comment_text, avtor_zapisi_id, data_zapisi, need_sync)";
	    	sql = sql + "  VALUES (?, ?, ?, '" + dt + "', '1')";
            db.execSQL(sql, new Object[]{zd_id, comment, pid});
            
            GlobalSyncTask upload_data = new GlobalSyncTask();
			upload_data.context = this;
			upload_data.isService = true;
			upload_data.execute();
 
            this.setResult(1, new Intent());
            finish();
		}
		
		// finish() does not return, so execution continues here; only empty comments take these
		// branches, and db is closed below on every path past the rating check.
		if( comment.contentEquals("") && is_close.contentEquals("yes")) {
			GlobalSyncTask upload_data = new GlobalSyncTask();
			upload_data.context = this;
			upload_data.isService = true;
			upload_data.execute();
			
			this.setResult(2, new Intent());
	        finish();
		}
		else if( comment.contentEquals("") ){
			this.setResult(1, new Intent());
	        finish();
		}
		
		db.close();

	} 
    
    public void onClickCancel (View v) {
    	// Cancelling a close writes nothing here but still starts the upload and returns 2, so the
    	// caller treats it like a close.
    	if( is_close.contentEquals("yes")){
			GlobalSyncTask upload_data = new GlobalSyncTask();
			upload_data.context = this;
			upload_data.isService = true;
			upload_data.execute();
			
			this.setResult(2, new Intent());
	        finish();
		}
		else{
			this.setResult(1, new Intent());
	        finish();
		}
	}
}
