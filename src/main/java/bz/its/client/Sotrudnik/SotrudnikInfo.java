/*
 * Displays one employee's details from a join of sotrudnik with its kontragent and object rows. It
 * turns those details into actions: opening the kontragent or object screen, placing a call, or
 * composing an email. onCreate fills the kontragent_id, object_id, telefon and email fields that
 * the click handlers read later. If no row is found, the handlers fall back to the launch extra
 * for kontragent_id and to empty strings for the rest.
 */
package bz.its.client.Sotrudnik;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bz.its.client.Kontragent.Kontragent;
import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

public class SotrudnikInfo extends Activity{
	/**
	 * kontragent_id starts as the intent extra and is replaced by the query result; object_id is
	 * set only from the query and stays empty otherwise.
	 */
	public String kontragent_id = "";
	public String object_id = "";
	private String telefon = "";
	private String email = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sotrudnik_view_info);

		final Intent intent = getIntent();		
		final String sotrudnik_id = intent.getStringExtra("sotrudnik_id");

		kontragent_id = intent.getStringExtra("kontragent_id");

		final DBHelper dbh = new DBHelper(this);
		final SQLiteDatabase db = dbh.getReadableDatabase();

		// An inner join: the employee yields a row only when both the kontragent and the object
		// row exist, and otherwise every view keeps its layout text.
		final String sql = "\tSELECT a.nazvanie AS kontragent, a._id as kontragent_id, b.fio, b.dolzhnost, b.telefon, b.email, c.nazvanie AS object, c._id AS object_id " +
				" FROM kontragent as a, sotrudnik as b, object c " +
				" WHERE b.kontragent_id=a._id AND b.object_id=c._id" +
				" AND b._id=?";
		final Cursor sotrudnik = db.rawQuery(sql, new String[]{String.valueOf(sotrudnik_id)});
		if (sotrudnik.moveToFirst()){
			final String kontragent = sotrudnik.getString(sotrudnik.getColumnIndex("kontragent"));
			kontragent_id = sotrudnik.getString(sotrudnik.getColumnIndex("kontragent_id"));
			final String object = sotrudnik.getString(sotrudnik.getColumnIndex("object"));
			object_id = sotrudnik.getString(sotrudnik.getColumnIndex("object_id"));
			final String dolzhnost = sotrudnik.getString(sotrudnik.getColumnIndex("dolzhnost"));
			telefon = sotrudnik.getString(sotrudnik.getColumnIndex("telefon"));
			email = sotrudnik.getString(sotrudnik.getColumnIndex("email"));

			final TextView dolzhnost_tv = (TextView) findViewById(R.id.sotrudnik_dolg);
			final TextView kontragent_tv = (TextView) findViewById(R.id.kontragent);
			final TextView object_tv = (TextView) findViewById(R.id.object);
			final TextView phone_tv = (TextView) findViewById(R.id.sotrudnik_tel);
			final TextView email_tv = (TextView) findViewById(R.id.sotrudnik_email);
				
				// A column holding the literal text "null" is shown as a single space;
				// onClickPhone and onClickEmail treat a single space like an empty value and do
				// nothing.
				if (telefon.equals("null")){telefon=" ";}
				if (email.equals("null")){email=" ";}

			dolzhnost_tv.setText(dolzhnost);
			kontragent_tv.setText(kontragent);
			object_tv.setText(object);
			phone_tv.setText(telefon);
			email_tv.setText(email);
		}
		sotrudnik.close();
		db.close();
	}

	/**
	 * Uses the kontragent_id from the query, or the launch extra when the query found no row.
	 */
	public void onClickKontragent (View view){
		final Intent intent = new Intent(getApplicationContext(), Kontragent.class);
		intent.putExtra("kontragent_id", kontragent_id);
		startActivity(intent);
	}

	/**
	 * ACTION_CALL places the call at once instead of opening the dialer, which on Android requires
	 * the CALL_PHONE permission; the number goes into a tel: URI as stored.
	 */
	public void onClickPhone (View view) {
		if (telefon.equals(" ") || telefon.equals("")) return;
		final String uri = "tel:" + telefon ;
		final Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(uri));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * The message/rfc822 type limits the chooser to apps that handle mail messages; the recipient
	 * array holds this one address, and the subject and body are fixed text.
	 */
	public void onClickEmail (View view) {
		if (email.equals(" ") || email.equals("")) return;
		final Intent i = new Intent(Intent.ACTION_SEND);  
		i.setType("message/rfc822") ;
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		i.putExtra(Intent.EXTRA_SUBJECT, "subject of email");  
		i.putExtra(Intent.EXTRA_TEXT, "body of email");  
		startActivity(Intent.createChooser(i, "Send mail..."));
	}

	/**
	 * With no query row, object_id is still empty and the object screen receives an empty id.
	 */
	public void onClickObject (View view){
		final Intent intent = new Intent(getApplicationContext(), bz.its.client.Object.Object.class);
		intent.putExtra("object_id", object_id);
		startActivity(intent);
	}
}
