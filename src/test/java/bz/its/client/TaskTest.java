/*
 * Tests the task list and the task card against the stub server: filtering the list, taking a
 * task, moving it through its statuses, opening linked cards, and closing it with a rating. shown
 * selects a navigation filter on the list's action bar and reads the task ids from the adapter,
 * and ids reads the current rows without changing the filter. Local effects are checked with query
 * right after a click, and server effects with status after settle.
 */
package bz.its.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bz.its.client.Kontragent.Kontragent;
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Zadacha.Zadacha;
import bz.its.client.Zadacha.ZadachaCommentAdd;
import bz.its.client.Zadacha.ZadachaInfo;
import bz.its.client.ZadachaList.ZadachaList;
import stubserver.HelpdeskServer;

/** The task list, the task card, its status and its closing. */
public class TaskTest extends AppTest {

    /**
     * Relies on selecting the navigation item reloading the adapter before ids reads it.
     */
    private static List<String> shown(ZadachaList list, int filter) {
        list.getSupportActionBar().setSelectedNavigationItem(filter);
        return ids(list);
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(ZadachaList list) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = list.getListAdapter();
        // Each adapter item is a map, and its "id" entry is the task id shown.
        for (int i = 0; i < a.getCount(); i++) ids.add(((Map<String, String>) a.getItem(i)).get("id"));
        return ids;
    }

    private Zadacha open(String id) {
        return Robolectric.buildActivity(Zadacha.class, new Intent(app(), Zadacha.class).putExtra("zd_id", id))
                .setup().get();
    }

    private static String status(String id) throws Exception {
        // Reads the server's status for the task, as opposed to the local table read by query.
        return serverRow("zadacha", "id", id).get("status_id");
    }

    // Task list with "take": unassigned filter, tap a row, take it, the list reloads without it
    @Test
    public void takeFromUnassignedListReloadsList() throws Exception {
        ZadachaList list = syncedList();
        // Filter 5 lists the unassigned tasks, here 106 and 107.
        assertEquals(List.of("106", "107"), shown(list, 5));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(list.getListView()).performItemClick(0);
        Zadacha card = next(list, Zadacha.class);
        assertEquals("Задача #106", ((TextView) card.findViewById(R.id.id)).getText().toString());

        click(card, R.id.btn_action1);
        // Taking the task assigns it to user 2 and sets status 2 locally before any request is
        // sent.
        assertEquals("2", query("SELECT ispolnitel_id FROM zadacha WHERE _id=106"));
        assertEquals("2", query("SELECT status_id FROM zadacha WHERE _id=106"));
        settle();
        assertEquals("2", status("106"));
        // Taking a task sends a sync push through googlesend.php as well as the status change.
        assertTrue(HelpdeskServer.calls().contains("http://helpdesk.example/googlesend.php?komanda=sync"));
        assertTrue(HelpdeskServer.calls().contains("sd.helpdesk.example/connector.php act=setZadachaStatus"));

        // Any returned result makes the list reload under the same filter, now without the task
        // that was taken.
        shadowOf(list).receiveResult(new Intent(app(), Zadacha.class), 0, null);
        assertEquals(List.of("107"), ids(list));
        assertEquals(5, list.getSupportActionBar().getSelectedNavigationIndex());
    }

