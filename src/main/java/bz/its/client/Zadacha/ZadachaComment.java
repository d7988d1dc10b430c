/*
 * Lists one task's comments, newest first, from the local comment table joined with sotrudnik for
 * each author's name, shown through a SimpleAdapter. An author's name appears only on the first of
 * consecutive comments by that author. The add button opens ZadachaCommentAdd for a result, and
 * any return rebuilds the list by running onCreate again.
 */
package bz.its.client.Zadacha;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ZadachaComment extends ListActivity {
	private String zd_id = "";
	private String pid = "1";
	/**
	 * Request code for startActivityForResult; onActivityResult ignores it and refreshes on any
	 * return.
	 */
	private int commentResult = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zadacha_view_comment);

        SharedPreferences settings = getSharedPreferences("itsd", MODE_PRIVATE);
        pid = settings.getString("pid", "1");

		Intent intent = getIntent();
		zd_id = intent.getStringExtra("zd_id");

		DBHelper dbh= new DBHelper(this);
		SQLiteDatabase db= dbh.getReadableDatabase();

		// The qualified a.data_zapisi sorts by the stored column rather than the formatted
		// dd.mm.yyyy alias, so the order stays chronological across days and years.
		String qry= " SELECT a.comment_text, " +
                    "        strftime('%d.%m.%Y %H:%M',a.data_zapisi) AS data_zapisi, " +
                    "        b.fio AS avtor_zapisi " +
                    "        FROM comment a, sotrudnik b " +
                    "        WHERE a.avtor_zapisi_id=b._id " +
                    "        AND a.zadacha_id=? ORDER BY a.data_zapisi DESC";
		Cursor cursor= db.rawQuery(qry, new String[]{String.valueOf(zd_id)});

		ArrayList<HashMap<String, String>> mylist= new ArrayList<HashMap<String, String>>();
		String old_avtor="";
		String new_avtor="";
		if(cursor.moveToFirst()){
			do {
				String comment= cursor.getString(cursor.getColumnIndex("comment_text"));
				String avtor_zapisi= cursor.getString(cursor.getColumnIndex("avtor_zapisi"));
				String data_zapisi= cursor.getString(cursor.getColumnIndex("data_zapisi"));

				// автор показывается только у первого из подряд идущих комментариев
				new_avtor="";
				// Example: authors A, A, B, A yield names "A", "", "B", "A", since only a change
				// of author shows the name again.
				if(old_avtor.contentEquals("") || !avtor_zapisi.contentEquals(old_avtor)){
					new_avtor= avtor_zapisi;
					old_avtor= avtor_zapisi;
				}

				HashMap<String, String> map= new HashMap<String, String>();
				map.put("comment", comment);
				map.put("avtor_zapisi", new_avtor);
				map.put("data_zapisi", data_zapisi);

				mylist.add(map);
			}while(cursor.moveToNext());
		}

		cursor.close();
		db.close();


		// The three map keys fill the comment, author and date views of each list item in the same
		// order.
		SimpleAdapter adapter= new SimpleAdapter(this, mylist, R.layout.zadacha_view_comment_list_item, new String[]{"comment", "avtor_zapisi", "data_zapisi"}, new int[]{R.id.comment_equip, R.id.cmnt_avtor_zapisi, R.id.cmnt_data_zapisi});
		setListAdapter(adapter);

	}

	public void onClickAddComment(View v){
		Intent intent= new Intent(this, ZadachaCommentAdd.class);
		intent.putExtra("zd_id", zd_id);
		intent.putExtra("pid", pid);
        intent.putExtra("is_close", "no");
		commentResult=1;
		startActivityForResult(intent, commentResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(getClass().getName(),"RESULT CODE:"+resultCode);
		// Calling onCreate with null repeats setContentView and the query, so the list shows any
		// comment just added, whatever the result code.
		onCreate(null);
	}
}
