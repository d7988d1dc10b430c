/*
 * Robolectric tests that walk the directory screens as a user would: a synced task list opens
 * lists through drawer items, tapped rows open cards, and each tab is started from the intent its
 * card gave it. Results are read from views, from the app's database through query and from the
 * server replacement through serverRow, so the expected names, row orders and ids all come from
 * its seed data. Edits that sync are checked on both sides after settle has run the queued
 * background work.
 */
package bz.its.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import bz.its.client.Element.Element;
import bz.its.client.Element.ElementComment;
import bz.its.client.Element.ElementInfo;
import bz.its.client.ElementAdd.ElementAdd;
import bz.its.client.ElementList.ElementList;
import bz.its.client.Kontragent.Kontragent;
import bz.its.client.Kontragent.KontragentDogovor;
import bz.its.client.Kontragent.KontragentInfo;
import bz.its.client.KontragentList.KontragentList;
import bz.its.client.Object.ObjectInfo;
import bz.its.client.Sotrudnik.Sotrudnik;
import bz.its.client.Sotrudnik.SotrudnikInfo;
import bz.its.client.SotrudnikList.SotrudnikList;
import bz.its.client.TabView.ElementTabActivity;
import bz.its.client.TabView.ObjectTabActivity;
import bz.its.client.TabView.SotrudnikTabActivity;
import bz.its.client.TabView.ZadachiTabActivity;
import bz.its.client.ZadachaList.ZadachaList;

/** Clients, equipment, add element, staff, object card; and the list filters. */
public class DirectoryTest extends AppTest {

    /** Opens a drawer item of a Sidebar screen by its text and starts the screen it asks for. */
    private <T extends Activity> T drawer(Activity from, String item, Class<T> screen) {
        // press fails the test when no view shows the text, and next fails unless the screen
        // started is exactly this class; idle then runs what the new screen posted.
        press(from, item);
        T next = next(from, screen);
        idle();
        return next;
    }

