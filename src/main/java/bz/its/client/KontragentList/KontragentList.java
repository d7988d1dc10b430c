/*
 * Lists rows of the kontragent table, filtered by one of four fixed queries chosen from an
 * action-bar drop-down. onCreate builds the drop-down from the icon and name arrays and registers
 * this activity as its callback. A selection sets mainSql and calls kontragentyLoad, which reads
 * the rows into maps and binds them to the list. Tapping a row saves the current filter and scroll
 * position, then opens Kontragent for a result. When that returns, onActivityResult reloads the
 * list and restores both values.
 */
package bz.its.client.KontragentList;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bz.its.client.Kontragent.Kontragent;
import bz.its.client.R;
import bz.its.client.ElementList.NavigationListAdapter;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.DBHelper;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;

public class KontragentList extends Sidebar implements ActionBar.OnNavigationListener {
	private ListAdapter adapter;
    public ListView lv;
    /**
     * Query shared by the navigation callback and kontragentyLoad. It stays null until a drop-down
     * item has been handled, so kontragentyLoad must not run before that.
     */
    public String mainSql;
    public int filterIndex = -1, scrollPosition = -1; // Индекс элемента в спинере. При -1 не установлен.
    
    // Upper Navigation
      	@Override
    public void onCreate(Bundle savedInstanceState) {
	       // Assigned before super.onCreate, so the value is already set when the superclass's
	       // onCreate runs.
	       contentView = R.layout.kontragent_list;
	       super.onCreate(savedInstanceState); 
           TypedArray ta = getResources().obtainTypedArray(R.array.kontragenty_icons);
           Drawable[] drawables = new Drawable[ta.length()];
           // Each drawable is copied out before ta.recycle(), because the TypedArray must not be
           // read after it is recycled.
           for (int i = 0; i < drawables.length; i++) {
        	    drawables[i] = ta.getDrawable(i);
           }
           ta.recycle();
           NavigationListAdapter list = new NavigationListAdapter(
                   getSupportActionBar().getThemedContext(),
                   drawables,
                   getResources().getStringArray(R.array.kontragenty_names)
                   );
          
	        // The title is hidden so the drop-down takes its place in the action bar.
	        getSupportActionBar().setDisplayShowTitleEnabled(false);
        	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        	// The list itself is loaded from onNavigationItemSelected, not from onCreate.
        	getSupportActionBar().setListNavigationCallbacks(list, this);
    }
    
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   { 
	   // requestCode and resultCode are ignored. The list is re-queried with the current mainSql,
	   // then the filter and scroll position saved in onItemClick are restored.
	   kontragentyLoad();
	   getSupportActionBar().setSelectedNavigationItem(filterIndex);
	   lv.setSelection(scrollPosition);
   } 
   
   public void kontragentyLoad() {
		ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		DBHelper dbHelper = new DBHelper(
				getApplicationContext());
		db = dbHelper.getReadableDatabase();

		HashMap<String, String> kontragentItem;
		lv = getListView();

		// The query has no bound arguments, because every mainSql value is a fixed string.
		Cursor kontragentyCursor = db.rawQuery(mainSql, null);
		if (kontragentyCursor.moveToFirst()) {
			if (kontragentyCursor.getCount() > 0) {
				do {
					String kontragent_id = kontragentyCursor
							.getString(kontragentyCursor
									.getColumnIndex("_id"));
					String nazvanie = kontragentyCursor
							.getString(kontragentyCursor
									.getColumnIndex("nazvanie"));

					// The keys "id" and "kontragent" must match the from-array given to
					// SimpleAdapter below.
					kontragentItem = new HashMap<String, String>();
					kontragentItem.put("id", kontragent_id);
					kontragentItem.put("kontragent", nazvanie);

					// Add kontragent into list
					itemList.add(kontragentItem);
				} while (kontragentyCursor.moveToNext());
			}
		}
		kontragentyCursor.close();
		// Close database connection
		db.close();

		// Display kontragenty in listview
		adapter = new SimpleAdapter(KontragentList.this, itemList,
				R.layout.kontragent_list_item, new String[] { "id",
						"kontragent" }, new int[] { R.id.kontragent_id,
						R.id.kontragent });
		// The adapter puts "id" into the R.id.kontragent_id view, and onItemClick reads the id
		// back from that view.
		setListAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView kontragentIdView = (TextView) view
						.findViewById(R.id.kontragent_id);
				String kontragentId = kontragentIdView.getText().toString();
				// Position and filter are saved before leaving, so onActivityResult can put the
				// user back in the same place.
				scrollPosition = lv.getFirstVisiblePosition();
				filterIndex = getSupportActionBar().getSelectedNavigationIndex();
				Intent i = new Intent(getApplicationContext(), Kontragent.class);
				i.putExtra("kontragent_id", kontragentId);
				// Started for a result, so onActivityResult runs when Kontragent returns.
				startActivityForResult(i, 0);
			}

		});
	}
   

   	@Override
   	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        //будет вызвано при выборе элемента
    	switch (itemPosition) {
    	case 0:
    		mainSql="SELECT _id, nazvanie FROM kontragent WHERE tip_id='3' AND status_id='3' ORDER BY nazvanie";
			kontragentyLoad();
    		 break;
    	case 1:
       		mainSql="SELECT _id, nazvanie FROM kontragent WHERE tip_id='3' AND status_id IN ('4','5') ORDER BY nazvanie";
    		kontragentyLoad();
       		  break; 
    	case 2:
       		mainSql="SELECT _id, nazvanie FROM kontragent WHERE tip_id<>'3' AND status_id='3' ORDER BY nazvanie";
    		kontragentyLoad();
       		  break; 
    	case 3:
    		mainSql="SELECT _id, nazvanie FROM kontragent WHERE tip_id<>'3' AND status_id<>'3' ORDER BY nazvanie";
			kontragentyLoad();
    		break;
    	}
			
			return true;
		}

}
