/*
 * Base screen for the app's activities. It wraps a subclass's layout in a left-side MenuDrawer
 * whose header shows the user's photo and name, and it holds the click handlers for drawer items,
 * option menu entries and buttons. A subclass assigns contentView before calling onCreate, and
 * setContentView is routed into the drawer. Most drawer handlers close the drawer, compare the
 * current activity's local class name with the target so the same screen is not reopened, and
 * finish the current screen before starting the next. Logout clears the user's row and
 * preferences, fires an AUTO_UPDATE broadcast and stops both services.
 */
package bz.its.client.Sidebar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.ElementAdd.ElementAdd;
import bz.its.client.ElementList.ElementList;
import bz.its.client.KontragentList.KontragentList;
import bz.its.client.KtoGdeList.KtoGdeList;
import bz.its.client.Polzovatel.Polzovatel;
import bz.its.client.R;
import bz.its.client.RashodAdd.RashodAdd;
import bz.its.client.RashodList.RashodList;
import bz.its.client.Service.ServiceItsClient;
import bz.its.client.SotrudnikList.SotrudnikList;
import bz.its.client.Toplivo.Toplivo;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GcmIntentService;
import bz.its.client.Utils.GlobalSyncTask;
import bz.its.client.Utils.LoaderImageView;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.ZadachaAdd.ZadachaAdd;
import bz.its.client.ZadachaList.ZadachaList;
import bz.its.client.ZayavkaAdd.ZayavkaAdd;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import java.lang.reflect.Method;

