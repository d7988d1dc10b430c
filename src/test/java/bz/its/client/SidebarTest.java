/*
 * Drives the navigation drawer, the options menu, the who-is-where and fuel lists and the profile
 * screen after a sync, using helpers from AppTest. press chooses a drawer entry by its label, and
 * next returns the activity a screen started, so each check follows the started intent. The
 * profile test changes two spinners in the information tab and checks the local rows marked for
 * sync. It then saves and settles so the server rows can be compared.
 */
package bz.its.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;


import org.junit.Test;
import org.robolectric.Robolectric;

import bz.its.client.ElementAdd.ElementAdd;
import bz.its.client.ElementList.ElementList;
import bz.its.client.KontragentList.KontragentList;
import bz.its.client.KtoGdeList.KtoGdeList;
import bz.its.client.Polzovatel.Polzovatel;
import bz.its.client.Polzovatel.PolzovatelInfo;
import bz.its.client.RashodAdd.RashodAdd;
import bz.its.client.RashodList.RashodList;
import bz.its.client.SotrudnikList.SotrudnikList;
import bz.its.client.Toplivo.Toplivo;
import bz.its.client.Utils.LoaderImageView;
import bz.its.client.ZadachaAdd.ZadachaAdd;
import bz.its.client.ZadachaList.ZadachaList;
import bz.its.client.ZayavkaAdd.ZayavkaAdd;
import stubserver.HelpdeskServer;

/** Who is where, my profile, fuel, the drawer and menu. */
public class SidebarTest extends AppTest {

    // Drawer and menu
    @Test
    public void drawerOpensEveryScreenMenuLinksAndHeader() throws Exception {
        ZadachaList list = syncedList();
        assertEquals("Иван Иванов", ((TextView) list.findViewById(R.id.sotrudnik_fi)).getText().toString());
        // The header photo is fetched from the server, and the stub's call log must show the
        // user's image path.
        assertNotNull(((LoaderImageView) list.findViewById(R.id.sotrudnik_photo)).getDrawable());
        assertTrue(HelpdeskServer.calls().toString().contains("images/users_photo/ivanov.png"));

        // Each entry pairs a drawer label with the activity it must start; the transport and fuel
        // entries both open Toplivo.
        Object[][] items = {{"Новая задача", ZadachaAdd.class}, {"Новая заявка", ZayavkaAdd.class},
                {"Контрагенты", KontragentList.class}, {"Оборудование", ElementList.class},
                {"Добавить элемент", ElementAdd.class}, {"Сотрудники", SotrudnikList.class},
                {"Кто где", KtoGdeList.class}, {"Мой профиль", Polzovatel.class}, {"Расходы", RashodList.class},
                {"Добавить расход", RashodAdd.class}, {"Транспорт", Toplivo.class}, {"Топливо", Toplivo.class}};
        for (Object[] i : items) {
            // SotrudnikList is the starting screen, except for its own entry, which is pressed
            // from KtoGdeList; pressing the current screen's entry starts nothing, as checked
            // below.
            Activity from = Robolectric.buildActivity((Class<? extends Activity>) (i[1] == SotrudnikList.class ? KtoGdeList.class : SotrudnikList.class)).setup().get();
            press(from, (String) i[0]);
            Intent started = shadowOf(from).getNextStartedActivity();
            assertNotNull((String) i[0], started);
            // The label is the failure message, so a broken entry is named in the report.
            assertEquals((String) i[0], ((Class<?>) i[1]).getName(), started.getComponent().getClassName());
        }
        SotrudnikList staff = Robolectric.buildActivity(SotrudnikList.class).setup().get();
        press(staff, "Сотрудники");
        // The current screen's entry is ignored: no intent is started and the screen stays open.
        assertNull(shadowOf(staff).getNextStartedActivity());
        assertFalse(staff.isFinishing());
        press(staff, "Задачи");
        assertEquals(ZadachaList.class.getName(), shadowOf(staff).getNextStartedActivity().getComponent().getClassName());

        // Options menu items are fired through the window by menu id, without opening the menu.
        staff.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_beta, 0);
        Intent site = shadowOf(staff).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://helpdesk.example", site.getDataString());
        staff.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_google_play, 0);
        assertEquals("http://market.android.com/details?id=bz.its.client",
                shadowOf(staff).getNextStartedActivity().getDataString());
    }

    // Who is where and fuel
    @Test
    public void whoIsWhereOpensTheMapAndFuelListsBalances() {
        ZadachaList start = syncedList();
        press(start, "Кто где");
        KtoGdeList who = next(start, KtoGdeList.class);
        ListView lv = who.getListView();
        // Two people are listed; row 1 is the second, whose click is tested below.
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Петров Пётр Петрович", ((TextView) row.findViewById(R.id.fio)).getText().toString());
        lv.performItemClick(row, 1, 1);
        Intent map = shadowOf(who).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI with both coordinates given to four decimal places.
        assertEquals("geo:55.7700,37.6300", map.getDataString());

        // The drawer is also available on the who-is-where screen.
        press(who, "Топливо");
        Toplivo fuel = next(who, Toplivo.class);
        View first = fuel.getListView().getAdapter().getView(0, null, fuel.getListView());
        assertEquals("Иванов Иван Иванович", ((TextView) first.findViewById(R.id.fio)).getText().toString());
        // The fuel balance is shown as a decimal string.
        assertEquals("23.5", ((TextView) first.findViewById(R.id.ostatok)).getText().toString());
        assertEquals(2, fuel.getListView().getAdapter().getCount());
    }

    // My profile
    @Test
    public void profileStatusAndRoleAreSavedAndSynced() throws Exception {
        ZadachaList start = syncedList();
        press(start, "Мой профиль");
        Polzovatel profile = next(start, Polzovatel.class);
        TabHost host = (TabHost) profile.findViewById(android.R.id.tabhost);
        // The tab's content intent is launched on its own, so the information screen's views can
        // be driven directly.
        Intent tab = shadowOf(shadowOf(host).getSpecByTag("Информация")).getContentAsIntent();
        PolzovatelInfo info = Robolectric.buildActivity(PolzovatelInfo.class, tab).setup().get();
        idle();
        ((IcsSpinner) info.findViewById(R.id.sotrudnik_status)).setSelection(2); // Отсутствует
        ((IcsSpinner) info.findViewById(R.id.sotrudnik_role)).setSelection(1);   // Удалённый специалист
        idle();
        // Spinner changes are written at once, before Save: each stored id is one more than the
        // chosen position (2 becomes 3, 1 becomes 2) with need_sync 1, and the role also goes to
        // preferences.
        assertEquals("3|1", query("SELECT status_id||'|'||need_sync FROM sotrudnik_status_id WHERE sotrudnik_id='2'"));
        assertEquals("2|1", query("SELECT role_id||'|'||need_sync FROM sotrudnik_role_id WHERE sotrudnik_id='2'"));
        assertEquals("2", app().getSharedPreferences("itsd", 0).getString("role_id", ""));
        find(profile.getWindow().getDecorView(), "Сохранить").performClick();
        assertTrue(profile.isFinishing());
        // settle lets the sync started by the save finish, so the server rows can be compared.
        settle();
        assertEquals("3", serverRow("sotrudnik_status_id", "sotrudnik_id", "2").get("status_id"));
        assertEquals("2", serverRow("sotrudnik_role_id", "sotrudnik_id", "2").get("role_id"));
    }
}
