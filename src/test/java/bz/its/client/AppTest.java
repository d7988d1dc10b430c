package bz.its.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Map;

import bz.its.client.Login.Login;
import bz.its.client.Utils.DBHelper;
import bz.its.client.ZadachaList.ZadachaList;
import stubserver.HelpdeskServer;

/**
 * Base of the job tests: the server replacement up with its seed data, AsyncTasks run when the
 * test says so, and the steps a user takes (log in, click, open a screen).
 */
@RunWith(HostRunner.class)
@Config(shadows = AppTest.LayoutTabHost.class)
public abstract class AppTest {

    /**
     * On a device TabActivity.getTabHost() is the layout's @android:id/tabhost; Robolectric's own
     * shadow makes a new, empty one instead.
     */
    @Implements(TabActivity.class)
    public static class LayoutTabHost extends ShadowActivityGroup {
        @RealObject TabActivity real;

        @Implementation
        protected TabHost getTabHost() {
            return (TabHost) real.findViewById(android.R.id.tabhost);
        }
    }

    protected PausedExecutorService background;

    @Before
    public void upServer() throws Exception {
        HelpdeskServer.start();
        HelpdeskServer.reset();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void downExecutor() {
        background.shutdownNow();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the queued background work and the main looper until neither has anything left. */
    protected void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Logs in through the real Login screen and runs what the login starts. */
    protected void logIn(String login, String password) {
        Activity loginScreen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) loginScreen.findViewById(R.id.txtLogin)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.txtPasswd)).setText(password);
        loginScreen.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    /** ivanov logged in, on the task list the login opens. */
    protected ZadachaList loggedInList() {
        logIn("ivanov", "12345");
        ZadachaList list = Robolectric.buildActivity(ZadachaList.class,
                shadowOf((android.app.Application) app()).getNextStartedActivity()).setup().get();
        settle();
        return list;
    }

    /** The same, with his data brought by the menu's Sync. */
    protected ZadachaList syncedList() {
        ZadachaList list = loggedInList();
        menu(list, R.id.menu_sync);
        return list;
    }

    /** Chooses an item of the options menu and runs what it starts. */
    protected void menu(Activity screen, int item) {
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        settle();
    }

    /** Lets the main looper's clock run on half a second. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view under v that shows the text, or null. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view of the screen that shows the text (a drawer item, a button). */
    protected static void press(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        org.junit.Assert.assertNotNull("no view " + text, v);
        v.performClick();
    }

    /** Starts the content activity of a card's tab from the intent the card gave that tab. */
    protected static <T extends Activity> T tab(Activity card, String tag, Class<T> screen) {
        TabHost host = (TabHost) card.findViewById(android.R.id.tabhost);
        TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
        org.junit.Assert.assertNotNull("no tab " + tag, spec);
        Intent intent = shadowOf(spec).getContentAsIntent();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        T t = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return t;
    }

    /** The server replacement's row of the table whose key column holds the value, or null. */
    protected static Map<String, String> serverRow(String table, String key, String value) throws Exception {
        for (Map<String, String> r : HelpdeskServer.rows(table)) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** Starts the screen the activity asked for last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no screen started", intent);
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        org.junit.Assert.assertNotNull("no view " + id, view);
        view.performClick();
    }

    /** Runs a statement on the app's database. */
    protected static void exec(String sql, Object... args) {
        SQLiteDatabase db = new DBHelper(app()).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of the first row of a query on the app's database, or null. */
    protected static String query(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(app()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }
}
