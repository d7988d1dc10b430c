/*
 * Exercises the task card's edit screens and the two creation screens end to end: each step
 * changes local tables through the UI, settles, and then checks the stub server's rows or the
 * request log. Card tabs are reached through tabOf, which opens a Zadacha card for a task id and
 * picks a tab by its label. Dialog results are read by reflection, date and time pickers are
 * driven through their fragments, and the barcode scanner is made resolvable by registering a fake
 * capture activity. Server failures are switched on with HelpdeskServer.fail(path, 500) and off
 * again with code 0.
 */
package bz.its.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import bz.its.client.Element.Element;
import bz.its.client.ElementAdd.ElementAdd;
import bz.its.client.Scan.IntentIntegrator;
import bz.its.client.Utils.CommonUtilities;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.Zadacha.ZadachaComment;
import bz.its.client.Zadacha.ZadachaCommentAdd;
import bz.its.client.Zadacha.ZadachaElement;
import bz.its.client.Zadacha.ZadachaInfo;
import bz.its.client.Zadacha.ZadachaKartridzh;
import bz.its.client.ZadachaAdd.ZadachaAdd;
import bz.its.client.ZadachaList.ZadachaList;
import bz.its.client.ZayavkaAdd.ZayavkaAdd;
import stubserver.HelpdeskServer;

/** Plan, comments, elements and cartridges of a task; new task and new request. */
public class TaskAddTest extends AppTest {

    /**
     * Builds a fresh card every call, so a tab that finished itself can be opened again.
     */
    private <T extends Activity> T tabOf(String id, String tag, Class<T> screen) {
        Zadacha card = Robolectric.buildActivity(Zadacha.class,
                new Intent(app(), Zadacha.class).putExtra("zd_id", id)).setup().get();
        return tab(card, tag, screen);
    }

