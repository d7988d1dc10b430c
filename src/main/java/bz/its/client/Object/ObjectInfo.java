/*
 * Shows one object record, chosen by the "object_id" intent extra, and turns its contact data into
 * actions. onCreate reads the row once and fills the address, phone, email and description views.
 * It also keeps the phone, email and coordinates in fields. The three click handlers read only
 * those fields, so they act only after onCreate has loaded a row. When no row matches, the fields
 * stay empty and every handler does nothing.
 */
package bz.its.client.Object;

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

public class ObjectInfo extends Activity {
    private String telefon = "";
    private String email = "";
    private String lat="";
    private String lon="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kontragent_view_info);

        Intent intent = getIntent();
        String object_id = intent.getStringExtra("object_id");

        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("\tSELECT * FROM object WHERE _id=?", new String[]{String.valueOf(object_id)});
        if (c.moveToFirst()) {

            String  adres=c.getString(c.getColumnIndex("adres"));
            telefon=c.getString(c.getColumnIndex("telefon"));
            email=c.getString(c.getColumnIndex("email"));
            lat = c.getString(c.getColumnIndex("lat"));
            lon = c.getString(c.getColumnIndex("lon"));

            TextView a_adres=(TextView)findViewById(R.id.adres);
            TextView a_telefon=(TextView)findViewById(R.id.telefon);
            TextView a_email=(TextView)findViewById(R.id.email);
            TextView a_opisanie=(TextView)findViewById(R.id.opisanie);


            // opisanie is set to the same literal it is compared with, so the description view
            // always shows the no-additional-information text.
            String  opisanie="null";
            if (opisanie=="null") { opisanie="Нет дополнительной информации"; }

            a_opisanie.setText(opisanie);
            a_adres.setText(adres);
            a_telefon.setText(telefon);
            a_email.setText(email);
        }
        // Nothing later reads the cursor or database, because the handlers use only the copied
        // fields.
        c.close();
        db.close();
    }

    public void onClickPhone(View v) {
        // An empty value and a single space both count as no number. ACTION_CALL places the call
        // directly rather than opening the dialer.
        if (!telefon.equals(" ") && !telefon.equals("")) {
            Uri number = Uri.parse("tel:" + telefon);
            Intent dial = new Intent(Intent.ACTION_CALL);
            dial.setData(number);
            dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dial);
        }
    }

    public void onClickEmail(View v) {
        if (!email.equals(" ") && !email.equals("")) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // message/rfc822 limits the chooser to mail apps, and the subject and body are fixed
            // text.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            i.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
            i.putExtra(Intent.EXTRA_TEXT, "body of email");
            startActivity(Intent.createChooser(i, "Send mail..."));
        }
    }
    public void onClikAdress(View v) {
        if (!lat.equals("") && !lon.equals("")) {
            // For lat 55.75 and lon 37.61 the uri is geo:55.75,37.61, which any app handling geo
            // can open.
            String uri = "geo:"+lat+","+lon;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


}
