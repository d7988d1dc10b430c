/*
 * Shows one employee's screen as a tab host. It reads the employee's fio from the local SQLite
 * sotrudnik table by the sotrudnik_id extra and puts it in the header. It then adds info, tasks
 * and elements tabs, and each child activity gets the same kontragent_id, object_id and
 * sotrudnik_id extras. The first tab shown comes from the curTab extra. restartTabHost recreates
 * the activity in place by finishing it and relaunching its own intent with the current tab index,
 * so the new instance's onCreate reopens the same tab.
 */
package bz.its.client.Sotrudnik;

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
import bz.its.client.TabView.ZadachiTabActivity;
import bz.its.client.Utils.DBHelper;

public class Sotrudnik extends TabActivity{
	private TabHost tabHost;
	/**
	 * Both ids are read from the launching intent in onCreate and passed unchanged to every tab
	 * and to restartTabHost; getStringExtra returns null when an extra is absent, replacing the
	 * initial empty string.
	 */
	private String kontragent_id = "";
	private String object_id = "";
	public String sotrudnik_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sotrudnik_view);

		final Intent intent = getIntent();
		kontragent_id = intent.getStringExtra("kontragent_id");
		object_id = intent.getStringExtra("object_id");
		sotrudnik_id = intent.getStringExtra("sotrudnik_id");

		int current = 0;		
		// Only restartTabHost puts curTab, so a normal launch opens index 0, the info tab.
		current = intent.getIntExtra("curTab", 0);

		final DBHelper dbh = new DBHelper(this);
		final SQLiteDatabase db = dbh.getReadableDatabase();

		final String sql = "SELECT fio AS fio FROM sotrudnik WHERE _id=?";
		// A null sotrudnik_id becomes the text "null" through String.valueOf and matches no row;
		// with no row the header keeps its layout text.
		final Cursor sotrudnik = db.rawQuery(sql, new String[]{String.valueOf(sotrudnik_id)});
		if (sotrudnik.moveToFirst()){
			final TextView sotrudnik_fio_tv = (TextView) findViewById(R.id.ispolnitel);
			sotrudnik_fio_tv.setText(sotrudnik.getString(sotrudnik.getColumnIndex("fio")));
		}
		// The fio has already been copied into the TextView, so the cursor and database can be
		// closed before the tabs are built.
		sotrudnik.close();
		db.close();		

		tabHost = getTabHost();
		tabHost.setup();		

		Resources res = getResources(); 


		//InfoTabSpec
		final Intent infointent = new Intent().setClass(this, SotrudnikInfo.class);
		infointent.putExtra("kontragent_id", kontragent_id);
		infointent.putExtra("object_id", object_id);
		infointent.putExtra("sotrudnik_id", sotrudnik_id);
		infointent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The tag strings are never displayed: the indicator gets an empty label and only the
		// icon, so tabs are told apart by drawable.
		TabHost.TabSpec infoTabSpec = tabHost 
				.newTabSpec("Информация")
				.setIndicator("", res.getDrawable(R.drawable.ic_info))
				.setContent(infointent);

		tabHost.addTab(infoTabSpec);


		//TasksTabSpec
		final Intent tasksintent = new Intent().setClass(this, ZadachiTabActivity.class);
		tasksintent.putExtra("kontragent_id", kontragent_id);
		tasksintent.putExtra("object_id", object_id);
		tasksintent.putExtra("sotrudnik_id", sotrudnik_id);
		tasksintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec tasksTabSpec = tabHost 
				.newTabSpec("Задачи")
				.setIndicator("", res.getDrawable(R.drawable.ic_zadachi))
				.setContent(tasksintent);

		tabHost.addTab(tasksTabSpec);


		//ElementTabSpec
		final Intent elementintent = new Intent().setClass(this, ElementTabActivity.class);
		elementintent.putExtra("kontragent_id", kontragent_id);
		elementintent.putExtra("object_id", object_id);
		elementintent.putExtra("sotrudnik_id", sotrudnik_id);
		elementintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec elementTabSpec = tabHost 
				.newTabSpec("Элементы")
				.setIndicator("", res.getDrawable(R.drawable.ic_komputer))
				.setContent(elementintent);

		tabHost.addTab(elementTabSpec);


		//apply custom tabs
		final int childCount = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < childCount; i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
		}

		// Indexes follow addTab order: 0 info, 1 tasks, 2 elements.
		tabHost.setCurrentTab(current);

	}

	public void onClickHome (View view){
		finish();
	}

	/**
	 * Reuses the original intent, so its extras survive, and overwrites curTab with the tab now
	 * showing. overridePendingTransition(0, 0) around finish plus FLAG_ACTIVITY_NO_ANIMATION keeps
	 * both the close and the relaunch from animating.
	 */
	public void restartTabHost (){
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		final int currentTab = tabHost.getCurrentTab();
		final Intent intent = this.getIntent();
		this.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		this.overridePendingTransition(0, 0);
		intent.putExtra("curTab", currentTab);
		intent.putExtra("kontragent_id", kontragent_id);
		intent.putExtra("object_id", object_id);
		intent.putExtra("sotrudnik_id", sotrudnik_id);
		startActivity(intent);
	}
}