public class Sidebar extends SherlockListActivity {
  /**
   * Layout id set by subclasses before super.onCreate. It stays 0 if a subclass never sets it.
   */
  public int contentView;
  public ActionBar ab;
  public MenuDrawer mDrawer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The drawer is attached first so the setMenuView and setContentView calls below fill it with
    // the sidebar and the screen layout.
    mDrawer = MenuDrawer.attach(this, Position.LEFT);
    mDrawer.setMenuView(R.layout.sidebar);
    mDrawer.setContentView(this.contentView);
    // With bezel mode the drawer opens only by dragging from the screen edge.
    mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    mDrawer.setSlideDrawable(R.drawable.ic_logo_48);
    mDrawer.setOffsetMenuEnabled(false);
    mDrawer.setDrawerIndicatorEnabled(true);

    ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowTitleEnabled(false);
      ab.setDisplayUseLogoEnabled(false);
      ab.setDisplayShowHomeEnabled(false);
    }

    /* Sidebar header */
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    String login = sharedPref.getString("login","null");
    String fi = sharedPref.getString("fi","");
    // The header views belong to the sidebar layout set on the drawer above, so this lookup has to
    // come after setMenuView.
    LoaderImageView personImage = (LoaderImageView) findViewById(R.id.sotrudnik_photo);
    // The photo file is named after the stored login, which falls back to the text "null" when
    // none is stored.
    personImage.setImageDrawable("http://helpdesk.example/images/users_photo/" + login + ".png");
    TextView personName = (TextView) findViewById(R.id.sotrudnik_fi);
    personName.setText(fi);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Content goes into the drawer's content area, so a later setContentView keeps the drawer
    // around it. onContentChanged then lets the list activity base find its list, as the
    // framework's own setContentView would.
    mDrawer.setContentView(layoutResID);
    onContentChanged();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first and only finishes the screen when the drawer is already
    // closed.
    if (mDrawer.isMenuVisible()) {
      mDrawer.toggleMenu();
    } else {
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        mDrawer.toggleMenu();
        break;
    }
    // Returns true for every item, so items other than home are also reported as handled.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = new MenuInflater(this);
    inflater.inflate(R.menu.main_menu, menu);

    // Installs the inflater factory that restyles the option menu's item views.
    setMenuBackground();
    return true;
  }

  private void setMenuBackground(){
    LayoutInflater.Factory factory = new LayoutInflater.Factory() {
      public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Only the platform's internal icon menu item view is replaced. For every other tag the
        // factory returns null so normal inflation goes ahead.
        if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
          try { LayoutInflater f = getLayoutInflater();
            final View view = f.createView(name, null, attrs);
            // Styling is posted to run after inflation finishes, so the inflater applying the
            // view's own attributes does not overwrite the background and text color.
            new Handler().post(new Runnable() {
              public void run() {
                view.setBackgroundResource(R.drawable.selector);
                setTextColor(view);
              }
            });
            return view;
          } catch (Exception e) {
            Log.e("##Menu##", "Could not create a custom view for menu: " + e.getMessage(), e);
          }
        }
        return null;
      }
    };

    getLayoutInflater().setFactory(factory);
  }

  private void setTextColor(View view) {
    try {
      Class[] argTypes = new Class[] { int.class };
      // The menu item view's class is internal, so setTextColor is found by reflection. It is
      // given half-transparent white in ARGB form.
      Method setTextColor = view.getClass().getMethod("setTextColor", argTypes);
      setTextColor.invoke(view, 0x80FFFFFF);
    } catch (Exception e) {
      Log.e("##Menu##", "Error while setting the text color: " + e.getMessage(), e);
    }
  }

  /* МЕНЮ */
  public void onClickSync(MenuItem item){
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    // "isSyncWork" equal to "1" marks a sync in progress, and a second GlobalSyncTask is not
    // started while it is set.
    if("1".equals(sharedPref.getString("isSyncWork", "0"))) {
      Toast toast = Toast.makeText(getBaseContext(), "Синхронизация уже запущена.", Toast.LENGTH_LONG);toast.show();
    } else {
      GlobalSyncTask globalSyncTask = new GlobalSyncTask();
      // The task gets this activity as its context before execute starts it.
      globalSyncTask.context = this;
      globalSyncTask.execute();
    }
  }

  public void onClickAktivnaya(View v){
    mDrawer.toggleMenu();
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    String pid = sharedPref.getString("pid", "1");
    DBHelper db=new DBHelper(getApplicationContext());
    SQLiteDatabase database=db.getReadableDatabase();

    // Looks up the user's active task with a positive zadacha_id. Only the first row found is
    // used.
    Cursor cursor=database.rawQuery(" SELECT zadacha_id FROM zadacha_aktivnaya WHERE zadacha_id>0 AND sotrudnik_id="+pid,null);
    if(cursor.moveToFirst()) {
      String zd_id = cursor.getString(cursor.getColumnIndex("zadacha_id"));
      Intent intent = new Intent(this.getApplicationContext(), Zadacha.class);
      intent.putExtra("zd_id", zd_id);
      this.startActivity(intent);
    } else {
      Toast.makeText(getApplicationContext(), "Активная задача не выбрана!", Toast.LENGTH_SHORT).show();
    }
    cursor.close();
    database.close();
  }

  public void onClickPoisk(MenuItem item){}

  public void onClickGooglePlay(MenuItem item){
    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://market.android.com/details?id=" + getPackageName()));
    startActivity(goToMarket);
  }

  public void onClickBeta(MenuItem item){
    Intent goToSite = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://helpdesk.example"));
    startActivity(goToSite);
  }

  public void onClickFullSync(MenuItem item){
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    // The stored sync time is reset before onClickSync runs. The reset happens even when the busy
    // check then refuses to start a new sync.
    editor.putString("last_sync_time", "0000-00-00 00:00:00");
    editor.apply();
    onClickSync(item);
  }

  public void onClickVyhod(MenuItem item){
    SharedPreferences sharedPref = getSharedPreferences("itsd", Context.MODE_PRIVATE);
    String pid = sharedPref.getString("pid", "1");
    DBHelper db = new DBHelper(this);
    SQLiteDatabase database = db.getReadableDatabase();
    // Removes the current user's row from user_pid, keyed by the stored pid.
    database.execSQL("DELETE FROM user_pid WHERE _id='" + pid + "'");/* вычищаем пользователя из таблицы */
    database.close();

    Intent alarmIntent = new Intent("AUTO_UPDATE");
    // FLAG_CANCEL_CURRENT replaces any pending AUTO_UPDATE intent with request code 0. The RTC
    // alarm set for the current time delivers it right away.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);

    // Login data is removed from the preferences, so the "logged" check in OnBootReceiver no
    // longer restarts the service after a reboot.
    SharedPreferences.Editor editor = sharedPref.edit();
    /* нужно удалить данные пользователя из Shared Prefernces */
    editor.remove("logged");
    editor.remove("login");
    editor.remove("pid");
    editor.remove("gid");
    editor.remove("gruppa_prav_id");
    editor.remove("last_sync_time");
    editor.apply();

    // Both background services are stopped before the screen closes.
    stopService(new Intent(getApplicationContext(), ServiceItsClient.class));
    stopService(new Intent(getApplicationContext(), GcmIntentService.class));
    finish();
  }

  public void onClickNovayaZayavka(View v){
    mDrawer.toggleMenu();
    Intent intent = new Intent(getApplicationContext(), ZayavkaAdd.class);
    startActivity(intent);
  }

  public void onClickNovayaZadacha(View v){
    mDrawer.toggleMenu();
    Intent intent = new Intent(getApplicationContext(), ZadachaAdd.class);
    startActivity(intent);
  }

  public void onClickZadachi(View v){
    mDrawer.toggleMenu();
    // getLocalClassName is relative to the app package, such as "ZadachaList.ZadachaList". When it
    // matches, the handler only closes the drawer. Otherwise the current screen finishes so it
    // does not remain under the new one.
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("ZadachaList.ZadachaList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), ZadachaList.class);
      startActivity(intent);
    }
  }

  public void onClickKontragenty(View v){
    mDrawer.toggleMenu();
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("KontragentList.KontragentList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), KontragentList.class);
      startActivity(intent);
    }
  }

  public void onClickEquipment(View v){
    mDrawer.toggleMenu();
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("ElementList.ElementList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), ElementList.class);
      startActivity(intent);
    }
  }

  public void onClickInstumenty(View v){

  }

  public void onClickSotrudnik(View v){
    mDrawer.toggleMenu();
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("SotrudnikList.SotrudnikList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), SotrudnikList.class);
      startActivity(intent);
    }
  }

  public void onClickITSSotrudnik(View v){
    mDrawer.toggleMenu();
    // Unlike the list screens, this one is not finished, so Back returns here from Polzovatel.
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("Polzovatel.Polzovatel")){
      Intent intent = new Intent(getApplicationContext(), Polzovatel.class);
      startActivity(intent);
    }
  }

  public void onClickWhoWhere(View v){
    mDrawer.toggleMenu();
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("KtoGdeList.KtoGdeList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), KtoGdeList.class);
      startActivity(intent);
    }
  }

  public void onClickAddRashod(View v){
    mDrawer.toggleMenu();
    // The current screen is kept, so Back from RashodAdd returns to it.
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("RashodAdd.RashodAdd")){
      Intent intent = new Intent(getApplicationContext(), RashodAdd.class);
      startActivity(intent);
    }
  }

  public void onClickViewRashod(View v){
    mDrawer.toggleMenu();
    if(!((Activity)v.getContext()).getLocalClassName().contentEquals("RashodList.RashodList")){
      finish();
      Intent intent = new Intent(getApplicationContext(), RashodList.class);
      startActivity(intent);
    }
  }

  /**
   * Both the transport and fuel items open Toplivo.
   */
  public void onClickTransport(View v) {
    mDrawer.toggleMenu();
    Intent intent = new Intent(getApplicationContext(), Toplivo.class);
    startActivity(intent);
  }

  public void onClickToplivo(View v){
    mDrawer.toggleMenu();
    Intent intent = new Intent(getApplicationContext(), Toplivo.class);
    startActivity(intent);
  }

  /**
   * Действия по кнопкам
   */
  public void onClickVyhod(View v){
    // The button handlers delegate with a null MenuItem. This works because the MenuItem versions
    // of logout and sync never read their argument.
    onClickVyhod((MenuItem) null);
  }

  public void onClickSync(View v){
    onClickSync((MenuItem) null);
  }

  public void onClickAddElement(View v){
    // Opens ElementAdd without touching the drawer, unlike the drawer item handlers.
    Intent intent = new Intent(getApplicationContext(), ElementAdd.class);
    startActivity(intent);
  }

  public void onClickAddSotrudnik(View v){
    // Shows an "in development" toast and does nothing else.
    Toast.makeText(v.getContext(), "В разработке", Toast.LENGTH_SHORT).show();
  }
}
