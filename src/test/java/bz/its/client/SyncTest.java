/*
 * Drives the app's sync against the stub helpdesk server and checks both sides afterwards: local
 * tables through query, server rows through serverRow, and the request log through
 * HelpdeskServer.calls(). A sync is started from the list's menu, by saving a comment, by the
 * periodic service after boot, or by a push message, and failures are forced with
 * HelpdeskServer.fail or stop. The small helpers read Robolectric's shadow state: notifications by
 * id or by title, and the queue of started services. Steps share state through the "itsd"
 * preferences, whose isSyncWork flag decides whether a sync may send anything.
 */
package bz.its.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import bz.its.client.Service.ServiceItsClient;
import bz.its.client.Utils.GcmIntentService;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.Zadacha.ZadachaCommentAdd;
import bz.its.client.ZadachaList.ZadachaList;
import stubserver.HelpdeskServer;

public class SyncTest extends AppTest {

    /**
     * The entry HelpdeskServer.calls() records for a sync request; tests check that it is present
     * or count how often it appears.
     */
    private static final String SYNC = "sync.example/connector.php act=globalSync";

    /**
     * Mode 0 is private. These preferences hold logged, pid, last_sync_time and isSyncWork, which
     * the tests below read and set directly.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("itsd", 0);
    }

    /**
     * Yields null when no notification with this id was posted; the first test relies on that for
     * task 102.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * String.valueOf turns a missing title into the text "null", so comparisons fail instead of
     * throwing.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Exact title match over every notification the shadow manager has recorded.
     */
    private static boolean notified(String title) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            if (title.equals(title(n))) return true;
        return false;
    }

    /**
     * Consumes the started-service queue up to and including the first intent for the given class,
     * so intents for other services met on the way are lost. It returns null once the queue runs
     * dry, which is how the tests assert that a service was not started.
     */
    private static Intent startedService(Class<?> service) {
        for (Intent i; (i = shadowOf((android.app.Application) app()).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void manualSyncAppliesTheServerTablesAndNotifiesMyNewTask() throws Exception {
        ZadachaList list = loggedInList();
        list.getSupportActionBar().setSelectedNavigationItem(4); // all my open tasks
        settle();
        // The filter is empty before the first sync, so the two rows counted afterwards can only
        // have come from the server.
        assertEquals(0, list.lv.getCount());
        menu(list, R.id.menu_sync);
        assertTrue(HelpdeskServer.calls().contains(SYNC));
        assertEquals("ООО «Ромашка»", query("SELECT nazvanie FROM kontragent WHERE _id=3"));
        // status_id below 6 counts the open tasks; 6 is the closed status set when a task is
        // closed.
        assertEquals("2", query("SELECT count(*) FROM zadacha WHERE ispolnitel_id=2 AND status_id<6"));
        assertEquals(2, list.lv.getCount());
        assertEquals("Синхронизация успешно завершена!", ShadowToast.getTextOfLatestToast());
        // Proves that a successful sync stored a new time instead of leaving the all-zero default.
        assertNotEquals("0000-00-00 00:00:00", prefs().getString("last_sync_time", "0000-00-00 00:00:00"));
        // task 101 is assigned to me in status 2, task 102 is in progress
        assertEquals("ООО «Ромашка»", title(notification(101)));
        assertNull(notification(102));
    }

    @Test
    public void fullSyncFetchesWhatAnIncrementalSyncDoesNot() {
        // The first sync sets last_sync_time. Then the local kontragent rows are deleted, and the
        // following ordinary sync does not restore them, while menu_full_sync does.
        ZadachaList list = loggedInList();
        menu(list, R.id.menu_sync);
        exec("DELETE FROM kontragent");
        menu(list, R.id.menu_sync);
        assertNull(query("SELECT nazvanie FROM kontragent WHERE _id=3"));
        menu(list, R.id.menu_full_sync);
        assertEquals("ООО «Ромашка»", query("SELECT nazvanie FROM kontragent WHERE _id=3"));
    }

    @Test
    public void savedCommentGoesUpByBackgroundSyncAndComesBackOnce() throws Exception {
        logIn("ivanov", "12345");
        Intent open = new Intent(app(), ZadachaCommentAdd.class)
                .putExtra("zd_id", "101").putExtra("pid", "2").putExtra("is_close", "no");
        ZadachaCommentAdd add = Robolectric.buildActivity(ZadachaCommentAdd.class, open).setup().get();
        ((EditText) add.findViewById(R.id.comment_equip)).setText("Заменил кабель");
        press(add, "Сохранить");
        // The notification stands while the background sync is only queued; after settle it must
        // be gone.
        assertTrue(notified("Cинхронизация..")); // SyncNotify, before the work runs
        settle();
        assertFalse(notified("Cинхронизация.."));
        Map<String, String> row = serverRow("comment", "comment_text", "Заменил кабель");
        assertNotNull(row);
        assertEquals("101", row.get("zadacha_id"));
        assertEquals("2", row.get("avtor_zapisi_id"));
        // A later sync from the list must not duplicate the uploaded comment. Exactly one local
        // row remains, with need_sync 0 and the _id the server gave it.
        ZadachaList list = Robolectric.buildActivity(ZadachaList.class).setup().get();
        menu(list, R.id.menu_sync);
        assertEquals("1", query("SELECT count(*) FROM comment WHERE comment_text=? AND need_sync=0", "Заменил кабель"));
        assertEquals(row.get("id"), query("SELECT _id FROM comment WHERE comment_text=?", "Заменил кабель"));
    }

    @Test
    public void syncOnWifiUploadsExpensePhotos() throws Exception {
        ZadachaList list = loggedInList();
        File photo = new File(app().getFilesDir(), "chek.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        // the row RashodAdd.savePhoto writes for a photo of expense 7
        exec("INSERT INTO rashod_photo (_id,path,server_path,rashod_item_id,data_zapisi,need_sync) VALUES (?,?,'',?,?,'1')",
                "1", photo.getPath(), "7", "2024-03-01 10:00:00");
        // Reporting a connected Wi-Fi network is what the photo upload path below depends on.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a photo the server does not take stays on the device, and nothing else is sent
        HelpdeskServer.fail("/upload_photo.php", 500);
        menu(list, R.id.menu_sync);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Во время синхронизации произошла ошибка!"));
        // A failed photo upload stops the sync before globalSync is sent, and the photo row stays
        // pending with its local path.
        assertFalse(HelpdeskServer.calls().contains(SYNC));
        assertEquals(photo.getPath(), query("SELECT path FROM rashod_photo WHERE _id=1 AND need_sync=1"));
        // A code of 0 clears the forced failure, so the next sync reaches the server normally.
        HelpdeskServer.fail("/upload_photo.php", 0);
        menu(list, R.id.menu_sync);
        assertTrue(HelpdeskServer.calls().contains("sync.example/upload_photo.php"));
        assertArrayEquals(bytes, HelpdeskServer.photo("1"));
        assertEquals("7", serverRow("rashod_photo", "id", "1").get("rashod_item_id"));
        // After the upload, the local row holds the server's path and has need_sync cleared.
        assertEquals("images/rashod/1.jpg", query("SELECT server_path FROM rashod_photo WHERE _id=1 AND need_sync=0"));
    }

    @Test
    public void logOutClearsTheUserStopsServicesAndCloses() {
        ZadachaList list = loggedInList();
        menu(list, R.id.menu_vyhod);
        assertFalse(prefs().contains("logged"));
        assertFalse(prefs().contains("pid"));
        assertFalse(prefs().contains("last_sync_time"));
        assertNull(query("SELECT _id FROM user_pid"));
        // getNextStoppedService hands back stopped services in order, so the client service must
        // be stopped before the push service.
        assertEquals(ServiceItsClient.class.getName(),
                shadowOf((android.app.Application) app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(GcmIntentService.class.getName(),
                shadowOf((android.app.Application) app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /**
     * Idling the main looper lets the boot receiver run before the test looks for started
     * services.
     */
    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceThatSyncsInTheBackgroundEachPeriod() throws Exception {
        logIn("ivanov", "12345");
        boot();
        Intent started = startedService(ServiceItsClient.class);
        assertNotNull(started);
        // The service is built from the intent the boot receiver queued and started with flags 0
        // and start id 1.
        Robolectric.buildService(ServiceItsClient.class, started).create().startCommand(0, 1);
        settle();
        // Starting the service does not sync at once; the first globalSync appears only after five
        // minutes of looper time, and a second one after another five.
        assertFalse(HelpdeskServer.calls().contains(SYNC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
        assertTrue(HelpdeskServer.calls().contains(SYNC));
        assertEquals("Не печатает принтер", query("SELECT nazvanie FROM zadacha WHERE _id=101"));
        assertFalse(ShadowToast.showedToast("Синхронизация успешно завершена!")); // service mode: no UI
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
        assertEquals(2, Collections.frequency(HelpdeskServer.calls(), SYNC));

        // Without the logged key, boot starts no service.
        prefs().edit().remove("logged").commit();
        boot();
        assertNull(startedService(ServiceItsClient.class));
    }

    @Test
    public void pushIdIsSentOnceAndMessagesSyncOrNotify() throws Exception {
        loggedInList();
        // The push id kept under reg_id in the "ZadachaList" preferences must also be stored on
        // the server for user 2.
        String regId = app().getSharedPreferences("ZadachaList", 0).getString("reg_id", "");
        assertFalse(regId.isEmpty());
        assertEquals(regId, HelpdeskServer.deviceId("2"));
        // A second list screen must not send setDeviceID again; the count stays at 1.
        Robolectric.buildActivity(ZadachaList.class).setup();
        settle();
        assertEquals(1, Collections.frequency(HelpdeskServer.calls(), "sd.example/connector.php act=setDeviceID"));

        // A message whose komanda is sync runs a full sync; a message with zd_id and texts posts a
        // notification with id 105 instead.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("komanda", "sync"));
        assertTrue(HelpdeskServer.calls().contains(SYNC));
        assertEquals("Не печатает принтер", query("SELECT nazvanie FROM zadacha WHERE _id=101"));

        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("zd_id", "105")
                .putExtra("shortText", "Сообщение диспетчера").putExtra("fullText", "Позвоните клиенту"));
        assertEquals("Сообщение диспетчера", title(notification(105)));
    }

    /**
     * Drops queued service intents, delivers the message as a broadcast, takes the intent the
     * receiver queued for GcmIntentService and runs handleIntent on a freshly built service, then
     * settles.
     */
    private void push(Intent message) {
        startedService(GcmIntentService.class); // drop earlier ones
        app().sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = startedService(GcmIntentService.class);
        assertNotNull(handed);
        Robolectric.buildIntentService(GcmIntentService.class, handed).create().handleIntent();
        settle();
    }

    @Test
    public void serverDeleteFlagsAndWholeContractOptionsAreApplied() throws Exception {
        ZadachaList list = loggedInList();
        // rows the device got before the server deleted them, and an option the server dropped
        exec("INSERT INTO kontragent(_id, nazvanie) VALUES (?, ?)", 6, "ООО «Закрыто»");
        // Row 2 gets a zadacha_rashod id the server does not keep, while row 1 comes from the
        // server, so after the sync only row 1 may remain.
        exec("INSERT INTO zadacha_rashod(_id, zadacha_id) VALUES (?, ?)", 2, 101);
        exec("INSERT INTO dogovor_opcii(dogovor_id, nazvanie) VALUES (?, ?)", "1", "Старая опция");
        menu(list, R.id.menu_sync);
        assertNull(query("SELECT _id FROM kontragent WHERE _id=6"));   // need_delete
        assertNull(query("SELECT _id FROM zadacha_rashod WHERE _id=2")); // deleted
        assertEquals("1", query("SELECT _id FROM zadacha_rashod WHERE _id=1"));
        // Options of contract 1 are replaced as a whole: the server's two options remain and the
        // locally inserted one is gone.
        assertEquals("2", query("SELECT count(*) FROM dogovor_opcii"));
        assertNull(query("SELECT _id FROM dogovor_opcii WHERE nazvanie=?", "Старая опция"));
    }

    @Test
    public void failedSyncKeepsTheLastSyncTime() throws Exception {
        ZadachaList list = loggedInList();
        menu(list, R.id.menu_sync);
        String last = prefs().getString("last_sync_time", "");
        HelpdeskServer.stop();
        // finally brings the server back even if the menu action throws, so later steps and tests
        // have a server.
        try {
            menu(list, R.id.menu_sync);
        } finally {
            HelpdeskServer.start();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Во время синхронизации произошла ошибка!"));
        assertTrue(notified("Во время синхронизации произошла ошибка!"));
        // A failed sync leaves last_sync_time as the last successful sync set it and puts
        // isSyncWork back to "0", so the next sync is not blocked.
        assertEquals(last, prefs().getString("last_sync_time", ""));
        assertEquals("0", prefs().getString("isSyncWork", ""));
    }

    @Test
    public void syncTheServerDoesNotAnswerKeepsTheLocalChanges() throws Exception {
        ZadachaList list = loggedInList();
        exec("INSERT INTO comment (_id, zadacha_id, comment_text, avtor_zapisi_id, data_zapisi, need_sync) VALUES (900, 101, ?, 2, ?, 1)",
                "Заменил кабель", "2024-03-01 10:00:00");
        exec("INSERT INTO status_temp (sotrudnik_id, zadacha_id, status_id, data_zapisi, need_sync) VALUES ('2', '101', '3', ?, 1)",
                "2024-03-01 10:00:00");
        // Neither an error status nor an unparseable 200 reply may clear pending local changes:
        // the comment keeps need_sync 1 and the queued status stays.
        for (int code : new int[]{500, 200}) { // an error status, then an answer that is no JSON
            HelpdeskServer.fail("/connector.php", code);
            menu(list, R.id.menu_sync);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Во время синхронизации произошла ошибка!"));
            assertEquals("1", query("SELECT need_sync FROM comment WHERE _id=900"));
            assertEquals("3", query("SELECT status_id FROM status_temp WHERE zadacha_id='101'"));
        }
        HelpdeskServer.fail("/connector.php", 0);
        menu(list, R.id.menu_sync);
        assertNotNull(serverRow("comment", "comment_text", "Заменил кабель"));
        assertEquals("3", serverRow("zadacha", "id", "101").get("status_id"));
        // Once a sync gets through, both changes reach the server and status_temp is emptied.
        assertNull(query("SELECT _id FROM status_temp"));
    }

    @Test
    public void syncStartedWhileAnotherRunsSendsNothing() throws Exception {
        logIn("ivanov", "12345");
        // With isSyncWork already "1", the comment saved below starts no globalSync and stays
        // pending, and the flag is left as it was.
        prefs().edit().putString("isSyncWork", "1").commit();
        int before = Collections.frequency(HelpdeskServer.calls(), SYNC);
        Intent open = new Intent(app(), ZadachaCommentAdd.class)
                .putExtra("zd_id", "101").putExtra("pid", "2").putExtra("is_close", "no");
        ZadachaCommentAdd add = Robolectric.buildActivity(ZadachaCommentAdd.class, open).setup().get();
        ((EditText) add.findViewById(R.id.comment_equip)).setText("Заменил кабель");
        press(add, "Сохранить");
        settle();
        assertEquals(before, Collections.frequency(HelpdeskServer.calls(), SYNC));
        assertEquals("1", query("SELECT need_sync FROM comment WHERE comment_text=?", "Заменил кабель"));
        assertEquals("1", prefs().getString("isSyncWork", ""));
    }

    @Test
    public void statusThatCannotBeSentIsKeptAndSentWithTheNextSync() throws Exception {
        ZadachaList list = loggedInList();
        menu(list, R.id.menu_sync);
        HelpdeskServer.stop();
        try {
            // opening my task in status 2 sends "received" (3)
            Robolectric.buildActivity(Zadacha.class, new Intent(app(), Zadacha.class).putExtra("zd_id", "101")).setup();
            settle();
        } finally {
            HelpdeskServer.start();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка смены статуса"));
        // The status that could not be sent waits in status_temp, marked need_sync 1 and last 1,
        // while the server still has 2 until the next sync sends it.
        assertEquals("3", query("SELECT status_id FROM status_temp WHERE zadacha_id='101' AND need_sync=1 AND last=1"));
        assertEquals("2", serverRow("zadacha", "id", "101").get("status_id"));
        menu(list, R.id.menu_sync);
        assertEquals("3", serverRow("zadacha", "id", "101").get("status_id"));
        assertNull(query("SELECT _id FROM status_temp"));
    }
}
