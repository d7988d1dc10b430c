/*
 * Shows one counterparty, whose id arrives in the "kontragent_id" extra, as a tabbed screen.
 * onCreate reads the counterparty's name and checks whether any contract row references it. It
 * then adds five tabs (info, tasks, elements, objects, employees), each a child activity given the
 * same id, plus a sixth contract tab only when a contract exists. The "curTab" extra picks the
 * opening tab, and restartTabHost relaunches the activity with the current tab and id written back
 * into its intent, so the rebuilt screen reopens where it was.
 */
package bz.its.client.Kontragent;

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
import bz.its.client.TabView.ObjectTabActivity;
import bz.its.client.TabView.SotrudnikTabActivity;
import bz.its.client.TabView.ZadachiTabActivity;
import bz.its.client.Utils.DBHelper;

public class Kontragent extends TabActivity {

	private TabHost tabHost;

	/**
	 * Id of the counterparty being shown. It is copied from the launching intent in onCreate,
	 * passed to every tab intent, and put back into the intent by restartTabHost.
	 */
	private String kontragent_id = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kontragent_view);

		Intent intent = this.getIntent();
		kontragent_id = intent.getStringExtra("kontragent_id");
		// Index of the tab to open, counted in the order tabs are added below; it is 0 (info) when
		// the extra is absent.
		int curTab = intent.getIntExtra("curTab", 0);

		String nazvanie = "";
		DBHelper mdbHelper = new DBHelper(this);
		SQLiteDatabase sqdb = mdbHelper.getReadableDatabase();
		Cursor c = sqdb
				.rawQuery("SELECT b.nazvanie AS kontragent FROM kontragent b WHERE b._id=?",
						new String[] { String.valueOf(kontragent_id) });
		// When no counterparty has this id, the name view keeps whatever text the layout gives it.
		if (c.moveToFirst()) {
			nazvanie = c.getString(c.getColumnIndex("kontragent"));
			TextView knazvanie = (TextView) findViewById(R.id.nazvanie);
			knazvanie.setText(nazvanie);
		}
		c.close();
		sqdb.close();

		// The contract tab is added only if at least one dogovor row names this counterparty; only
		// existence matters, so finding the first row is enough.
		boolean show_dog = false;
		mdbHelper = new DBHelper(this);
		sqdb = mdbHelper.getReadableDatabase();
		c = sqdb.rawQuery("SELECT _id FROM dogovor "
				+ " WHERE kontragent_id=?", new String[] { String.valueOf(kontragent_id) });
		if (c.moveToFirst()) { show_dog = true; }
		c.close();
		sqdb.close();

		// TabActivity requires the layout to hold a TabHost with the framework id
		// android.R.id.tabhost.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		Resources res = getResources();

		// Each tab hosts its own activity; the Russian label serves only as the tab tag, while the
		// indicator shows just an icon.
		Intent info_intent = new Intent().setClass(this, KontragentInfo.class);
		info_intent.putExtra("kontragent_id", kontragent_id);
		info_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec info_spec = tabHost.newTabSpec("Информация")
				.setIndicator("", res.getDrawable(R.drawable.ic_info))
				.setContent(info_intent);
		tabHost.addTab(info_spec);

		Intent zadachi_intent = new Intent().setClass(this, ZadachiTabActivity.class);
		zadachi_intent.putExtra("kontragent_id", kontragent_id);
		zadachi_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec zadachi_spec = tabHost
				.newTabSpec("Задачи")
				.setIndicator("", res.getDrawable(R.drawable.ic_zadachi))
				.setContent(zadachi_intent);
		tabHost.addTab(zadachi_spec); // Задачи

		Intent element_intent = new Intent().setClass(this, ElementTabActivity.class);
		element_intent.putExtra("kontragent_id", kontragent_id);
		element_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec element_spec = tabHost
				.newTabSpec("Элементы")
				.setIndicator("", res.getDrawable(R.drawable.ic_komputer))
				.setContent(element_intent);
		tabHost.addTab(element_spec);

		Intent object_intent = new Intent().setClass(this, ObjectTabActivity.class);
		object_intent.putExtra("kontragent_id", kontragent_id);
		object_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec object_spec = tabHost
				.newTabSpec("Объекты")
				.setIndicator("", res.getDrawable(R.drawable.ic_object))
				.setContent(object_intent);
		tabHost.addTab(object_spec);

		Intent sotrudnik_intent = new Intent().setClass(this,
				SotrudnikTabActivity.class);
		sotrudnik_intent.putExtra("kontragent_id", kontragent_id);
		sotrudnik_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec sotrudnik_spec = tabHost
				.newTabSpec("Сотрудники")
				.setIndicator("", res.getDrawable(R.drawable.ic_sotrudniki))
				.setContent(sotrudnik_intent);
		tabHost.addTab(sotrudnik_spec);

		// Added last, the contract tab is index 5 when present, so a curTab of 5 reaches it only
		// for counterparties with contracts.
		if (show_dog) {
			// Create an Intent to launch an Activity for the tab (to be reused)
			Intent dogovor_intent = new Intent().setClass(this, KontragentDogovor.class);
			dogovor_intent.putExtra("kontragent_id", kontragent_id);
			dogovor_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec dogovor_spec = tabHost
					.newTabSpec("Картриджи")
					.setIndicator("", res.getDrawable(R.drawable.ic_zakazy))
					.setContent(dogovor_intent);
			tabHost.addTab(dogovor_spec);
		}

		// Runs after every addTab call so each indicator view, including the optional contract
		// tab, gets the same background.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
		}

		// Applied after all tabs exist, since the index refers to the full set.
		tabHost.setCurrentTab(curTab);
	}

	/**
	 * Handler for the home button; it only closes this screen.
	 */
	public void onClickHome(View view) {
		finish();
	}

	/**
	 * Rebuilds the whole tab screen by finishing this activity and starting it again with its own
	 * intent, so onCreate reruns both queries against current data.
	 */
	public void restartTabHost() {

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Read before finish so the relaunched activity can reopen the same tab through the curTab
		// extra.
		int curTab = tabHost.getCurrentTab();

		Intent intent = getIntent();
		// Both overridePendingTransition calls pass 0, 0 and the intent gets
		// FLAG_ACTIVITY_NO_ANIMATION, so neither the finish nor the restart shows a transition.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		intent.putExtra("curTab", curTab);
		intent.putExtra("kontragent_id", kontragent_id);
		startActivity(intent);

	}

}