    // Status: make active, start, pause; each restarts the card and sends the status
    @Test
    public void makeActiveStartPause() throws Exception {
        syncedList();
        Zadacha card = open("101");   // status 2 and mine: opening accepts it (3)
        settle();
        assertEquals("3", status("101"));

        click(card, R.id.btn_action1);
        // The first action makes 101 the active task of user 2 and restarts the card, which next
        // picks up.
        assertEquals("101", query("SELECT zadacha_id FROM zadacha_aktivnaya WHERE sotrudnik_id=2"));
        card = next(card, Zadacha.class);
        click(card, R.id.btn_action1);
        // On the restarted card the same button starts work (status 4), and afterwards pauses it
        // (status 5).
        assertEquals("4", query("SELECT status_id FROM zadacha WHERE _id=101"));
        settle();
        assertEquals("4", status("101"));
        card = next(card, Zadacha.class);
        // Status 4 shows the second button.
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_action2).getVisibility());
        click(card, R.id.btn_action1);
        assertEquals("5", query("SELECT status_id FROM zadacha WHERE _id=101"));
        settle();
        assertEquals("5", status("101"));
    }

    // Task card: the Info tab shows the task; client, requester and object open their cards
    @Test
    public void infoTabOpensClientRequesterObject() {
        syncedList();
        Zadacha card = open("101");
        ZadachaInfo info = tab(card, "Информация", ZadachaInfo.class);
        assertEquals("Не печатает принтер", ((TextView) info.findViewById(R.id.nazvanie)).getText().toString());
        assertEquals("ООО «Ромашка»", ((TextView) info.findViewById(R.id.kontragent)).getText().toString());

        click(info, R.id.kontragent);
        Kontragent k = next(info, Kontragent.class);
        assertEquals("3", k.getIntent().getStringExtra("kontragent_id"));
        click(info, R.id.zayavitel);
        Intent requester = shadowOf(info).getNextStartedActivity();  // Sotrudnik's own tabs fail under Robolectric
        assertEquals(Sotrudnik.class.getName(), requester.getComponent().getClassName());
        assertEquals("4", requester.getStringExtra("sotrudnik_id"));
        click(info, R.id.object);
        assertEquals("2", next(info, bz.its.client.Object.Object.class).getIntent().getStringExtra("object_id"));
    }

    // Close the active task in progress: rating 0 refused, then status 6, no active task, sync
    @Test
    public void closeTaskWithRatingAndComment() throws Exception {
        syncedList();
        Zadacha card = open("102");  // ivanov's active task in status 4
        // The second button finishes the card and opens the comment screen in closing mode, where
        // the difficulty rating is visible.
        click(card, R.id.btn_action2);
        assertTrue(card.isFinishing());
        ZadachaCommentAdd close = next(card, ZadachaCommentAdd.class);
        assertEquals(View.VISIBLE, close.findViewById(R.id.slozhnost).getVisibility());
        ((EditText) close.findViewById(R.id.comment_equip)).setText("Готово");
        ((CheckBox) close.findViewById(R.id.do_remote_pvs)).setChecked(true);

        press(close, "Сохранить");
        // A rating of 0 is refused, and the status stays 4.
        assertEquals("Необходимо указать финальную сложность!", ShadowToast.getTextOfLatestToast());
        assertEquals("4", query("SELECT status_id FROM zadacha WHERE _id=102"));

        ((RatingBar) close.findViewById(R.id.slozhnost)).setRating(3);
        press(close, "Сохранить");
        assertEquals("6", query("SELECT status_id FROM zadacha WHERE _id=102"));
        // The remote checkbox is stored as is_remote 1, and the active task is reset to -1.
        assertEquals("1", query("SELECT is_remote FROM zadacha WHERE _id=102"));
        assertEquals("-1", query("SELECT zadacha_id FROM zadacha_aktivnaya WHERE sotrudnik_id=2"));
        assertTrue(close.isFinishing());
        settle();
        assertEquals("6", status("102"));
        assertNotNull(serverRow("comment", "comment_text", "Готово"));
    }

    // Active task: drawer "Активная задача" opens the active task, or says none is chosen
    @Test
    public void drawerOpensActiveTask() {
        ZadachaList list = syncedList();
        press(list, "Активная задача");
        assertEquals("102", next(list, Zadacha.class).getIntent().getStringExtra("zd_id"));

        // -1 in zadacha_aktivnaya means no active task, so the drawer shows a toast instead of
        // opening a card.
        exec("UPDATE zadacha_aktivnaya SET zadacha_id='-1'");
        press(list, "Активная задача");
        assertEquals("Активная задача не выбрана!", ShadowToast.getTextOfLatestToast());
    }

    // Rule: the plan filters pick today's, tomorrow's, other dated and undated open tasks
    @Test
    public void planFiltersPickTheirRows() {
        ZadachaList list = syncedList();
        // Assigns four tasks to user 2 with plans for today, tomorrow and a past date, and leaves
        // 107's plan unchanged. Filters 0 to 3 then pick one task each, and filter 4 lists all
        // four.
        exec("UPDATE zadacha SET ispolnitel_id='2', plan=CASE _id"
                + " WHEN 101 THEN date('now','+4 hours')||' 09:00:00'"
                + " WHEN 102 THEN date('now','1 days','+4 hours')||' 18:30:00'"
                + " WHEN 106 THEN '2020-01-15 10:00:00' ELSE plan END WHERE _id IN (101,102,106,107)");
        assertEquals(List.of("101"), shown(list, 0));
        assertEquals(List.of("102"), shown(list, 1));
        assertEquals(List.of("106"), shown(list, 2));
        assertEquals(List.of("107"), shown(list, 3));
        assertEquals(List.of("101", "106", "107", "102"), shown(list, 4));
        assertEquals(List.of("103"), shown(list, 6));
    }
}
