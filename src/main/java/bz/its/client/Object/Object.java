/*
 * Opens the card of one object: onCreate takes object_id from the intent, reads the object's name
 * from the local database for the header, then builds four tabs through addTab, each started with
 * an intent that carries the same object_id. The order inside onCreate matters: object_id and the
 * tabHost field must both be set before the first addTab call, since addTab reads them, and the
 * indicator backgrounds are set only after every tab exists.
 */
package bz.its.client.Object;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import bz.its.client.R;
import bz.its.client.TabView.ElementTabActivity;
import bz.its.client.TabView.SotrudnikTabActivity;
import bz.its.client.TabView.ZadachiTabActivity;
import bz.its.client.Utils.DBHelper;

/**
 * Tab screen for one object, keyed by the "object_id" extra: the header shows its name, and the
 * info, tasks, elements and employees tabs each receive only object_id, so every list is narrowed
 * to this object. Inside this package the simple name Object means this class.
 */
public class Object extends TabActivity {

	private TabHost tabHost;

	private String object_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kontragent_view);

		// If the extra is absent this is null; String.valueOf then passes the text "null" to the
		// query, which matches no row, so the header keeps its layout text.
		object_id = getIntent().getStringExtra("object_id");

		DBHelper mdbHelper = new DBHelper(this);
		SQLiteDatabase sqdb = mdbHelper.getReadableDatabase();
		Cursor c = sqdb.rawQuery("SELECT nazvanie FROM object WHERE _id=?",
				new String[] { String.valueOf(object_id) });
		if (c.moveToFirst()) {
			TextView onazvanie = (TextView) findViewById(R.id.nazvanie);
			onazvanie.setText(c.getString(c.getColumnIndex("nazvanie")));
		}
		c.close();
		sqdb.close();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		Resources res = getResources();

		// The tag is the only name a tab has, since its indicator gets an empty label and shows
		// just the icon.
		addTab(res, ObjectInfo.class, "Информация", R.drawable.ic_info);
		addTab(res, ZadachiTabActivity.class, "Задачи", R.drawable.ic_zadachi);
		addTab(res, ElementTabActivity.class, "Элементы", R.drawable.ic_komputer);
		addTab(res, SotrudnikTabActivity.class, "Сотрудники", R.drawable.ic_sotrudniki);

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
		}
	}

	private void addTab(Resources res, Class<?> cls, String tag, int icon) {
		Intent intent = new Intent().setClass(this, cls);
		intent.putExtra("object_id", object_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator("", res.getDrawable(icon))
				.setContent(intent));
	}

	public void onClickHome(View view) {
		finish();
	}
}
