/*
 * Shows one element's title, read from the local SQLite `element` table, above three icon-only
 * tabs: ElementInfo, ElementComment and ZadachiTabActivity. Each tab is started with the same
 * element, kontragent and object ids taken from the launching intent. restartTabHost relaunches
 * this activity with its own intent and puts the current tab index into "curTab". onCreate reads
 * that index back and selects the same tab again.
 */
package bz.its.client.Element;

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
import bz.its.client.TabView.ZadachiTabActivity;
import bz.its.client.Utils.DBHelper;

public class Element extends TabActivity {
	
	private TabHost tabHost;
	
	/**
	 * Keeps the kontragent id from the launching intent so that restartTabHost can put it back
	 * into the relaunch intent.
	 */
	private String kontragent_id = "";
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.element_view);
        

        Intent intent = getIntent();
        String _kontragent_id = intent.getStringExtra("kontragent_id");
        kontragent_id = _kontragent_id;
        String _object_id = intent.getStringExtra("object_id");
        String _element_id = intent.getStringExtra("element_id");
        // Sets which tab opens first. It defaults to 0, the info tab, and restartTabHost sets it
        // to the tab that was showing before the restart.
        int tabNumber = intent.getIntExtra("curTab", 0);
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        
        // заполняем данные
        String query = "SELECT b.nazvanie AS nazvanie FROM element b " +
        		"WHERE b._id=?";
        // String.valueOf on a null element_id yields the text "null", so the query matches no row
        // and the title is not set.
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(_element_id)});
        
        // Only the first matching row is read. With no match, the title view keeps its layout
        // text.
        if (cursor.moveToFirst()) {
        	String _nazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
        	
        	TextView nazvanie = (TextView)findViewById(R.id.nazvanie);
        	nazvanie.setText(_nazvanie);
        }
        
        cursor.close();
        // The database is closed before the tabs are built, and each tab activity opens its own
        // DBHelper connection.
        db.close();
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        Resources res = getResources();
        
        Intent intent1 = new Intent().setClass(this, ElementInfo.class);
        intent1.putExtra("element_id", _element_id);
		intent1.putExtra("kontragent_id", _kontragent_id);
        intent1.putExtra("object_id", _object_id);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
 
        // The tag string names the tab, while the indicator shows only the icon with an empty
        // label.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Информация").setIndicator("", res.getDrawable(R.drawable.ic_info)).setContent(intent1);
 
        tabHost.addTab(tabSpec);
        
        
        Intent intent2 = new Intent().setClass(this, ElementComment.class);
		intent2.putExtra("element_id", _element_id);
		intent2.putExtra("kontragent_id", _kontragent_id);
        intent2.putExtra("object_id", _object_id);
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
 
        tabSpec = tabHost.newTabSpec("Комментарий").setIndicator("", res.getDrawable(R.drawable.ic_comments))
        .setContent(intent2);
 
        tabHost.addTab(tabSpec);
 
        
    	
        Intent intent4 = new Intent().setClass(this, ZadachiTabActivity.class);
        intent4.putExtra("element_id", _element_id);
		intent4.putExtra("kontragent_id", _kontragent_id);
        intent4.putExtra("object_id", _object_id);
		intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        tabSpec = tabHost.newTabSpec("Задачи").setIndicator("", res.getDrawable(R.drawable.ic_zadachi))
        .setContent(intent4);
 
        tabHost.addTab(tabSpec);
 
        // Loops over every tab view added above, three here, and gives each the same background
        // drawable.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
        	tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
        	}
        // This runs after all tabs exist, so an index of 0 to 2 from "curTab" selects an existing
        // tab.
        tabHost.setCurrentTab(tabNumber);
    }
	
public void onClickHome(View view)
	
		{
		finish();
		}
		
		
/**
 * Saves the selected tab index, finishes this instance, then starts the same intent again. The new
 * instance's onCreate reopens that tab.
 */
public  void restartTabHost() {
		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		int currentTab = tabHost.getCurrentTab();
		
		Intent tosend = getIntent();
		
		// overridePendingTransition(0, 0) is called both before and after finish, together with
		// FLAG_ACTIVITY_NO_ANIMATION. This removes the transition, so the restart looks like an
		// in-place refresh.
		overridePendingTransition(0, 0);
		tosend.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		finish();

		overridePendingTransition(0, 0);
		// перезапускаем активность на текущей вкладке
		
		tosend.putExtra("curTab", currentTab);
	    // For example, if the comments tab is showing, curTab is 1 and the new onCreate calls
	    // setCurrentTab(1).
	    tosend.putExtra("kontragent_id", kontragent_id);
		startActivity(tosend);
	}



	
	
}
