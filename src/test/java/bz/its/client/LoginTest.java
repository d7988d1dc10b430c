package bz.its.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import bz.its.client.Login.Login;
import bz.its.client.ZadachaList.ZadachaList;
import stubserver.HelpdeskServer;

public class LoginTest extends AppTest {

    /**
     * A new activity is built for each attempt, so every call starts from an empty form.
     */
    private Login tryLogin(String login, String password) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.txtPasswd)).setText(password);
        click(screen, R.id.btnLogin);
        // settle after the click lets the login request and its answer complete before the
        // caller's checks.
        settle();
        return screen;
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("itsd", 0);
    }

    @Test
    public void logInStoresTheUserAndOpensTheTaskList() throws Exception {
        Login screen = tryLogin("ivanov", "12345");
        // The stub records each call by host and action, so this shows the login went out as
        // act=login.
        assertTrue(HelpdeskServer.calls().contains("sd.vendor.example/connector.php act=login"));
        assertTrue(prefs().getBoolean("logged", false));
        assertEquals("2", prefs().getString("pid", ""));
        assertEquals("1", prefs().getString("gid", ""));
        assertEquals("Иван Иванов", prefs().getString("fi", ""));
        assertEquals("ivanov", prefs().getString("login", ""));
        assertEquals("2", query("SELECT _id FROM user_pid"));
        // A successful login also schedules an alarm whose pending intent carries the AUTO_UPDATE
        // action.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals("AUTO_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("Добро пожаловать!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Login finishes itself, and the task list it started stays open.
        assertFalse(next(screen, ZadachaList.class).isFinishing());
    }

    @Test
    public void cyrillicLoginAndPasswordAreSentIntact() {
        tryLogin("сидоров", "пароль");
        assertTrue(prefs().getBoolean("logged", false));
        // pid 4 belongs to this Cyrillic login on the stub, so getting it shows the non-ASCII text
        // reached the server unmangled.
        assertEquals("4", prefs().getString("pid", ""));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        // A wrong password and two empty fields must both give the same refusal toast and leave
        // the user on the form.
        for (String[] form : new String[][]{{"ivanov", "54321"}, {"", ""}}) {
            Login screen = tryLogin(form[0], form[1]);
            assertEquals("В доступе отказано!", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        assertFalse(prefs().getBoolean("logged", false));
        // No user_pid row is written for a refused login.
        assertNull(query("SELECT _id FROM user_pid"));
    }

    /** The login server answering something else than an answer to a login. */
    private static HttpsServer answering(String body) throws Exception {
        HelpdeskServer.stop();
        // The key store holds the server's key for TLS and is read anew on each call.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/truststore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents a certificate and asks for none from
        // clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        // A backlog of 0 lets the system pick its default queue length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // The content length is the UTF-8 byte count, which differs from the character count
            // for Cyrillic bodies.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void malformedAnswersAreReported() throws Exception {
        // A JSON result without auth gives the answer-error toast; an HTML page and a JSON error
        // object both give the connection-error toast.
        String[][] cases = {
                {"{\"result\":{}}", "Ошибка в ответе с сервера!"},
                {"<html>error</html>", "Ошибка связи с сервером!"},
                {"{\"error\":\"no\"}", "Ошибка связи с сервером!"}};
        for (String[] c : cases) {
            HttpsServer server = answering(c[0]);
            try {
                tryLogin("ivanov", "12345");
            } finally {
                // Stopping in finally frees port 443 for the next case, even when the login
                // throws.
                server.stop(0);
            }
            // startsWith allows the toast to carry more text after the expected message; the toast
            // text is also the failure message.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(c[1]));
            assertFalse(prefs().getBoolean("logged", false));
        }
        // auth "yes" with part of the user data: still logged in, with what came
        HttpsServer server = answering("{\"result\":{\"auth\":\"yes\",\"data\":{\"pid\":\"3\"}}}");
        try {
            tryLogin("petrov", "54321");
        } finally {
            server.stop(0);
            // The stub server is started again here so that later tests find it on port 443.
            HelpdeskServer.start();
        }
        assertTrue(prefs().getBoolean("logged", false));
        assertEquals("3", prefs().getString("pid", ""));
        assertEquals("3", query("SELECT _id FROM user_pid"));
        // Fields missing from the answer are not written, so gid is absent rather than empty.
        assertFalse(prefs().contains("gid"));
    }

    @Test
    public void startWhenLoggedInOpensTheTaskList() {
        // commit writes synchronously, so the flag is set before Login's onCreate reads it.
        prefs().edit().putBoolean("logged", true).commit();
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(screen.isFinishing());
        assertFalse(next(screen, ZadachaList.class).isFinishing());
    }

    @Test
    public void aboutDialogShowsTheVersionAndClosesAfterFiveSeconds() throws Exception {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        // the logo above the form
        ((ViewGroup) screen.findViewById(R.id.txtLogin).getParent()).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ПримерСофт-клиент 1.0", shadowOf(dialog).getTitle().toString());
        // The test waits five and a half seconds of real time, then runs the main looper's pending
        // tasks so any close queued by then takes effect before the check.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
