/*
 * Shows one task row, chosen by the "zd_id" intent extra, together with the names pulled from its
 * joined lookup tables, and lets the user move its plan date. onCreate reads everything in one
 * query, fills the views, hides sections that have no value, and keeps the linked ids in fields
 * that the click handlers later put into intents. Each plan handler writes plan, sets need_sync to
 * '1', refreshes data_zapisi, closes the database, finishes the activity and starts a
 * GlobalSyncTask. The custom path chains two dialogs: onClickPlanCustom opens a date picker,
 * onDateSet stores the date and opens a time picker, and onTimeSet builds the timestamp.
 */
package bz.its.client.Zadacha;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bz.its.client.Kontragent.Kontragent;
import bz.its.client.R;
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Utils.DBHelper;
import bz.its.client.Utils.GlobalSyncTask;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * The activity listens to both pickers itself, which is why each newInstance call receives
 * ZadachaInfo.this.
 */
public class ZadachaInfo extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Created in onCreate and reused by every plan handler, each of which closes the database it
     * opened.
     */
    public DBHelper dbHelper;

    /**
     * These start as empty strings. After a row is read they take the joined ids, which are null
     * when a LEFT JOIN found no match, and they go unchanged into the intents.
     */
    public String sotrudnik_id = "";
    public String kontragent_id = "";
    public String object_id = "";
    public String zadacha_id = "";


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zadacha_view_info);

        final Intent intent = getIntent();
        // Passed to the query through String.valueOf, so a missing extra becomes the text "null"
        // rather than a SQL NULL.
        String zd_id = intent.getStringExtra("zd_id");

        dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // LEFT JOINs return the task row even when a lookup row is missing, and those columns then
        // read as null. The aliases are the exact names read back with getColumnIndex below, so
        // renaming one means changing its read as well.
        Cursor c = db.rawQuery(" SELECT a._id, " +
            "a.data_zapisi, " +
            "a.data_sozdaniya, " +
            "a.nazvanie, " +
            "a.opisanie, " +
            "a.status_id, " +
            "b.nazvanie AS status, " +
            "a.vazhnost_id, " +
            "a.srochnost_id, " +
            "c.nazvanie AS vazhnost, " +
            "d.nazvanie AS srochnost, " +
            "e.nazvanie AS kontragent, " +
            "e._id as kontragent_id, " +
            "h.nazvanie as object, " +
            "h._id AS object_id, " +
            "f.nazvanie AS tip, " +
            "a.tip_id, " +
            "a.deadline, " +
            "a.start_time, " +
            "a.plan, " +
            "a.vremya_segodnya, " +
            "a.vremya_vsego, " +
            " g.fio AS zayavitel, " +
            "g._id as sotrudnik_id " +
            "FROM zadacha a " +
            "LEFT JOIN zadacha_status b ON a.status_id=b._id " +
            "LEFT JOIN zadacha_vazhnost c ON a.vazhnost_id=c._id " +
            "LEFT JOIN zadacha_srochnost d ON a.srochnost_id=d._id " +
            "LEFT JOIN kontragent e ON a.kontragent_id=e._id " +
            "LEFT JOIN object h ON a.object_id=h._id " +
            "LEFT JOIN zadacha_tip f ON a.tip_id=f._id " +
            "LEFT JOIN sotrudnik g ON a.zayavitel_id=g._id " +
            "WHERE a._id=?", new String[]{String.valueOf(zd_id)});

        // With no matching row, the views keep their layout defaults and the id fields stay "",
        // but the cursor and database are still closed.
        if (c.moveToFirst()) {
            zadacha_id = c.getString(c.getColumnIndex("_id"));
            String kontragent = c.getString(c.getColumnIndex("kontragent"));
            String object = c.getString(c.getColumnIndex("object"));
            object_id = c.getString(c.getColumnIndex("object_id"));
            String zayavitel = c.getString(c.getColumnIndex("zayavitel"));
            String nazvanie = c.getString(c.getColumnIndex("nazvanie"));
            String opisanie = c.getString(c.getColumnIndex("opisanie"));
            String tip = c.getString(c.getColumnIndex("tip"));
            String vazhnost = c.getString(c.getColumnIndex("vazhnost"));
            String srochnost = c.getString(c.getColumnIndex("srochnost"));
            String status = c.getString(c.getColumnIndex("status"));

            String vazhnost_id = c.getString(c.getColumnIndex("vazhnost_id"));
            String srochnost_id = c.getString(c.getColumnIndex("srochnost_id"));
            String status_id = c.getString(c.getColumnIndex("status_id"));
            String tip_id = c.getString(c.getColumnIndex("tip_id"));

            // Each timestamp passes through CommonUtilities.dateFromMysql, and the visibility
            // checks below compare its result with "".
            String plan = CommonUtilities.dateFromMysql(c.getString(c.getColumnIndex("plan")));
            String deadline = CommonUtilities.dateFromMysql(c.getString(c.getColumnIndex("deadline")));
            String start_time = CommonUtilities.dateFromMysql(c.getString(c.getColumnIndex("start_time")));
            String data_zapisi = CommonUtilities.dateFromMysql(c.getString(c.getColumnIndex("data_zapisi")));
            String data_sozdaniya = CommonUtilities.dateFromMysql(c.getString(c.getColumnIndex("data_sozdaniya")));

            sotrudnik_id = c.getString(c.getColumnIndex("sotrudnik_id"));
            kontragent_id = c.getString(c.getColumnIndex("kontragent_id"));

            TextView kontragentV = (TextView) this.findViewById(R.id.kontragent);
            TextView objectV = (TextView) this.findViewById(R.id.object);
            TextView zayavitelV = (TextView) this.findViewById(R.id.zayavitel);
            TextView nazvanieV = (TextView) this.findViewById(R.id.nazvanie);
            TextView opisanieV = (TextView) this.findViewById(R.id.opisanie);
            TextView tipV = (TextView) this.findViewById(R.id.tip_zadachi);
            TextView vazhnostV = (TextView) this.findViewById(R.id.vazhnost);
            TextView srochnostV = (TextView) this.findViewById(R.id.srochnost);
            TextView statusV = (TextView) this.findViewById(R.id.status);
            TextView data_zapisiV = (TextView) this.findViewById(R.id.data_zapisi);
            TextView data_sozdaniyaV = (TextView) this.findViewById(R.id.data_sozdaniya);
            LinearLayout sroki = (LinearLayout) this.findViewById(R.id.sroki);
            TextView planV = (TextView) this.findViewById(R.id.plan);
            LinearLayout planLayoutV = (LinearLayout) this.findViewById(R.id.plan_view);
            TextView deadlineV = (TextView) this.findViewById(R.id.deadline);
            TextView start_timeV = (TextView) this.findViewById(R.id.start_time);


            kontragentV.setText(kontragent);

            // The object line is hidden when its id is null, equals "1", or its name is "---".
            if (object_id != null && !object_id.contentEquals("1") && !object.contentEquals("---")) {
                objectV.setText(object);
            } else {
                objectV.setVisibility(View.GONE);
            }

            if (zayavitel != null && !zayavitel.contentEquals("---")) {
                zayavitelV.setText(zayavitel);
            } else {
                zayavitelV.setVisibility(View.GONE);
            }

            nazvanieV.setText(nazvanie);
            // The description is hidden when the column holds the literal text "null".
            if (opisanie.equals("null")) {
                opisanieV.setVisibility(View.GONE);
            } else {
                opisanieV.setVisibility(View.VISIBLE);
                opisanieV.setText(opisanie);
            }

            tipV.setText(tip);
            // The icon is found by a name built from the id, so tip_id 3 looks up "tip_zadachi_3".
            // getIdentifier returns 0 when no such drawable exists, and 0 in the left slot means
            // no icon. The next three rows work the same way.
            tipV.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier("tip_zadachi_" + tip_id, "drawable", getPackageName()), 0, 0, 0);
            vazhnostV.setText(vazhnost);
            vazhnostV.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier("vazhnost_" + vazhnost_id, "drawable", getPackageName()), 0, 0, 0);
            srochnostV.setText(srochnost);
            srochnostV.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier("srochnost_" + srochnost_id, "drawable", getPackageName()), 0, 0, 0);
            statusV.setText(status);
            statusV.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier("status_zadachi_" + status_id, "drawable", getPackageName()), 0, 0, 0);

            data_zapisiV.setText(data_zapisi);
            data_sozdaniyaV.setText(data_sozdaniya);

            // The deadline and start time are each shown with their own prefix, or hidden when
            // empty.
            if (deadline.contentEquals("")) {
                deadlineV.setVisibility(View.GONE);
            } else {
                deadlineV.setVisibility(View.VISIBLE);
                deadlineV.setText("до " + deadline);
            }
            if (start_time.contentEquals("")) {
                start_timeV.setVisibility(View.GONE);
            } else {
                start_timeV.setVisibility(View.VISIBLE);
                start_timeV.setText("с " + start_time + " ");
            }

            // The sroki container is hidden only when both values are empty, so either one alone
            // keeps it visible.
            if (deadline.contentEquals("") && start_time.contentEquals("")) {
                sroki.setVisibility(View.GONE);
            }

            // The value is trimmed first, so a whitespace-only plan also hides the block.
            if (plan.trim().contentEquals("")) {
                planLayoutV.setVisibility(View.GONE);
            } else {
                planLayoutV.setVisibility(View.VISIBLE);
                planV.setText(plan);
            }

        }
        c.close();

        db.close();
    }


    /**
     * Sends the id read in onCreate, which is "" if no task row was found.
     */
    public void onClickKontragent(View v) {
        Intent intent = new Intent(getApplicationContext(), Kontragent.class);
        intent.putExtra("kontragent_id", kontragent_id);
        startActivity(intent);
    }


    /**
     * Sends the counterparty id together with the person's id.
     */
    public void onClickSotrudnik(View v) {
        Intent intent = new Intent(getApplicationContext(), Sotrudnik.class);
        intent.putExtra("sotrudnik_id", sotrudnik_id);
        intent.putExtra("kontragent_id", kontragent_id);
        startActivity(intent);
    }

    public void onClickObject(View v) {
        Intent intent = new Intent(getApplicationContext(), bz.its.client.Object.Object.class);
        intent.putExtra("object_id", object_id);
        startActivity(intent);
    }

    /**
     * date('now', '+4 hours') shifts SQLite's current UTC time by four hours before taking the
     * date. data_zapisi gets the same shift with the time kept. need_sync='1' marks the row for
     * the sync started below.
     */
    public void onClickPlanNow(View v) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("UPDATE zadacha SET plan=date('now', '+4 hours'), need_sync='1', data_zapisi=datetime('now', '+4 hours') WHERE _id=?", new Object[]{zadacha_id});
        db.close();

        // finish() only schedules closing, so the sync below still runs. The update is already
        // written because execSQL and close come first.
        finish();

        GlobalSyncTask globalSyncTask = new GlobalSyncTask();
        globalSyncTask.context = this;
        globalSyncTask.isService = true;
        globalSyncTask.execute();
    }

    public void onClickPlanTomorrow(View v) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Modifiers apply in order. At 22:30 UTC on day D, '1 days' gives D+1 22:30 and '+4 hours'
        // gives D+2 02:30, so plan becomes D+2.
        db.execSQL("UPDATE zadacha SET plan=date('now', '1 days', '+4 hours'), need_sync='1', data_zapisi=datetime('now', '+4 hours') WHERE _id=?", new Object[]{zadacha_id});
        db.close();

        finish();

        GlobalSyncTask globalSyncTask = new GlobalSyncTask();
        globalSyncTask.context = this;
        globalSyncTask.isService = true;
        globalSyncTask.execute();
    }

    public void onClickPlanAny(View v) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Writes a fixed all-zero timestamp instead of a date derived from 'now'.
        db.execSQL("UPDATE zadacha SET plan='0000-00-00 00:00:00', need_sync='1', data_zapisi=datetime('now', '+4 hours') WHERE _id=?", new Object[]{zadacha_id});
        db.close();

        finish();

        GlobalSyncTask globalSyncTask = new GlobalSyncTask();
        globalSyncTask.context = this;
        globalSyncTask.isService = true;
        globalSyncTask.execute();
    }

    /**
     * Set by onDateSet and read by onTimeSet, so a timestamp is only correct after the date dialog
     * has completed.
     */
    private int year;
    private int month;
    private int day;

    public void onClickPlanCustom(View v) {
        // The picker opens on today's device date. Calendar.MONTH is zero-based, which matches
        // what the picker expects.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog date_picker_dialog = DatePickerDialog.newInstance(ZadachaInfo.this, year, month, day);
        date_picker_dialog.setThemeDark(true);
        date_picker_dialog.vibrate(true);
        date_picker_dialog.dismissOnPause(false);
        date_picker_dialog.showYearPickerFirst(false);
        date_picker_dialog.setCancelText("Отмена");
        date_picker_dialog.setOkText("Выбрать");
        // The picker's weeks start on Monday.
        date_picker_dialog.setFirstDayOfWeek(Calendar.MONDAY);
        date_picker_dialog.show(getFragmentManager(), "Datepickerdialog");

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        Calendar.getInstance();

        // Opens at 12:00 in 24-hour mode.
        TimePickerDialog time_picker_dialog = TimePickerDialog.newInstance(
            ZadachaInfo.this,
            12,
            00,
            true
        );

        time_picker_dialog.setThemeDark(true);
        time_picker_dialog.vibrate(true);
        time_picker_dialog.dismissOnPause(false);
        // Seconds are off, and onTimeSet always writes ":00" whatever second it receives.
        time_picker_dialog.enableSeconds(false);

        time_picker_dialog.setCancelText("Отмена");
        time_picker_dialog.setOkText("Выбрать");
        time_picker_dialog.show(getFragmentManager(), "Timepickerdialog");
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Parts are zero-padded: month index 2, day 5 and 9:07 give "<year>-03-05 09:07:00". Month
        // gets +1 because the picker's month is zero-based. This plan comes from the picker, not
        // from SQLite's 'now'.
        String date = String.format("%04d-%02d-%02d %02d:%02d:00", year, month + 1, day, hourOfDay, minute);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The plan is bound as a parameter, while data_zapisi still comes from SQLite's shifted
        // 'now'.
        db.execSQL("UPDATE zadacha SET plan=?, need_sync='1', data_zapisi=datetime('now', '+4 hours') WHERE _id=?", new Object[]{date, zadacha_id});
        db.close();

        finish();

        GlobalSyncTask globalSyncTask = new GlobalSyncTask();
        // This handler gives the sync task the application context, while the other handlers pass
        // the activity.
        globalSyncTask.context = getApplicationContext();
        globalSyncTask.isService = true;
        globalSyncTask.execute();
    }


}