    /**
     * Reads the dialog's mMessageView field by reflection; this throws if the latest dialog has no
     * field of that name.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) ReflectionHelpers.getField(d, "mMessageView")).getText().toString();
    }

    // Plan: today, tomorrow, no date; each saved and synced
    @Test
    public void planTodayTomorrowNoDate() throws Exception {
        syncedList();
        // Each case pairs a button label with a SQLite expression for the expected plan. The first
        // two use the database's own clock shifted by four hours, and the last gives the all-zero
        // timestamp stored for an undated plan.
        String[][] cases = {{"Сегодня", "date('now','+4 hours')"}, {"Завтра", "date('now','1 days','+4 hours')"},
                {"Без даты", "'0000-00-00 00:00:00'"}};
        for (String[] c : cases) {
            // Pressing a plan button finishes the Info tab, so each case reopens the card.
            ZadachaInfo info = tabOf("101", "Информация", ZadachaInfo.class);
            press(info, c[0]);
            assertTrue(info.isFinishing());
            String plan = query("SELECT plan FROM zadacha WHERE _id=101");
            // Evaluating the expected expression in the same database keeps the comparison right
            // whatever day the test runs.
            assertEquals(query("SELECT " + c[1]), plan);
            settle();
            assertEquals(plan, serverRow("zadacha", "id", "101").get("plan"));
        }
    }

    // Plan: a picked date and time, saved zero-padded
    @Test
    public void planPickedDateAndTime() throws Exception {
        syncedList();
        ZadachaInfo info = tabOf("101", "Информация", ZadachaInfo.class);
        press(info, "Дата");
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) info.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month argument is zero-based, so (2030, 2, 5) is 5 March 2030, which matches the
        // stored "2030-03-05".
        date.onDayOfMonthSelected(2030, 2, 5);
        date.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) info.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // Accepting the time dialog unchanged must give 12:00:00, and the plan is saved
        // zero-padded as "2030-03-05 12:00:00".
        time.getDialog().findViewById(R.id.ok).performClick();
        assertEquals("2030-03-05 12:00:00", query("SELECT plan FROM zadacha WHERE _id=101"));
        settle();
        assertEquals("2030-03-05 12:00:00", serverRow("zadacha", "id", "101").get("plan"));
    }

    // Comments listed; a new one written, synced, and the list reloads
    @Test
    public void addComment() throws Exception {
        syncedList();
        ZadachaComment comments = tabOf("101", "Комментарии", ZadachaComment.class);
        assertEquals(2, comments.getListAdapter().getCount());
        press(comments, "Добавить комментарий");
        ZadachaCommentAdd add = next(comments, ZadachaCommentAdd.class);
        // The difficulty rating is hidden for an ordinary comment; TaskTest shows it visible when
        // closing a task.
        assertEquals(View.GONE, add.findViewById(R.id.slozhnost).getVisibility());
        ((EditText) add.findViewById(R.id.comment_equip)).setText("Заменил ролик");
        press(add, "Сохранить");
        assertEquals("Заменил ролик", query("SELECT comment_text FROM comment WHERE zadacha_id=101 AND need_sync=1"));
        settle();
        assertNotNull(serverRow("comment", "comment_text", "Заменил ролик"));
        // Handing back a result for request code 1 makes the comment tab reload, so the new
        // comment raises the count from 2 to 3.
        shadowOf(comments).receiveResult(new Intent(app(), ZadachaCommentAdd.class), 1, new Intent());
        assertEquals(3, comments.getListAdapter().getCount());
    }

    // Elements by type; tap opens Element; add opens ElementAdd
    @Test
    public void elementsByTypeOpenAndAdd() {
        syncedList();
        ZadachaElement elements = tabOf("101", "Компьютеры", ZadachaElement.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, elements.getListAdapter().getCount());
        ((IcsSpinner) elements.findViewById(R.id.spinner_tip)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, elements.getListAdapter().getCount());

        shadowOf(elements.getListView()).performItemClick(0);
        Intent open = shadowOf(elements).getNextStartedActivity();
        assertEquals(Element.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("element_id"));
        click(elements, R.id.AddEquipment);
        Intent add = shadowOf(elements).getNextStartedActivity();  // ElementAdd itself: see DirectoryTest
        assertEquals(ElementAdd.class.getName(), add.getComponent().getClassName());
        // Adding an element is opened for the task's client, kontragent 3.
        assertEquals("3", add.getStringExtra("kontragent_id"));
    }

    // Cartridges: a scanned barcode handed back fills the field; add links the cartridge; a tap toggles it
    @Test
    public void cartridgeScannedAddedAndToggled() {
        syncedList();
        // Registers a capture activity with the SCAN action and default category, so the scan
        // intent resolves and pressing "Сканировать" starts it for a result.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);

        ZadachaKartridzh kart = tabOf("106", "Картриджи", ZadachaKartridzh.class);
        assertEquals(0, kart.getListAdapter().getCount());
        press(kart, "Добавить картридж");
        ((EditText) kart.findViewById(R.id.kartridzh_add_shtrih)).setText("11");
        press(kart, "Добавить");
        assertEquals("Картридж по данному штрих-коду не найден!", ShadowToast.getTextOfLatestToast());

        press(kart, "Сканировать");
        ShadowActivity.IntentForResult scan = shadowOf(kart).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scanned code comes back under SCAN_RESULT with the request code IntentIntegrator
        // uses, and it fills the barcode field and shows the panel.
        shadowOf(kart).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000000011"));
        assertEquals("4600000000011", ((TextView) kart.findViewById(R.id.kartridzh_add_shtrih)).getText().toString());
        assertEquals(View.VISIBLE, kart.findViewById(R.id.kartridzh_panel).getVisibility());
        press(kart, "Добавить");
        // Adding links cartridge element 4 to task 106.
        assertEquals("4", query("SELECT element_id FROM zadacha_element WHERE zadacha_id=106"));
        assertEquals(1, kart.getListAdapter().getCount());

        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(kart.getListView()).performItemClick(0);
        // A tap on the linked cartridge sets element 4 to status 3 and marks it for sync.
        assertEquals("3", query("SELECT status_id FROM element WHERE _id=4 AND need_sync=1"));
    }

    // the cartridge tab screen (nothing opens it): a description with ", " still toggles its row
    @Test
    public void cartridgeTabTogglesARowWhoseDescriptionHasACommaAndSpace() throws Exception {
        syncedList();
        // The description now contains ", ", and a tap on the row must still find element 4.
        exec("UPDATE element SET opisanie=? WHERE _id=4", "Картридж HP, чёрный");
        bz.its.client.TabView.KartridzhTabActivity kart = Robolectric.buildActivity(bz.its.client.TabView.KartridzhTabActivity.class,
                new Intent().putExtra("zd_id", "101")).setup().get();
        shadowOf(kart.getListView()).performItemClick(0);
        assertEquals("3", query("SELECT status_id FROM element WHERE _id=4 AND need_sync=1"));
    }

    // New task: drawer → new task; the server's id shown
    @Test
    public void newTaskFromDrawer() throws Exception {
        ZadachaList list = syncedList();
        press(list, "Новая задача");
        ZadachaAdd add = next(list, ZadachaAdd.class);
        shadowOf(Looper.getMainLooper()).idle();
        CommonUtilities.selectSpinnerItemByValue((IcsSpinner) add.findViewById(R.id.kontragent), "3");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.addZayavkaNazvanie)).setText("Настроить сканер");
        // The first send meets a 500 and shows a "not created" dialog; clearing the failure lets
        // the second send go through.
        HelpdeskServer.fail("/connector.php", 500);
        press(add, "Отправить");
        settle();
        assertTrue(dialogText().startsWith("Задача не создана"));
        HelpdeskServer.fail("/connector.php", 0);
        press(add, "Отправить");
        settle();
        assertTrue(HelpdeskServer.calls().contains("sd.helpdesk.example/connector.php act=addZadacha"));
        Map<String, String> row = serverRow("zadacha", "nazvanie", "Настроить сканер");
        assertEquals("3", row.get("kontragent_id"));
        // The success dialog must carry the id the server gave the new row.
        assertTrue(dialogText().startsWith("Задача №" + row.get("id") + " успешно создана"));
    }

    // New request: drawer → new request; an empty title refused; the server's id shown
    @Test
    public void newRequestFromDrawer() throws Exception {
        ZadachaList list = syncedList();
        press(list, "Новая заявка");
        ZayavkaAdd add = next(list, ZayavkaAdd.class);
        shadowOf(Looper.getMainLooper()).idle();
        CommonUtilities.selectSpinnerItemByValue((IcsSpinner) add.findViewById(R.id.kontragent), "4");
        shadowOf(Looper.getMainLooper()).idle();
        // With no title, the send is refused by a toast, before any server failure is set.
        press(add, "Отправить");
        assertEquals("Заявка не создана.\r\nЗаполните обязательные поля!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.addZayavkaNazvanie)).setText("Не работает касса 2");
        HelpdeskServer.fail("/connector.php", 500);
        press(add, "Отправить");
        settle();
        assertTrue(dialogText().startsWith("Заявка не создана"));
        HelpdeskServer.fail("/connector.php", 0);
        press(add, "Отправить");
        settle();
        assertTrue(HelpdeskServer.calls().contains("sd.helpdesk.example/connector.php act=addZayavka"));
        Map<String, String> row = serverRow("zadacha", "nazvanie", "Не работает касса 2");
        assertEquals("4", row.get("kontragent_id"));
        assertTrue(dialogText().startsWith("Заявка №" + row.get("id") + " успешно создана"));
    }
}
