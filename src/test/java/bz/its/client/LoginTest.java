package bz.its.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import bz.its.client.Login.Login;
import bz.its.client.ZadachaList.ZadachaList;

public class LoginTest extends AppTest {

    @Test
    public void logInOpensTheTaskListFilledBySync() {
        logIn("ivanov", "12345");
        SharedPreferences prefs = app().getSharedPreferences("itsd", 0);
        assertTrue(prefs.getBoolean("logged", false));
        assertEquals("2", prefs.getString("pid", ""));
        assertEquals("2", query("SELECT _id FROM user_pid"));
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }
}
