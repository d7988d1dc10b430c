/*
 * Keeps the app's local SQLite store in one fixed schema. The framework calls onCreate when no
 * database file exists yet, or onUpgrade when the file's stored version is older than
 * DATABASE_VERSION. Both routes end in reCreateTables, which drops the tables and builds the
 * current set empty, so no local rows survive a version change. The upgrade route also resets the
 * saved sync time in shared preferences, using the Context kept in a static field by the
 * constructor.
 */
package bz.its.client.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * The database file and the preferences file used in onUpgrade are both named "itsd", but they
	 * are separate stores.
	 */
	private static final String DATABASE_NAME = "itsd";
	/**
	 * Raising this number is what triggers a rebuild: a device whose file was written at 112 gets
	 * onUpgrade(db, 112, 113) on its next open, which wipes every table. A schema change in
	 * reCreateTables needs a bump here, because CREATE TABLE IF NOT EXISTS leaves an existing
	 * older table as it is.
	 */
	private static final int DATABASE_VERSION = 113;
	
	/**
	 * Static, so all DBHelper instances share the context from the most recent constructor call;
	 * onUpgrade reads it to reach the preferences.
	 */
	private static Context context;
	
	/**
	 * A null factory makes SQLite use its default cursor factory; the file is opened later, on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.v(getClass().getName(),"DBHelper object.");
		this.context=context;
	}
        
	/**
	 * Runs once, for a new file; the drops in reCreateTables are harmless here because of IF
	 * EXISTS.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(getClass().getName(),"OnCreate DBHelper.");
		reCreateTables(db);
	}

    /**
     * The framework runs this inside its own transaction. The preferences edit uses apply, which
     * commits in memory at once and writes to disk later, outside that transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(getClass().getName(),"OnUpgrade DBHelper.");
        // Equal versions skip both the sync-time reset and the rebuild.
        if (newVersion != oldVersion) {
        	Log.v(getClass().getName(),"OnUpgrade Do.");
        	SharedPreferences preferences = context.getSharedPreferences("itsd",Context.MODE_PRIVATE);
            SharedPreferences.Editor ed=preferences.edit();
            // Reset the sync time so that all data is loaded again
            ed.putString("last_sync_time","0000-00-00 00:00:00");
            ed.apply();
            // Every version change takes this same path, whatever the old number was; there are no
            // step-by-step migrations.
            reCreateTables(db);
        }
    }
    
	/**
	 * Not a SQLiteOpenHelper callback, so it runs only where other code calls it, and it closes
	 * the handle that caller passes in.
	 */
	public void onClose(SQLiteDatabase db) {
		db.close();
    }
        
	/**
	 * Being public, it can also be called by other code with an open handle to wipe the store.
	 * Drops come before creates so that each CREATE builds its table with the columns written
	 * here. The statements run one at a time, so if one throws, the ones after it do not run.
	 */
	public void reCreateTables(SQLiteDatabase db){
		Log.v(getClass().getName(),"reCreate tables DBHelper.");

    	// Each table created below is dropped first. Six extra names (zadachi_moi, zadachi,
    	// comments, elementy, toplivo_balans, sotrudnik_coord_istoriya) are dropped and never
    	// created again, so a rebuild also clears them from older files.
    	db.execSQL("DROP TABLE IF EXISTS zadachi_moi");
    	db.execSQL("DROP TABLE IF EXISTS zadachi");
    	db.execSQL("DROP TABLE IF EXISTS zadacha");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_tip");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_status");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_srochnost");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_vazhnost");
    	db.execSQL("DROP TABLE IF EXISTS comments");
    	db.execSQL("DROP TABLE IF EXISTS comment");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_element");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_aktivnaya");
    	db.execSQL("DROP TABLE IF EXISTS elementy");
    	db.execSQL("DROP TABLE IF EXISTS element");
    	db.execSQL("DROP TABLE IF EXISTS element_tip");
    	db.execSQL("DROP TABLE IF EXISTS element_status");
    	db.execSQL("DROP TABLE IF EXISTS kartridzh_status");
    	db.execSQL("DROP TABLE IF EXISTS kartridzh_model");
    	db.execSQL("DROP TABLE IF EXISTS price_nix_gruppa");
    	db.execSQL("DROP TABLE IF EXISTS price_nix_tovar");
    	db.execSQL("DROP TABLE IF EXISTS price_nix_curs");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_rashod");
    	db.execSQL("DROP TABLE IF EXISTS rashod_status");
    	db.execSQL("DROP TABLE IF EXISTS zadacha_zakaz");
    	db.execSQL("DROP TABLE IF EXISTS zakaz_status");
    	db.execSQL("DROP TABLE IF EXISTS kontragent");
    	db.execSQL("DROP TABLE IF EXISTS object");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_status");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_status_id");
    	db.execSQL("DROP TABLE IF EXISTS toplivo_balans");
    	db.execSQL("DROP TABLE IF EXISTS toplivo");
    	db.execSQL("DROP TABLE IF EXISTS statistika");
    	db.execSQL("DROP TABLE IF EXISTS computer_status");
    	db.execSQL("DROP TABLE IF EXISTS computer_info");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_coord_istoriya");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_coord");
    	db.execSQL("DROP TABLE IF EXISTS dogovor");
    	db.execSQL("DROP TABLE IF EXISTS dogovor_opcii");
    	db.execSQL("DROP TABLE IF EXISTS user_pid");
    	db.execSQL("DROP TABLE IF EXISTS rashod");
    	db.execSQL("DROP TABLE IF EXISTS rashod_photo");
    	db.execSQL("DROP TABLE IF EXISTS status_temp");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_role");
    	db.execSQL("DROP TABLE IF EXISTS sotrudnik_role_id");
    	// No key column here; rows with the same _id differ only by SQLite's implicit rowid.
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_pid ("
    				+ "_id INTEGER)");
    	// A row inserted without need_sync gets 0 from the column default. Every table below that
    	// has the column uses the same default.
    	db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik_coord ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "sotrudnik_id TEXT, "
    			+ "lat TEXT, "
    			+ "lon TEXT, "
    			+ "data_zapisi TEXT, "
    			+ "need_sync INTEGER DEFAULT 0)");
		// plan is declared DATETIME, which SQLite gives NUMERIC affinity, while the other date
		// columns here are TEXT.
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "nazvanie TEXT, "
				+ "opisanie TEXT, "
				+ "kontragent_id INTEGER, "
				+ "object_id TEXT, "
				+ "tip_id INTEGER, "
				+ "vazhnost_id INTEGER, "
				+ "srochnost_id INTEGER, "
				+ "status_id INTEGER, "
				+ "slozhnost INTEGER, "
				+ "zayavitel_id INTEGER, "
				+ "ispolnitel_id INTEGER, "
				+ "data_zapisi TEXT, "
				+ "data_sozdaniya TEXT, "
				+ "need_sync INTEGER DEFAULT 0, "
				+ "vremya_segodnya TEXT, "
				+ "vremya_vsego TEXT, "
				+ "is_remote INTEGER DEFAULT 0, "
				+ "deadline TEXT, "
				+ "start_time TEXT, "
				+ "plan DATETIME, "
				+ "prioritet INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_tip ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_status ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_srochnost ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_vazhnost ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS comment ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "zadacha_id INTEGER, "
    			+ "comment_text TEXT, "
    			+ "avtor_zapisi_id INTEGER, "
    			+ "data_zapisi TEXT, "
                + "need_sync INTEGER DEFAULT 0 )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_element ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "zadacha_id INTEGER, "
    			+ "element_id INTEGER, "
    			+ "avtor_zapisi_id INETEGER, "
    			+ "data_zapisi TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_aktivnaya ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "sotrudnik_id INTEGER, "
				+ "zadacha_id INTEGER, "
                + "need_sync INTEGER DEFAULT 0 )");
		db.execSQL("CREATE TABLE IF NOT EXISTS element ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "tip_id INTEGER, "
				+ "model_id INTEGER, "
				+ "status_id INTEGER, "
				+ "kontragent_id INTEGER, "
				+ "sotrudnik_id INTEGER, "
				+ "object_id TEXT, "
				+ "opisanie TEXT, "
				+ "comment TEXT, "
				+ "shtrih TEXT, "
				+ "nazvanie TEXT, "
				+ "is_online TEXT, "
                + "need_sync INTEGER DEFAULT 0, "
                + "data_zapisi TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS element_tip ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS element_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS kartridzh_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS kartridzh_model ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS computer_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS computer_info ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "element_id INTEGER, "
    			+ "os TEXT, "
    			+ "hostname TEXT,"
    			+ "info TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS price_nix_gruppa ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT)");
		// Goods are keyed by the text article code art rather than _id; zadacha_rashod and
		// zadacha_zakaz point at them through tovar_art. A second plain insert with the same art
		// fails with a constraint error.
		db.execSQL("CREATE TABLE IF NOT EXISTS price_nix_tovar ("
    			+ "art TEXT PRIMARY KEY, "
    			+ "nazvanie TEXT, "
    			+ "cena TEXT, "
    			+ "gruppa_id INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS price_nix_curs ("
                + "_id INTEGER PRIMARY KEY, "
                + "curs TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_rashod ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "zadacha_id INTEGER, "
    			+ "tovar_art TEXT, "
    			+ "kolichestvo INTEGER,"
    			+ "status_id INTEGER, "
    			+ "avtor_zapisi_id INTEGER, "
                + "need_sync INTEGER DEFAULT 0, "
                + "data_zapisi TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS rashod_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS zadacha_zakaz ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "tovar_art TEXT, "
    			+ "zadacha_id INTEGER, "
    			+ "kolichestvo INTEGER, "
    			+ "status_id INTEGER, "
    			+ "avtor_zapisi_id INTEGER, "
                + "need_sync INTEGER DEFAULT 0, "
                + "data_zapisi TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS zakaz_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "fio TEXT, "
    			+ "dolzhnost TEXT, "
    			+ "kontragent_id INTEGER, "
    			+ "object_id TEXT, "
    			+ "telefon TEXT, "
    			+ "email TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik_status ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "name TEXT, "
    			+ "data_zapisi TEXT )");
		// Has no primary key, so the same employee and status pair can be stored more than once.
		// The table itself enforces neither order nor uniqueness; sotrudnik_role_id is built the
		// same way.
		db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik_status_id ("
    			+ "sotrudnik_id INTEGER , "
    			+ "status_id INTEGER, "
    			+ "data_zapisi TEXT, "
                + "need_sync INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS kontragent ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT, "
    			+ "adres TEXT, "
    			+ "telefon TEXT, "
    			+ "email TEXT ,"
    			+ "status_id TEXT, "
    			+ "tip_id TEXT, "
    			+ "lat TEXT, "
    			+ "lon TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS object ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "nazvanie TEXT, "
    			+ "kontragent_id TEXT, "
    			+ "adres TEXT, "
    			+ "telefon TEXT, "
    			+ "email TEXT,"
    			+ "status_id TEXT, "
    			+ "lat TEXT, "
    			+ "lon TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS statistika ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "data_zapisi TEXT, "
    			+ "parametr TEXT, "
    			+ "znachenie TEXT, "
    			+ "svyaz TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS dogovor ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "data_zapisi TEXT, "
    			+ "nomer TEXT, "
    			+ "nazvanie TEXT, "
    			+ "kontragent_id INTEGER, "
    			+ "nachalo TEXT, "
    			+ "okonchanie TEXT, "
    			+ "planovye TEXT, "
    			+ "ekstrennye TEXT, "
    			+ "prebyvanie TEXT, "
    			+ "reakciya TEXT, "
    			+ "summa TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS dogovor_opcii ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "data_zapisi TEXT, "
    			+ "dogovor_id TEXT, "
    			+ "nazvanie TEXT, "
    			+ "opisanie TEXT, "
    			+ "cena TEXT )");
    	db.execSQL("CREATE TABLE IF NOT EXISTS rashod ("
    			+ "_id INTEGER PRIMARY KEY, "
    			+ "sotrudnik_id TEXT, "
    			+ "nazvanie TEXT, "
    			+ "cena TEXT, "
    			+ "comment TEXT, "
    			+ "data_zapisi TEXT, "
                + "need_sync INTEGER DEFAULT 0)");
    	db.execSQL("CREATE TABLE IF NOT EXISTS rashod_photo ("
    			+ "_id INTEGER PRIMARY KEY, "
                + "rashod_item_id TEXT, "
                + "path TEXT, "
                + "server_path TEXT, "
                + "data_zapisi TEXT, "
                + "need_sync INTEGER DEFAULT 0)");
    	// last is 1 for any row inserted without that column.
    	db.execSQL("CREATE TABLE IF NOT EXISTS status_temp ("
    			+ "_id INTEGER PRIMARY KEY, "
                + "sotrudnik_id TEXT, "
                + "zadacha_id TEXT, "
                + "status_id TEXT, "
    			+ "data_zapisi TEXT, "
    			+ " last INTEGER DEFAULT 1,"
                + " need_sync INTEGER DEFAULT 0)");
    	db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik_role ("
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "name TEXT,"
    			+ "opisanie TEXT,"
    			+ "data_zapisi TEXT )");
    	db.execSQL("CREATE TABLE IF NOT EXISTS sotrudnik_role_id ("
    			+ "sotrudnik_id INTEGER , "
    			+ "role_id INTEGER, "
    			+ "data_zapisi TEXT, "
                + "need_sync INTEGER DEFAULT 0)");
    	// DOUBLE gets REAL affinity in SQLite, so ostatok holds floating-point values; with no key
    	// column, rows differ only by fio or the implicit rowid.
    	db.execSQL("CREATE TABLE IF NOT EXISTS toplivo ("
    			+ "fio TEXT , "
    			+ "ostatok DOUBLE, "
                + "need_sync INTEGER DEFAULT 0)");
        
	}
    
}
