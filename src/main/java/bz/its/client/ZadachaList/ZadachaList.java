/*
 * Shows the signed-in user's tasks from the local SQLite database as a list, filtered through a
 * dropdown in the action bar. onCreate schedules an immediate "AUTO_UPDATE" broadcast and sends
 * users who are not logged in to Login. Otherwise it starts ServiceItsClient if no instance is
 * running and, when Google Play services are available, loads or registers a GCM ID and installs
 * the filter dropdown. Choosing a filter in onNavigationItemSelected builds mainSql and calls
 * zadachiLoad, which runs the query and binds the rows through ZadachaListAdapter. Tapping a row
 * saves filterIndex and scrollPosition and opens Zadacha; onActivityResult reloads the list and
 * restores both.
 */
package bz.its.client.ZadachaList;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.Login.Login;
import bz.its.client.R;
import bz.its.client.Service.ServiceItsClient;
import bz.its.client.ElementList.NavigationListAdapter;
import bz.its.client.Sidebar.Sidebar;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.SendIdTask;
import bz.its.client.Zadacha.Zadacha;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ZadachaList extends Sidebar implements ActionBar.OnNavigationListener {

        public ListView lv;
        /**
         * Request code passed to startActivityForResult; onActivityResult does not check it, so
         * any value gives the same reload.
         */
        int zadachaViewResult = 0;
        /**
         * Query last built by onNavigationItemSelected and run by zadachiLoad; null until a filter
         * has been chosen.
         */
        public String mainSql;
        /**
         * Filter position captured when a row is tapped and reapplied in onActivityResult; -1
         * until the first tap.
         */
        public int filterIndex = -1;
        /**
         * First visible row captured on tap and passed to setSelection on return, so the list
         * reopens where the user left it.
         */
        public int scrollPosition = -1;
        String pid;
        String regid;
        GoogleCloudMessaging gcm;
        Context context;

        /**
         * Request code handed to the Play services error dialog in checkPlayServices.
         */
        private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        
        AtomicInteger msgId = new AtomicInteger();
        
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	contentView = R.layout.zadacha_list;
            super.onCreate(savedInstanceState);
            
            // Fires AUTO_UPDATE once, at the current wall-clock time, with no repeat;
            // FLAG_CANCEL_CURRENT replaces any pending intent with request code 0, so repeated
            // onCreate calls leave a single pending broadcast.
            Intent i = new Intent("AUTO_UPDATE");
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
    		
    		SharedPreferences sp = this.getSharedPreferences("itsd", MODE_PRIVATE);
    		Boolean logged = false;
    		logged = sp.getBoolean("logged", false);
    		
    		// The "logged" flag defaults to false, so a fresh install goes to Login, and finish()
    		// skips the service start, push registration and filter setup.
    		if(logged == false) {
    			startActivity(new Intent(getApplicationContext(), Login.class));
    			finish();
    		} else {
    		
    			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    			Boolean serviceFlag = false;
    			// Compares class names of all running services, so ServiceItsClient is started
    			// only when no running instance is found.
    			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    				if (ServiceItsClient.class.getName().equals(service.service.getClassName())) {
    					serviceFlag = true;
    				}
    			}
    			if (!serviceFlag) {
    				startService(new Intent(getApplicationContext(), ServiceItsClient.class));
    				Log.v("bz.its.client", "Service start");
    			}
    			
    			SharedPreferences sPref = getApplicationContext().getSharedPreferences("itsd", MODE_PRIVATE);
            	// pid identifies the current user for SendIdTask; it defaults to "1" when it was
            	// never stored.
            	pid = sPref.getString("pid", "1");
            	
            	// Регистрация для Push
            	if (checkPlayServices()) {
                    // Initialize GCM
            		this.gcm = GoogleCloudMessaging.getInstance(this);
                    context = this.getApplicationContext();
                     
                    // Retrieve the registration ID
                    regid = getRegistrationId(context);
                     
                    // getRegistrationId returns "" both when nothing is stored and when the app
                    // version changed, so registration runs again after an upgrade.
                    if (regid.isEmpty()) {
                        // Background process for registration
                        registerInBackground();
                    }

                    // Секция фильтров для выбора поля
                    TypedArray typedarray = getResources().obtainTypedArray(R.array.zadachi_icons);
                    // The drawables are copied out first because the TypedArray must not be read
                    // after recycle().
                    Drawable[] drawables = new Drawable[typedarray.length()];
                    for (int i1 = 0; i1 < drawables.length; i1++) {
                        drawables[i1] = typedarray.getDrawable(i1);
                    }
                    typedarray.recycle();
                    String[] filterNames = this.getResources().getStringArray(R.array.zadachi_names);
                    // Icons and names are passed as parallel arrays indexed by filter position,
                    // the same position onNavigationItemSelected switches on.
                    NavigationListAdapter mNavigationAdapter = new NavigationListAdapter(getSupportActionBar().getThemedContext(), drawables, filterNames);   
                    									
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    // onNavigationItemSelected is the only place in this class that sets mainSql,
                    // so the list stays empty until the action bar reports a selection.
                    getSupportActionBar().setListNavigationCallbacks(mNavigationAdapter, this);
                } else {
                    // Without Play services the dropdown is never installed, so no filter is
                    // selected and no tasks are loaded.
                    Log.i("-= GCM =-", "No valid Google Play Services APK found.");
                    Toast.makeText(this, "Необходима настроенная учётная запись Google!", Toast.LENGTH_LONG).show();
                }
        	}
        }
        
        /**
         * Регистрация для отправки ИД на сервер
         */
        private void registerInBackground() {
            // register() does network I/O, so it runs off the main thread; the same background
            // thread then sends and saves the ID in that order.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    try {
                        // On IOException regid keeps its earlier empty value, so
                        // sendRegistrationIdToBackend sends nothing, while storeRegistrationId
                        // still saves that value.
                        regid = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    String msg = "Device registered, registration ID=" + regid;
                    // Send ID to server
                    sendRegistrationIdToBackend();

                    // Save regID
                    storeRegistrationId(context, regid);
                    return msg;
                }
            }.execute();
        }
        
        /**
         * Сохранение ИД регистрации
         */
        private void storeRegistrationId(Context context, String regId) {
            // Saves the ID together with the current versionCode so getRegistrationId can reject
            // it after an update; apply() writes asynchronously.
            final SharedPreferences prefs = getGCMPreferences(context);
            int appVersion = getAppVersion(context);
            Log.i("-= GCM =-", "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("reg_id", regId);
            editor.putInt("app_version", appVersion);
            editor.apply();
        }
        
        /**
         * Отправка Устройства на сервер
         */
        private void sendRegistrationIdToBackend() {
    		// A failed registration leaves regid empty and nothing is sent; SendIdTask takes its
    		// context, ID and user pid through fields set before execute().
    		if (!regid.equals("")) {
    			SendIdTask task = new SendIdTask();
    			task.context = this;
    			task.id = regid;
    			task.pid = pid;
    			task.execute();
    		}
        }
        
        /**
         * Проверка сервиса Google Play
         */
        private boolean checkPlayServices() {
            // Returns true only on SUCCESS. A recoverable error shows the Play services dialog and
            // keeps the activity; an unsupported device finishes it; both return false.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i("-= GCM =-", "This device is not supported.");
                    finish();
                }
                return false;
            }
            return true;
        }
        
        /**
         * Получение ИД регистрации
         */
        private String getRegistrationId(Context context) {
           final SharedPreferences prefs = getGCMPreferences(context);
           String registrationId = prefs.getString("reg_id", "");
           if (registrationId.isEmpty()) {
               Log.i("-= GCM =-", "Registration not found.");
               return "";
           }
           // An ID stored under another app version is not used
           int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
           int currentVersion = getAppVersion(context);
           // Example: an ID saved under versionCode 3 while the app now reports 4 returns "", and
           // onCreate registers again.
           if (registeredVersion != currentVersion) {
               Log.i("-= GCM =-", "App version changed.");
               return "";
           }
           return registrationId;
        }
        
        private SharedPreferences getGCMPreferences(Context context) {
            // GCM data lives in its own preferences file named after this class, separate from the
            // "itsd" file that holds login state and pid.
            return getSharedPreferences(ZadachaList.class.getSimpleName(), Context.MODE_PRIVATE);
        }
        
        /**
         * Версия приложения
         */
        private static int getAppVersion(Context context) {
            // NameNotFoundException is rethrown as an unchecked RuntimeException, so callers need
            // no try block.
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
    
        /**
         * Runs when Zadacha returns, whatever the result code; re-running mainSql shows changes
         * made there, then the saved filter and scroll position are restored.
         */
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	// Before any filter was chosen there is no query to reload.
        	if (mainSql == null) return;
        	zadachiLoad();
            this.getSupportActionBar().setSelectedNavigationItem(filterIndex);
        	this.lv.setSelection(scrollPosition);
        }
     
    /**
     * Rebuilds the whole list on each call. It opens a new helper and database, copies every row
     * into a map keyed as the adapter's from array expects, closes cursor and database, and only
     * then sets the adapter. mainSql must already be assigned.
     */
    public void zadachiLoad() {
        final ArrayList<Map<String,String>> zadachaList = new ArrayList<Map<String,String>>();
        
        DBHelper dbHelper = new DBHelper(getApplicationContext());          
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        lv = this.getListView();
        
        // Выбираем фильтр для заявок
        Cursor cursor = db.rawQuery(mainSql, null);

        // moveToFirst is false on an empty result, so no maps are added and an empty adapter is
        // still set, clearing the previous list.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                
                do {            
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String kid = cursor.getString(cursor.getColumnIndex("kontragent"));
                        String okid = cursor.getString(cursor.getColumnIndex("object"));
                        String nazvanie = cursor.getString(cursor.getColumnIndex("nazvanie"));
                        String opisanie = cursor.getString(cursor.getColumnIndex("opisanie"));
                        String tid = cursor.getString(cursor.getColumnIndex("tip_id"));
                        String deadline = cursor.getString(cursor.getColumnIndex("deadline"));  
                        String start_time = cursor.getString(cursor.getColumnIndex("start_time"));
                        // Prefixes are added only to non-empty formatted dates: a row with both
                        // dates shows "c <start>" and " до <deadline>", and an empty deadline
                        // stays "".
                        start_time = CommonUtilities.dateFromMysql(start_time);
                        if (!start_time.contentEquals("")) start_time = "c " + start_time;
                        deadline = CommonUtilities.dateFromMysql(deadline);
                        if (!deadline.contentEquals("")) deadline = " до " + deadline;
                        String vid = cursor.getString(cursor.getColumnIndex("vazhnost_id"));
                        String srid = cursor.getString(cursor.getColumnIndex("srochnost_id"));
                        String stid = cursor.getString(cursor.getColumnIndex("status_id"));
                        String iid = cursor.getString(cursor.getColumnIndex("ispolnitel"));
                        String zid = cursor.getString(cursor.getColumnIndex("zayavitel"));
                        // Null or "---" names become a single space; ZadachaListAdapter hides the
                        // object view when its text is exactly " ".
                        if(iid == null || iid.trim().equals("---")) iid = " ";
                        if(zid == null || zid.trim().equals("---")) zid = " ";
                        if(okid == null ||  okid.trim().equals("---")) okid = " ";
                            
                    	// status_id is stored even though the from array does not bind it, because
                    	// ZadachaListAdapter reads it directly to pick the status icon.
                    	Map<String, String> m = new HashMap<String, String>();
                    	
                    	m.put("id", id);
                    	m.put("kontragent", kid);
                    	m.put("object", okid);
                    	m.put("nazvanie", nazvanie);
                    	m.put("opisanie", opisanie);
                    	m.put("tip", tid);
                    	m.put("deadline", deadline);
                    	m.put("start_time", start_time);
                    	m.put("vazhnost_id", vid);
                    	m.put("srochnost_id", srid);
                    	m.put("status_id", stid);
                    	m.put("ispolnitel", iid);
                    	m.put("zayavitel", zid);
                    	
                    	zadachaList.add(m);

                } while (cursor.moveToNext());          
        }
        cursor.close();
        db.close();

        // from and to pair by index: kontragent goes to R.id.kontragent, id goes to R.id.zd_id,
        // and so on; the click handler reads the task ID back from zd_id.
        ZadachaListAdapter adapter = new ZadachaListAdapter(this, zadachaList, R.layout.zadacha_list_item,
                new String[] { "kontragent", "object", "nazvanie", "id", "vazhnost_id", "srochnost_id", 
        		"deadline", "start_time", "ispolnitel", "zayavitel" }, 
                new int[] { R.id.kontragent, R.id.object, R.id.nazvanie, R.id.zd_id, R.id.vazhnost_id, 
        		R.id.srochnost_id, R.id.deadline, R.id.start_time, R.id.ispolnitel, R.id.zayavitel });
        this.setListAdapter(adapter);
        
        // Контекстное меню
        registerForContextMenu(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
                // The task ID is read from the bound zd_id text rather than derived from the
                // position.
                String zd_id = ((TextView) view.findViewById(R.id.zd_id)).getText().toString();
                        
                // Both values are captured before leaving so onActivityResult can restore the same
                // filter and scroll position.
                scrollPosition = lv.getFirstVisiblePosition();
                filterIndex = getSupportActionBar().getSelectedNavigationIndex();
                
                Intent intent = new Intent(getApplicationContext(), Zadacha.class);
                intent.putExtra("zd_id", zd_id);
                startActivityForResult(intent, zadachaViewResult);	

            }
        });
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    	  
    		// Выбор периода времени в карточках заявок
    	    if (v.getId() == R.id.list) {
    	      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	      menu.setHeaderTitle("Выбор времени");
	          String[] menuItems = getResources().getStringArray(R.array.zadachi_names);
	          // Each period name gets its array index as both item id and order, matching the
	          // dropdown positions.
	          for (int i = 0; i<menuItems.length; i++) {
	             menu.add(Menu.NONE, i, i, menuItems[i]);
	            }
	        }
    }
	
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        	SharedPreferences sp = getSharedPreferences("itsd", MODE_PRIVATE);
        	// This local pid is read fresh on each selection and hides the field of the same name.
        	final String pid = sp.getString("pid", "1");
        	
        	// Base query for every filter. sotrudnik f is cross-joined, so each WHERE must add
        	// a.ispolnitel_id=f._id or rows multiply per employee. g is LEFT JOINed, so tasks that
        	// have no requester stay in the list with an empty requester.
        	mainSql = "SELECT a.*, b.nazvanie AS kontragent, d.nazvanie AS object, c.nazvanie AS status, f.fio AS ispolnitel, g.fio as zayavitel FROM zadacha a, sotrudnik as f LEFT JOIN sotrudnik as g ON a.zayavitel_id=g._id  LEFT JOIN kontragent b ON a.kontragent_id=b._id LEFT JOIN object d ON a.object_id=d._id LEFT JOIN zadacha_status c ON a.status_id=c._id ";
        	
        	// Cases 0–5 keep open tasks (status_id<6) ordered by prioritet; case 6 lists
        	// status_id>=6, newest first by data_zapisi. Case 5 matches ispolnitel_id '1' rather
        	// than pid. Any other position leaves mainSql as the unfiltered base query and does
        	// not reload.
        	switch (itemPosition) {
              case 0:
            	// date('now','+4 hours') yields today's 'YYYY-MM-DD' after a four-hour shift from
            	// UTC; appending '%' makes LIKE match any plan time on that date.
            	mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.plan LIKE (date('now', '+4 hours') || '%') AND a.status_id<6 AND a.ispolnitel_id=f._id  ORDER BY prioritet, _id");
                zadachiLoad();  
            	break;
              case 1:
            	// The extra '1 days' modifier moves the date to tomorrow, with the same four-hour
            	// shift.
            	mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.plan LIKE (date('now', '1 days', '+4 hours') || '%') AND a.status_id<6 AND a.ispolnitel_id=f._id  ORDER BY prioritet, _id");
              	zadachiLoad();
            	break;
              case 2:
            	// Planned tasks outside today and tomorrow; the '0000-00-00 00:00:00' plan value
            	// is excluded here and selected on its own in case 3.
            	mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.plan <> '0000-00-00 00:00:00' AND NOT a.plan LIKE (date('now', '1 days', '+4 hours') || '%') AND NOT a.plan LIKE (date('now', '+4 hours') || '%') AND a.status_id<6 AND a.ispolnitel_id=f._id  ORDER BY prioritet, _id");
              	zadachiLoad();
            	break;
              case 3:
            	mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.plan = '0000-00-00 00:00:00' AND a.status_id<6 AND a.ispolnitel_id=f._id  ORDER BY prioritet, _id");
                zadachiLoad();  
              	break;
              case 4:
           	    mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.status_id<6 AND a.ispolnitel_id=f._id  ORDER BY prioritet, _id");
               	zadachiLoad();  
              	break;
              case 5:
                mainSql = mainSql.concat("WHERE a.ispolnitel_id='1' AND a.status_id<6 AND a.ispolnitel_id=f._id ORDER BY prioritet, _id");
                zadachiLoad();  
                break;
              case 6:
                mainSql = mainSql.concat("WHERE a.ispolnitel_id='"+pid+"' AND a.status_id>=6 AND a.ispolnitel_id=f._id  ORDER BY data_zapisi DESC");
                zadachiLoad();  
                break;
              default:
            	break;
            }
        	// Returns true for every position, including unmatched ones, so the selection always
        	// counts as handled.
        	return true;
        }
}
