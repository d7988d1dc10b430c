/*
 * Drives a home-screen widget that shows the logged-in employee's active task from the local
 * SQLite database and lets the user toggle its status, open it, add a request or trigger
 * DomofonOpenTask. update first calls is_login, then activ_zadacha, which fills the instance
 * fields that update and onReceive read afterwards, so activ_zadacha must run before those fields
 * are used. onReceive handles three custom actions. AUTO_UPDATE redraws every instance;
 * STATUS_CHANGE flips the task status in the zadacha table, starts SendZadachaStatusTask and then
 * redraws; ACTION_DOMOFON starts DomofonOpenTask.
 */
package bz.its.client.WidgetClient;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.DomofonOpenTask;
import bz.its.client.Utils.SendZadachaStatusTask;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.ZadachaList.ZadachaList;
import bz.its.client.ZayavkaAdd.ZayavkaAdd;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class WidgetClientReciever extends AppWidgetProvider {
	static final String ACTION_VIEW= "bz.its.client.ZadachiList";
	final String LOG_TAG = "myLogs";
	public static final String STATUS_CHANGE = "STATUS_CHANGE";
	public static final String ACTION_DOMOFON = "ACTION_DOMOFON";
	public static final String ZADACHA_END = "ZADACHA_END";
	/**
	 * onReceive redraws for this action only when the broadcast carries extras.
	 */
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
	/**
	 * These fields hold the active task's row as last loaded by activ_zadacha; they stay empty
	 * strings until a query finds a row.
	 */
	public String kontragent = "";
	public String zadacha = "";
	public String vazhnost_id = "";
	public String srochnost_id = "";
	public String vazhnost = "";
	public String srochnost = "";
	public String zayavitel = "";
	public String zadacha_id = "";
	public String status_id = "";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
    }
  
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
        for (int appWidgetId : appWidgetIds) {
        	update(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds one RemoteViews per widget id in one of three states (not logged in, no active task,
     * active task shown) and pushes it through appWidgetManager; the logo click is attached in
     * every state.
     */
    void update(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
            R.layout.widget_client_layout);
        int id;
        
        // -1 means the user_pid table has no row.
        id = is_login(context);
        // Defaults are the play icon and a hidden done button; only the status "4" branch below
        // changes them.
        int play = R.drawable.ic_action_playback_play;
        widgetView.setImageViewResource(R.id.widget_play_pause, play);
        
		widgetView.setViewVisibility(R.id.widget_done, View.GONE);
		
		Intent domofon_intent = new Intent(context, WidgetClientReciever.class);
		domofon_intent.setAction(ACTION_DOMOFON);
		domofon_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		// The widget id as request code keeps each instance's PendingIntent separate; with flag 0
		// an existing matching PendingIntent is reused as is, so its extras are not refreshed.
		PendingIntent domofon_pending_intent = PendingIntent.getBroadcast(context, appWidgetId, domofon_intent, 0);
		widgetView.setOnClickPendingIntent(R.id.widget_domofon, domofon_pending_intent);
        
		if (id != -1) {
			
			if(activ_zadacha(context, id)){
				widgetView.setTextViewText(R.id.widget_kontragent, kontragent);
				widgetView.setTextViewText(R.id.widget_zadacha, zadacha);
	        	widgetView.setTextViewText(R.id.widget_vazhnost_text, vazhnost);
	        	// getIdentifier returns 0 when no drawable is named, for example, "vazhnost_"
	        	// followed by the loaded vazhnost_id.
	        	int resID = context.getResources().getIdentifier("vazhnost_"+vazhnost_id , "drawable", context.getPackageName());
	        	widgetView.setImageViewResource(R.id.widget_vazhnost_image, resID);	    
	        	widgetView.setTextViewText(R.id.widget_srochnost_text, srochnost);
	        	resID = context.getResources().getIdentifier("srochnost_"+srochnost_id , "drawable", context.getPackageName());
	        	widgetView.setImageViewResource(R.id.widget_srochnost_image, resID); 
	        	widgetView.setTextViewText(R.id.widget_zayavitel_text, zayavitel);
	        	Intent intent = new Intent(context, Zadacha.class);
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.putExtra("zd_id", zadacha_id);
	        	// Setting the intent's own URI as its data puts zd_id into the identity that
	        	// Intent.filterEquals compares, so PendingIntents for different tasks under the
	        	// same request code are not merged; extras alone would not count.
	        	String uri = intent.toUri(Intent.URI_INTENT_SCHEME);
	        	intent.setData(Uri.parse(uri));
	        	PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        	widgetView.setOnClickPendingIntent(R.id.widget_zadacha_view, pending);
	        	
		        // Status "4" shows pause and the done button. Any other status except "6" shows
		        // play and hides done. "6" matches neither branch and keeps the defaults set
		        // above.
		        if (status_id.contentEquals("4")) {
					play = R.drawable.ic_action_playback_pause;
					widgetView.setImageViewResource(R.id.widget_play_pause, play);
					
					widgetView.setViewVisibility(R.id.widget_done, View.VISIBLE);
				}
				else if (!status_id.contentEquals("6")) {
					play = R.drawable.ic_action_playback_play;
					widgetView.setImageViewResource(R.id.widget_play_pause, play);
					
					widgetView.setViewVisibility(R.id.widget_done, View.GONE);
				}
		        
		        Intent stat_intent = new Intent(context, WidgetClientReciever.class);
		        stat_intent.setAction(STATUS_CHANGE);
		        stat_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		        // This shares its request code with the domofon PendingIntent but has a different
		        // action, so the two stay distinct.
		        PendingIntent stat_pending_intent = PendingIntent.getBroadcast(context, appWidgetId, stat_intent, 0);
		        widgetView.setOnClickPendingIntent(R.id.widget_play_pause, stat_pending_intent);
				
				// The done button opens the same task screen with close=true; that extra is inside
				// the data URI, so this PendingIntent differs from the widget_zadacha_view one.
				Intent zadacha_intent = new Intent(context, Zadacha.class);
		        zadacha_intent.setAction(Intent.ACTION_VIEW);
		        zadacha_intent.putExtra("zd_id", zadacha_id);
		        zadacha_intent.putExtra("close", true);
		        String zadacha_uri = zadacha_intent.toUri(Intent.URI_INTENT_SCHEME);
		        zadacha_intent.setData(Uri.parse(zadacha_uri));
		        PendingIntent zadacha_pending_intent = PendingIntent.getActivity(context, appWidgetId, zadacha_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        widgetView.setOnClickPendingIntent(R.id.widget_done, zadacha_pending_intent);
		        
		        
		        
		        intent = new Intent(context, ZayavkaAdd.class);
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
	        	
	        	pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        	widgetView.setOnClickPendingIntent(R.id.widget_add, pending);
	        	
	        	// The same RemoteViews keeps collecting actions, so the second push below carries
	        	// everything set here plus the visibility changes.
	        	appWidgetManager.updateAppWidget(appWidgetId, widgetView);
	        	
				// Shows the elements that the other two states hide.
				widgetView.setViewVisibility(R.id.widget_additional, View.VISIBLE);
				widgetView.setViewVisibility(R.id.widget_add, View.VISIBLE);
				widgetView.setViewVisibility(R.id.widget_play_pause,  View.VISIBLE);
				widgetView.setViewVisibility(R.id.widget_border_right,  View.VISIBLE);
	        	appWidgetManager.updateAppWidget(appWidgetId, widgetView);
			} else {
				// No active task: placeholder text, with the extra details and status controls
				// hidden.
				widgetView.setTextViewText(R.id.widget_kontragent, "Активная задача не выбрана.");
				widgetView.setTextViewText(R.id.widget_zadacha, "Нажмите сюда для просмотра списка задач.");
				widgetView.setViewVisibility(R.id.widget_additional, View.GONE);
				widgetView.setViewVisibility(R.id.widget_play_pause,  View.GONE);
				widgetView.setViewVisibility(R.id.widget_border_right,  View.GONE);
				
				Intent intent = new Intent(context, ZayavkaAdd.class);
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
	        	
	        	PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        	// In this state both the task area and the hidden play button open ZayavkaAdd.
	        	widgetView.setOnClickPendingIntent(R.id.widget_zadacha_view, pending);
	        	widgetView.setOnClickPendingIntent(R.id.widget_play_pause, pending);
	        	
	        	appWidgetManager.updateAppWidget(appWidgetId, widgetView);
			}
		} else {
			// Not logged in: login prompt, with the add, status and detail views hidden.
			widgetView.setTextViewText(R.id.widget_kontragent, "Необходимо авторизоваться,");
			widgetView.setTextViewText(R.id.widget_zadacha, "используя свой логин и пароль");
			widgetView.setViewVisibility(R.id.widget_additional, View.GONE);
			widgetView.setViewVisibility(R.id.widget_add, View.GONE);
			widgetView.setViewVisibility(R.id.widget_play_pause,  View.GONE);
			widgetView.setViewVisibility(R.id.widget_border_right,  View.GONE);
        	appWidgetManager.updateAppWidget(appWidgetId, widgetView);
		}
			
		// The logo opens ZadachaList in all three states, and the final push sends the accumulated
		// views.
		Intent intent = new Intent(context, ZadachaList.class);
		intent.setAction(Intent.ACTION_VIEW);
        	
        PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        widgetView.setOnClickPendingIntent(R.id.widget_logo, pending);

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }
    
    /**
     * Returns the first _id in user_pid as an int, or -1 when the table is empty; a non-numeric
     * value makes Integer.parseInt throw NumberFormatException.
     */
    int is_login(Context context){
    	int pid = -1;
    	DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT _id from user_pid", null);
		if (cursor.moveToFirst()) pid = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
        cursor.close();
		db.close();
    	return pid;
    }
    
    /**
     * Returns false only when zadacha_aktivnaya has no row for the employee. When a row exists it
     * returns true even if the join below finds no task; in that case the fields keep their
     * earlier values.
     */
    boolean activ_zadacha(Context context, int id){
    	boolean result = true;
    	String aktiv_id = "-1";
    	DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	// id is an int, so the concatenated value can only be digits and a sign.
    	String selectQuery = "SELECT zadacha_id FROM zadacha_aktivnaya WHERE sotrudnik_id='"+id+"'";
     
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) aktiv_id = cursor.getString(cursor.getColumnIndex("zadacha_id")); 
        cursor.close();
        if(aktiv_id.equals("-1")) result = false;
        else{
	    	// Inner joins: a task whose kontragent, sotrudnik, vazhnost or srochnost reference has
	    	// no matching row returns no result.
	    	String zadacha_query = " SELECT a._id, a.nazvanie, a.status_id, b.nazvanie as kontragent, a.vazhnost_id, a.srochnost_id, c.fio AS zayavitel, d.nazvanie AS vazhnost, e.nazvanie AS srochnost  FROM zadacha AS a, kontragent AS b, sotrudnik AS c, zadacha_vazhnost AS d, zadacha_srochnost AS e  WHERE a._id=? AND a.kontragent_id=b._id AND a.vazhnost_id=d._id AND a.srochnost_id=e._id AND a.zayavitel_id=c._id";
	        cursor = db.rawQuery(zadacha_query, new String[] { aktiv_id });
			if (cursor.moveToFirst()){
				kontragent = cursor.getString(cursor.getColumnIndex("kontragent"));
				zadacha = cursor.getString(cursor.getColumnIndex("nazvanie"));
				zadacha_id = cursor.getString(cursor.getColumnIndex("_id"));
	        	status_id = cursor.getString(cursor.getColumnIndex("status_id"));
				zayavitel =  cursor.getString(cursor.getColumnIndex("zayavitel"));
				vazhnost_id = cursor.getString(cursor.getColumnIndex("vazhnost_id"));
				srochnost_id = cursor.getString(cursor.getColumnIndex("srochnost_id"));	
				vazhnost = cursor.getString(cursor.getColumnIndex("vazhnost"));    
				srochnost = cursor.getString(cursor.getColumnIndex("srochnost"));
			}
	    	cursor.close();
    	}
		db.close();
    	return result;
    }
  
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
        if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
            // Widget ids are looked up again here, so every placed instance is redrawn.
            if (intent.getExtras() != null) {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context.getPackageName(),
                    WidgetClientReciever.class.getName());
                int[] ids = gm.getAppWidgetIds(cn);
                onUpdate(context, gm, ids);
            }
        } else if (intent.getAction().equals(STATUS_CHANGE)){
        	// The database is opened before the login check and is closed on each branch below.
        	DBHelper dbHelper = new DBHelper(context);
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
        	int id = is_login(context);
    		if (id != -1){
    			if(activ_zadacha(context, id)){
    				String str_Date;
					// Local time in the pattern year-month-day hour:minute:second, stored as
					// data_zapisi.
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					Calendar now = Calendar.getInstance();
					str_Date = sdfDate.format(now.getTime());
        			// Toggle: "4" becomes "5", and any other status becomes "4". For example, "5"
        			// or "6" both become "4", so pressing the button twice returns a "4" task to
        			// "4".
        			if (status_id.contentEquals("4")){
        				status_id="5";
        				// need_sync=1 marks the row as changed locally.
        				db.execSQL("UPDATE zadacha SET status_id='5', need_sync=1, data_zapisi=? WHERE _id=?", new Object[] { str_Date, zadacha_id });
        			}
        			else if (!status_id.contentEquals("4")){
        				status_id="4";
        				db.execSQL("UPDATE zadacha SET status_id='4', need_sync=1, data_zapisi=? WHERE _id=?", new Object[] { str_Date, zadacha_id });
    				}
        			db.close();
        			
        			// The new status_id and the employee id are set on the task before execute, so
        			// the task sends the value just written.
        			SendZadachaStatusTask sendStatusTask = new SendZadachaStatusTask();
					sendStatusTask.context = context;
					sendStatusTask.pid = String.valueOf(id);
					sendStatusTask.zadacha_id = zadacha_id;
					sendStatusTask.status_id = status_id;
					sendStatusTask.execute();
        			
					// The STATUS_CHANGE PendingIntent built in update carries EXTRA_APPWIDGET_ID,
					// so clicks from the widget pass this check; the redraw reads the new status
					// back from the database.
					if (intent.getExtras() != null) {
		                AppWidgetManager gm = AppWidgetManager.getInstance(context);
		                ComponentName cn = new ComponentName(context.getPackageName(),
		                    WidgetClientReciever.class.getName());
		                int[] ids = gm.getAppWidgetIds(cn);
		                onUpdate(context, gm, ids);
		            }
    			}else{
    				db.close();
    			}
    		}else{
    			db.close();
    		}
        } else if(intent.getAction().equals(ACTION_DOMOFON)){
        	// Only the context is handed to the task.
        	DomofonOpenTask domofonTask = new DomofonOpenTask();
        	domofonTask.context = context;
        	domofonTask.execute();
        }
    }
}
