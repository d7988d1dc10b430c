package bz.its.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bz.its.client.Login.Login;
import bz.its.client.Utils.DBHelper;
import stubserver.HelpdeskServer;

/**
 * Base of the job tests: the server replacement up with its seed data, AsyncTasks run when the
 * test says so, and the steps a user takes (log in, click, open a screen).
 */
@RunWith(HostRunner.class)
public abstract class AppTest {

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
