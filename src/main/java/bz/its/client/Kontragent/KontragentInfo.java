/*
 * Shows a counterparty's address, phone and email from its kontragent row and turns taps into
 * outside actions: a phone call, an email chooser, or a map at the stored coordinates. onCreate
 * stores the phone, email and coordinates in fields that the three click handlers read later. Each
 * handler returns without acting while its value is still empty.
 */
package bz.its.client.Kontragent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;

public class KontragentInfo extends Activity {

	private String telefon = "";
	private String email = "";
	private String lat = "";
	private String lon = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kontragent_view_info);

		Intent intent = this.getIntent();
		String kontragent_id = intent.getStringExtra("kontragent_id");
		DBHelper mdbHelper = new DBHelper(this);
		SQLiteDatabase sqdb = mdbHelper.getReadableDatabase();
		Cursor c = sqdb.rawQuery("\tSELECT * FROM kontragent WHERE kontragent._id=?",
				new String[] { String.valueOf(kontragent_id) });

		if (c.moveToFirst()) {
			String adres = c.getString(c.getColumnIndex("adres"));
			telefon = c.getString(c.getColumnIndex("telefon"));
			email = c.getString(c.getColumnIndex("email"));
			lat = c.getString(c.getColumnIndex("lat"));
			lon = c.getString(c.getColumnIndex("lon"));
		
			TextView kadres = (TextView) findViewById(R.id.adres);
			TextView ktelefon = (TextView) findViewById(R.id.telefon);
			TextView kemail = (TextView) findViewById(R.id.email);
			TextView kopisanie = (TextView) findViewById(R.id.opisanie);
			
			// When a row is found, the description view always gets this fixed
			// no-extra-information text; nothing from the row feeds it.
			String opis = "Нет дополнительной информации";
			kopisanie.setText(opis); 
			
			kadres.setText(adres);
			ktelefon.setText(telefon);
			kemail.setText(email);
		}
		c.close();
		sqdb.close();
	}

	public void onClickPhone(View view) {

		// A single space counts as no number, as do null and empty.
		if (telefon == null || telefon.equals(" ") || telefon.equals("")) return;
		// The stored number is appended as is, so 123 becomes tel:123.
		Uri number = Uri.parse("tel:"+telefon);
		Intent call = new Intent(Intent.ACTION_CALL);
		call.setData(number);
		call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(call);

	}
	
	public void onClickEmail(View view) {
		
		// Same emptiness rule as the phone: null, empty or a single space means no address.
		if (email == null || email.equals(" ") || email.equals("")) return;
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks the chooser for apps that handle email messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
		i.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
		i.putExtra(Intent.EXTRA_TEXT   , "body of email");
		startActivity(Intent.createChooser(i, "Send mail..."));
		
	}

	public void onClikAdress (View view) {
		
		// Both coordinates are needed; the URI below is built as geo:lat,lon straight from the
		// stored strings.
		if (lat == null || lon == null || lat.equals("") ||  lon.equals("")) {
			return;
		}
		Uri location = Uri.parse("geo:"+lat+","+lon);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW);
		 mapIntent.setData( location );
		mapIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( mapIntent );
	 
	}
}