    /**
     * Builds each row from the adapter with no recycled view, so rows the ListView has not laid
     * out are read too, and joins their texts with ';' after each: rows "A" and "B" give "A;B;",
     * an empty list gives "".
     */
    private static String rows(ListView lv, int id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            s.append(((TextView) row.findViewById(id)).getText()).append(';');
        }
        return s.toString();
    }

    /**
     * Fires the list's item-click handling with a freshly built row, passing the position also as
     * the id.
     */
    private static void tap(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The card a tapped row opened, asked for with a request code so the list hears of the return. */
    private static <T extends Activity> T card(Activity list, Class<T> screen) {
        // Peeking leaves the intent queued for next; a plain startActivity records a request code
        // of -1, which this check rejects.
        assertTrue("no result asked", shadowOf(list).peekNextStartedActivityForResult().requestCode >= 0);
        return next(list, screen);
    }

    /** Back from the card: the list gets its result. */
    private static void back(Activity list, Activity card) {
        // The card's own intent lets the list match the result to its request; RESULT_CANCELED is
        // the result an activity returns when it sets none, as on back.
        shadowOf(list).receiveResult(card.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
    }

    private static void filter(SherlockListActivity list, int position) {
        // Choosing an action bar navigation item calls the list's navigation listener; the
        // positions used in the tests are indexes into those items, so they depend on their order.
        list.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
    }

    // Clients: filters, card, its intents and tabs
    @Test
    public void clientCardShowsInfoWithItsIntentsAndEveryTab() {
        KontragentList list = drawer(syncedList(), "Контрагенты", KontragentList.class);
        // The list as opened shows two clients, so position 1 below is ООО «Ромашка».
        assertEquals("ИП Васильев;ООО «Ромашка»;", rows(list.getListView(), R.id.kontragent));
        tap(list.getListView(), 1);
        Kontragent card = next(list, Kontragent.class);
        assertEquals("ООО «Ромашка»", text(card, R.id.nazvanie));

        KontragentInfo info = tab(card, "Информация", KontragentInfo.class);
        assertEquals("ул. Ленина, 10", text(info, R.id.adres));
        // A phone tap starts ACTION_CALL with a tel: URI built from the stored number.
        click(info, R.id.telefon);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+7 900 000-00-03", call.getData().toString());
        click(info, R.id.email);
        // The email tap starts a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@romashka.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(info, R.id.adres);
        assertEquals("geo:55.7600,37.6200", shadowOf(info).getNextStartedActivity().getData().toString());
        // a client with no phone or coordinates: the taps do nothing
        exec("UPDATE kontragent SET telefon=NULL, lat=NULL WHERE _id=3");
        // The tab is started again so the info screen reads the changed row.
        info = tab(card, "Информация", KontragentInfo.class);
        click(info, R.id.telefon);
        click(info, R.id.adres);
        // Neither tap started a screen, as both values are now NULL.
        assertNull(shadowOf(info).getNextStartedActivity());

        ZadachiTabActivity tasks = tab(card, "Задачи", ZadachiTabActivity.class);
        // Task 101 is among this client's tasks in the seed data.
        assertTrue(rows((ListView) tasks.findViewById(R.id.list), R.id.zd_id).contains("101"));
        ElementTabActivity elements = tab(card, "Элементы", ElementTabActivity.class);
        assertEquals("ПК бухгалтерии;Принтер HP;Картридж HP CE285A;",
                rows(elements.getListView(), R.id.nazvanie));
        ObjectTabActivity objects = tab(card, "Объекты", ObjectTabActivity.class);
        assertEquals("Офис на Ленина;Склад;", rows(objects.getListView(), R.id.nazvanie));
        SotrudnikTabActivity staff = tab(card, "Сотрудники", SotrudnikTabActivity.class);
        assertEquals("Сидорова Анна Сергеевна;", rows(staff.getListView(), R.id.fio));
        KontragentDogovor dogovor = tab(card, "Картриджи", KontragentDogovor.class);
        assertEquals("Абонентское обслуживание", text(dogovor, R.id.dogovor_name));
        assertEquals("Заправка картриджей;Выезд в нерабочее время;",
                rows((ListView) dogovor.findViewById(R.id.list), R.id.opcii_name));

        tap(list.getListView(), 0); // a client without a contract has no contract tab
        Kontragent other = next(list, Kontragent.class);
        assertNull(shadowOf((TabHost) other.findViewById(android.R.id.tabhost)).getSpecByTag("Картриджи"));
    }

    // Equipment: by type, card, comment saved and synced
    @Test
    public void elementCardCommentIsSavedAndSynced() throws Exception {
        ElementList list = drawer(syncedList(), "Оборудование", ElementList.class);
        tap(list.getListView(), 1);
        // card also checks that the element card was asked for with a request code, which back
        // relies on later.
        Element card = card(list, Element.class);
        assertEquals("ПК бухгалтерии", text(card, R.id.nazvanie));
        card.restartTabHost(); // rebuilt on its tab, for the same client
        // The first screen the rebuilt tab host started carries kontragent_id 3, the id of ООО
        // «Ромашка» in the seed data.
        assertEquals("3", shadowOf((Activity) card).getNextStartedActivity().getStringExtra("kontragent_id"));
        ElementInfo info = tab(card, "Информация", ElementInfo.class);
        assertEquals("Intel i5, 8 ГБ, SSD 256 ГБ", text(info, R.id.info));
        tab(card, "Задачи", ZadachiTabActivity.class);

        ElementComment comment = tab(card, "Комментарий", ElementComment.class);
        assertEquals("Компьютер бухгалтера", text(comment, R.id.read_comment));
        // This click shows the editor; saving then shows a toast and puts the new text in the
        // read-only view at once.
        click(comment, R.id.show_editor);
        ((EditText) comment.findViewById(R.id.edit_comment)).setText("Заменён блок питания");
        click(comment, R.id.save_comment);
        assertEquals("Комментарий сохранен", ShadowToast.getTextOfLatestToast().trim());
        assertEquals("Заменён блок питания", text(comment, R.id.read_comment));
        // settle runs the queued background work; afterwards the server row with id 2 and the
        // local row must both hold the new text.
        settle();
        assertEquals("Заменён блок питания", serverRow("element", "id", "2").get("comment"));
        assertEquals("Заменён блок питания", query("SELECT comment FROM element WHERE _id=2"));
        // The list must show a name changed while the card was open once the card's result reaches
        // it.
        exec("UPDATE element SET nazvanie=? WHERE _id=2", "ПК главбуха");
        back(list, card);
        assertTrue(rows(list.getListView(), R.id.nazvanie).contains("ПК главбуха"));
    }

    // Add element: from the drawer button an element without name and comment is refused
    @Test
    public void elementWithoutNameAndCommentIsRefused() {
        ElementAdd add = drawer(syncedList(), "Добавить элемент", ElementAdd.class);
        ((EditText) add.findViewById(R.id.opisanie)).setText("Только описание");
        press(add, "Сохранить");
        // A refused save shows the toast, keeps the screen open and writes no row.
        assertEquals("Введите название,коментарий и описание", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertNull(query("SELECT _id FROM element WHERE opisanie=?", "Только описание"));
    }

    // Add element from an employee's elements tab; staff list and card
    @Test
    public void staffCardAndElementAddedFromItsTabWithClientPreselected() throws Exception {
        SotrudnikList list = drawer(syncedList(), "Сотрудники", SotrudnikList.class);
        filter(list, 3); // ООО «Ромашка»
        assertEquals("Сидорова Анна Сергеевна;", rows(list.getListView(), R.id.fio));
        tap(list.getListView(), 0);
        Sotrudnik card = next(list, Sotrudnik.class);
        assertEquals("Сидорова Анна Сергеевна", text(card, R.id.ispolnitel));
        SotrudnikInfo info = tab(card, "Информация", SotrudnikInfo.class);
        assertEquals("Бухгалтер", text(info, R.id.sotrudnik_dolg));
        ZadachiTabActivity tasks = tab(card, "Задачи", ZadachiTabActivity.class);
        assertTrue(rows((ListView) tasks.findViewById(R.id.list), R.id.zd_id).contains("101"));

        ElementTabActivity elements = tab(card, "Элементы", ElementTabActivity.class);
        // Adding from an employee's elements tab opens ElementAdd with the employee's client
        // already chosen in its client spinner.
        click(elements, R.id.AddEquipment);
        ElementAdd add = next(elements, ElementAdd.class);
        idle();
        assertEquals("ООО «Ромашка»", spinnerText(add, R.id.kontragent));
        ((EditText) add.findViewById(R.id.nazvanie)).setText("Сканер");
        press(add, "Сохранить");
        assertTrue(add.isFinishing());
        // The new row holds client 3 and need_sync 2, read as one string "3|2" by concatenating in
        // SQL; after settle the server has it with the same client.
        assertEquals("3|2", query("SELECT kontragent_id||'|'||need_sync FROM element WHERE nazvanie=?", "Сканер"));
        settle();
        assertEquals("3", serverRow("element", "nazvanie", "Сканер").get("kontragent_id"));
    }

    private static String spinnerText(Activity a, int id) {
        // Reads the android.R.id.text1 view inside the spinner's selected row.
        IcsSpinner s = (IcsSpinner) a.findViewById(id);
        return ((TextView) s.getSelectedView().findViewById(android.R.id.text1)).getText().toString();
    }

    // Employee card from ElementInfo (no client); object card from ElementInfo, SotrudnikInfo, objects tab
    @Test
    public void employeeAndObjectCardsOpenedFromElementInfo() {
        ElementList list = drawer(syncedList(), "Оборудование", ElementList.class);
        tap(list.getListView(), 1);
        ElementInfo info = tab(next(list, Element.class), "Информация", ElementInfo.class);

        // The employee link of an element's info opens the employee card; its info tab's object
        // link, in turn, opens the object card.
        click(info, R.id.element_sotrudnik);
        Sotrudnik employee = next(info, Sotrudnik.class);
        ZadachiTabActivity tasks = tab(employee, "Задачи", ZadachiTabActivity.class);
        assertTrue(rows((ListView) tasks.findViewById(R.id.list), R.id.zd_id).contains("101"));
        SotrudnikInfo sInfo = tab(employee, "Информация", SotrudnikInfo.class);
        click(sInfo, R.id.object);
        ObjectInfo objectInfo = tab(next(sInfo, bz.its.client.Object.Object.class), "Информация", ObjectInfo.class);
        assertEquals("ул. Ленина, 10", text(objectInfo, R.id.adres));

        // The same info screen opens the object card directly; Офис на Ленина holds the same three
        // elements as the client's elements tab.
        click(info, R.id.object);
        bz.its.client.Object.Object object = next(info, bz.its.client.Object.Object.class);
        assertEquals("Офис на Ленина", text(object, R.id.nazvanie));
        ElementTabActivity elements = tab(object, "Элементы", ElementTabActivity.class);
        assertEquals("ПК бухгалтерии;Принтер HP;Картридж HP CE285A;", rows(elements.getListView(), R.id.nazvanie));
        tab(object, "Задачи", ZadachiTabActivity.class);
        tab(object, "Сотрудники", SotrudnikTabActivity.class);

        // Row 1 of the client's objects tab is Склад, matching the order the objects tab showed in
        // the first test.
        click(info, R.id.kontragent);
        ObjectTabActivity objects = tab(next(info, Kontragent.class), "Объекты", ObjectTabActivity.class);
        tap(objects.getListView(), 1);
        assertEquals("Склад", text(next(objects, bz.its.client.Object.Object.class), R.id.nazvanie));
    }

    // the price list (opened by the goods screen of a task, which nothing opens): filter by name
    @Test
    public void priceListOpensAndFiltersByName() {
        // Called only so the database holds the synced data; PriceNix is then built directly.
        syncedList();
        bz.its.client.PriceNix.PriceNix prices = org.robolectric.Robolectric.buildActivity(bz.its.client.PriceNix.PriceNix.class).setup().get();
        android.widget.ExpandableListView lv = (android.widget.ExpandableListView) prices.findViewById(R.id.price_nix_list);
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        ((EditText) prices.findViewById(R.id.price_nix_filter)).setText("Canon");
        press(prices, "Найти");
        // Polls for up to 50 half-second steps of the looper clock until the filtered list has one
        // group, as the search may finish later than the click.
        for (int i = 0; i < 50 && lv.getExpandableListAdapter().getGroupCount() != 1; i++) idle();
        assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(0));
    }

    // rules: the filters of the three lists
    @Test
    public void listFiltersPickTheirRows() {
        ZadachaList start = syncedList();
        KontragentList clients = drawer(start, "Контрагенты", KontragentList.class);
        // Each of positions 1 to 3 leaves a single client, the last being the '---' entry.
        filter(clients, 1);
        assertEquals("ЗАО «Архив»;", rows(clients.getListView(), R.id.kontragent));
        filter(clients, 2);
        assertEquals("ООО «ИТ Сервис»;", rows(clients.getListView(), R.id.kontragent));
        filter(clients, 3);
        assertEquals("---;", rows(clients.getListView(), R.id.kontragent));

        SotrudnikList staff = drawer(clients, "Сотрудники", SotrudnikList.class);
        assertEquals(4, staff.getListView().getAdapter().getCount()); // all but the '---' client's
        filter(staff, 1); // ИП Васильев
        assertEquals("Кузнецов Олег Павлович;", rows(staff.getListView(), R.id.fio));
        filter(staff, 2); // ООО «ИТ Сервис»
        assertEquals("Иванов Иван Иванович;Петров Пётр Петрович;", rows(staff.getListView(), R.id.fio));

        ElementList elements = drawer(staff, "Оборудование", ElementList.class);
        // Six elements without a filter; positions 2 and 3 each leave a single one.
        assertEquals(6, elements.getListView().getAdapter().getCount());
        filter(elements, 2); // Принтер
        assertEquals("Принтер HP;", rows(elements.getListView(), R.id.nazvanie));
        filter(elements, 3);
        assertEquals("Роутер;", rows(elements.getListView(), R.id.nazvanie));
    }
}
