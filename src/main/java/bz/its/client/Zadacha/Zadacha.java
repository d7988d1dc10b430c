/*
 * Shows one task as a tabbed screen and drives its local status workflow. onCreate takes the task
 * id from the launching intent and the user's pid and role_id from preferences. It loads the task
 * from the local SQLite tables, moves status "2" to "3" when the user is the assignee, and sets
 * the two action buttons from status_id, is_moya and is_active. Both buttons call setStatus, which
 * writes the next status locally with need_sync=1, sends it through SendZadachaStatusTask and
 * relaunches the screen via restartTabHost so every tab reloads.
 */
package bz.its.client.Zadacha;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import bz.its.client.R;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.ReadUrlTask;
import bz.its.client.Utils.SendZadachaStatusTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Zadacha extends TabActivity {
	/**
	 * True only when zadacha_aktivnaya holds a row pairing this user with this task; setStatus
	 * combines it with is_moya and status_id to pick the next transition.
	 */
	private boolean is_active = false;
	/**
	 * Set when the task's ispolnitel_id equals pid; if no task row is found it stays false, so the
	 * screen offers to take the task.
	 */
	private boolean is_moya = false;
	private String status_id = "";
	private String zd_id = "";
	private String pid = "1";
	private String role_id="1";
	public String kontragent_id = "";

	private TabHost tabHost;
    private ImageButton bt1;
    private ImageButton bt2;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zadacha_view);
		
		Intent intent = getIntent();
		zd_id = intent.getStringExtra("zd_id");
		Log.v(getClass().getName(), "Load task #" + zd_id);
		// restartTabHost stores the visible tab under "curTab" so the relaunched screen reopens
		// it; a first launch falls back to tab 0.
		int cur_tab = intent.getIntExtra("curTab", 0);
		
		TextView zd_number = (TextView) findViewById(R.id.id);
		zd_number.setText(String.format("Задача #%s", zd_id));
		
		SharedPreferences settings = getSharedPreferences("itsd", MODE_PRIVATE);
		pid = settings.getString("pid", "1");
        role_id=settings.getString("role_id","1");

		String ispolnitel_id = "";
		DBHelper dbh = new DBHelper(this);

		SQLiteDatabase db = dbh.getReadableDatabase();
		// The inner join returns no row when the task's kontragent_id has no matching kontragent,
		// leaving status_id, ispolnitel_id and kontragent_id empty.
		Cursor c = db.rawQuery("SELECT a.nazvanie, a.status_id, ispolnitel_id, b.nazvanie AS kontragent, b._id as kontragent_id FROM zadacha a, kontragent b WHERE a.kontragent_id=b._id AND a._id=?",
				new String[]{String.valueOf(zd_id)});
        if (c.moveToFirst()) {
            kontragent_id = c.getString(c.getColumnIndex("kontragent_id"));
            ispolnitel_id = c.getString(c.getColumnIndex("ispolnitel_id"));
			status_id = c.getString(c.getColumnIndex("status_id"));
			is_moya = ispolnitel_id.contentEquals(pid);
		}
		c.close();
		db.close();

		// The first time the assignee opens a task with status "2", it becomes "3", is stamped
		// with the current time and flagged for sync, and the new status is sent at once; an empty
		// ispolnitel_id never matches pid, so an unknown task skips this.
		if (status_id.contentEquals("2") && ispolnitel_id.contentEquals(pid)) {
			//Заявка принята
			db = dbh.getWritableDatabase();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			db.execSQL("UPDATE zadacha SET status_id='3', need_sync=1, data_zapisi='" + sdf.format(Calendar.getInstance().getTime()) + "' WHERE _id=?",
					new Object[]{String.valueOf(zd_id)});
            db.close();
            Toast.makeText(getApplicationContext(), "Я получил эту задачу", Toast.LENGTH_SHORT).show();

            // The in-memory status must follow the database so the button setup below and later
            // setStatus calls start from "3".
            status_id = "3";
            SendZadachaStatusTask szst = new SendZadachaStatusTask();
            szst.context = getApplicationContext();
            szst.pid = pid;
            szst.zadacha_id = zd_id;
            szst.status_id = status_id;
            szst.execute();
        }

		
		db = dbh.getReadableDatabase();
		c = db.rawQuery("SELECT zadacha_id FROM zadacha_aktivnaya WHERE sotrudnik_id=? AND zadacha_id=?", new String[]{pid, String.valueOf(zd_id)});
		is_active = c.moveToFirst();
		c.close();
		db.close();

		bt1= (ImageButton) findViewById(R.id.btn_action1);
		bt2= (ImageButton) findViewById(R.id.btn_action2);
		
		// Button layout by state: "6" hides both; an unassigned task shows the take icon; an
		// assigned but inactive task shows the star; an active task shows pause plus the second
		// button in status "4", otherwise play with the second button hidden.
		if (status_id.contentEquals("6")){
			bt1.setVisibility(View.GONE);
			bt2.setVisibility(View.GONE);
		} else if (!is_moya) {
			bt1.setImageResource(R.drawable.ic_action_arrow_left_bottom);
		} else {
			if (!is_active) {
				bt1.setImageResource(R.drawable.ic_action_star_0);
			} else {
				if (status_id.contentEquals("4")) {
					bt1.setImageResource(R.drawable.ic_action_playback_pause);
					bt2.setVisibility(View.VISIBLE);
				} else {
					if (!status_id.contentEquals("6")) {
						bt1.setImageResource(R.drawable.ic_action_playback_play);
						bt2.setVisibility(View.GONE);
					}else{
						bt1.setVisibility(View.GONE);
						bt2.setVisibility(View.GONE);
					}
				}
			}
		}
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		Resources resources = getResources();

		// Create an Intent to launch an Activity for the tab
		Intent intent_task_info = new Intent().setClass(this, ZadachaInfo.class);
		// Every tab hosts a child activity that receives the same zd_id extra and loads its own
		// data for this task.
		intent_task_info.putExtra("zd_id", zd_id);
        intent_task_info.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// фомирование закладки с информацией о запросе
		TabHost.TabSpec tabSpec;
		
		
		tabSpec = tabHost.newTabSpec("Информация").setIndicator("", resources.getDrawable(R.drawable.ic_info)).setContent(intent_task_info);
		// добавляем в tabhost
		tabHost.addTab(tabSpec);

        Intent intent_comment = new Intent().setClass(this, ZadachaComment.class);
        intent_comment.putExtra("zd_id", zd_id);
        intent_comment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        tabSpec = tabHost.newTabSpec("Комментарии").setIndicator("", resources.getDrawable(R.drawable.ic_comments)).setContent(intent_comment);
        tabHost.addTab(tabSpec);

		Intent intent_task_element = new Intent().setClass(this, ZadachaElement.class);
		intent_task_element.putExtra("zd_id", zd_id);
        intent_task_element.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		tabSpec = tabHost.newTabSpec("Компьютеры").setIndicator("", resources.getDrawable(R.drawable.ic_komputer)).setContent(intent_task_element);
		tabHost.addTab(tabSpec);

        Intent intent_task_kartridzh = new Intent().setClass(this, ZadachaKartridzh.class);
        intent_task_kartridzh.putExtra("zd_id", zd_id);
        intent_task_kartridzh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		tabSpec = tabHost.newTabSpec("Картриджи").setIndicator("", resources.getDrawable(R.drawable.ic_kartridzh)).setContent(intent_task_kartridzh);
		tabHost.addTab(tabSpec);

		// This runs after all addTab calls, because the indicator views exist only once their tabs
		// are added.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
		}

        tabHost.setCurrentTab(cur_tab);

        // A launch with "close" set runs the close branch of setStatus immediately, so this screen
        // finishes and the comment form opens.
        boolean is_close=intent.getBooleanExtra("close",false);
        if (is_close){
            setStatus(is_close);
        }

	}
	
	public void onClickHome(View view) {
        this.finish();
	}

    /**
     * Each press advances the workflow by one step, chosen in setStatus.
     */
    public void onClickBtnAction1(View view) {
        setStatus(false);
    }

    /**
     * The second button is visible only while an active task has status "4"; pressing it closes
     * the task.
     */
    public void onClickBtnAction2(View view) {
        setStatus(true);
    }
	
	/**
	 * Relaunches this activity with its own intent, the current tab index and zd_id, with
	 * transitions suppressed, so the whole screen, tabs included, is rebuilt from the database.
	 */
	public void restartTabHost(){
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		int ct=tabHost.getCurrentTab();
		Intent i=this.getIntent();
		this.overridePendingTransition(0, 0);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		this.overridePendingTransition(0, 0);
		i.putExtra("curTab", ct);
		i.putExtra("zd_id", zd_id);
		startActivity(i);
	}
	
	/**
	 * Transitions: an unassigned task is given to pid with status "2"; an assigned inactive task
	 * becomes the user's active task; an active task in "4" goes to "5"; any other active task
	 * goes to "4". A close request marks "6" and opens the comment form instead of refreshing.
	 * Returns false after any exception.
	 */
	private boolean setStatus(Boolean is_close) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String dtnow = sdf.format(Calendar.getInstance().getTime());
		boolean iresult = true;
		DBHelper dbh;
		int bt1Img = 0;
		boolean bt2Shw = false;
		boolean upd_list=false;

		try {
			dbh = new DBHelper(this);
			SQLiteDatabase db = dbh.getWritableDatabase();
            if (!is_moya){
				//Свободная задача -> Моя задача
				is_moya = true;
				bt1Img = R.drawable.ic_action_star_0;
				db.execSQL("UPDATE zadacha SET status_id='2', ispolnitel_id=?, need_sync=1, data_zapisi='" + dtnow + "' WHERE _id=?",
						new Object[]{pid, String.valueOf(zd_id)});
				status_id = "2";
                Toast.makeText(getApplicationContext(), "Я забрал задачу на себя", Toast.LENGTH_SHORT).show();
				ReadUrlTask rut= new ReadUrlTask();
				// Asks the server to sync without waiting for the reply.
				rut.execute("http://helpdesk.example/googlesend.php?komanda=sync");

			} else {
				if (!is_close){
					if (!is_active){
						//Моя задача -> Активная задача
						is_active = true;
						bt1Img = R.drawable.ic_action_playback_play;
						Toast.makeText(getApplicationContext(), "Я скоро займусь этой задачей", Toast.LENGTH_SHORT).show();

						// Activation does not change the stored status; it only picks the icon:
						// "4" keeps pause and the second button, while "5" and others show play.
						if (status_id.contentEquals("4")) {
							//Работа по задаче начата
							bt1Img = R.drawable.ic_action_playback_pause;
							bt2Shw = true;
						} else if (status_id.contentEquals("5")) {
							//Работа по задаче приостановлена
							bt1Img = R.drawable.ic_action_playback_play;
							bt2Shw = false;
						}
			
						//сохраняем запись активной задачи для пользователя
						db.execSQL("DELETE FROM zadacha_aktivnaya WHERE sotrudnik_id=?", new Object[]{pid});
						db.execSQL("INSERT INTO zadacha_aktivnaya(sotrudnik_id, zadacha_id, need_sync) VALUES(?, ?, 1) ",
								new Object[]{pid, String.valueOf(zd_id)});
						// upd_list makes the status send below report "-1" instead of the task
						// status.
						upd_list=true;

						// Запуск отсылки данных на сервер
						Intent intent = new Intent("AUTO_UPDATE");
						// FLAG_CANCEL_CURRENT replaces any pending AUTO_UPDATE broadcast; an RTC
						// alarm set to the current time fires as soon as possible without waking
						// the device.
						PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

						// Планируем
						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
					} else {
						if (status_id.contentEquals("4")) {
							//Работа начата -> Работа приостановлена
							status_id = "5";
							bt1Img = R.drawable.ic_action_playback_play;
							db.execSQL("UPDATE zadacha SET status_id='5', need_sync=1, data_zapisi='" + dtnow + "' WHERE _id=?",
									new Object[]{String.valueOf(zd_id)});
							Toast.makeText(getApplicationContext(), "Я приостановил работу по этой задаче", Toast.LENGTH_SHORT).show();
						} else {
							//Активная задача -> Работа начата
							if (!status_id.contentEquals("4")) {
								status_id = "4";
								bt1Img = R.drawable.ic_action_playback_pause;
								bt2Shw = true;
								db.execSQL("UPDATE zadacha SET status_id='4', need_sync=1, data_zapisi='" + dtnow + "' WHERE _id=?",
										new Object[]{String.valueOf(zd_id)});
                                Toast.makeText(getApplicationContext(), "Я начал работу над этой задачей", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
			db.close();
			
			// On close, "6" is kept in memory only; result code 2 goes to the caller, and
			// ZadachaCommentAdd opens with is_close "yes" and role_id, with no status send or
			// restart here.
			if (is_close) {
				//Закрываем задачу
				status_id = "6";
				setResult(2);
				this.finish();
                
				Intent intent = new Intent(this, ZadachaCommentAdd.class);
				intent.putExtra("zd_id", zd_id);
				intent.putExtra("pid", pid);
				intent.putExtra("is_close", "yes");
                intent.putExtra("role_id",role_id);
				this.startActivity(intent);
			} else {
				bt1.setImageResource(bt1Img);
				if (bt2Shw) {
					bt2.setVisibility(View.VISIBLE);
				} else {
					bt2.setVisibility(View.GONE);
				}
            }

            if (!is_close){
            	SendZadachaStatusTask szst=new SendZadachaStatusTask();
            	szst.context=getApplicationContext();
            	szst.pid=pid;
            	szst.zadacha_id=zd_id;
            	if (upd_list){
            		// Изменился список заявок, пересылаем -1
            		status_id="-1";
            	}
            	szst.status_id=status_id;
            	szst.execute();
            	// The restart comes last so the relaunched screen reads the rows written above.
            	restartTabHost();
            }

		} catch (Exception e) {
			e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Ошибка изменения статуса задачи!", Toast.LENGTH_LONG).show();
			iresult = false;
		}

		return iresult;
	}
}
