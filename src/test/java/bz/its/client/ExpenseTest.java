/*
 * Drives the expense screens through Robolectric against the stub helpdesk server: it creates an
 * expense with one camera photo and one gallery photo, then browses, edits and deletes expenses.
 * The photo helper simulates a trip to an outside app: it captures the started intent, stops
 * RashodAdd, delivers the result and resumes the screen. contextItem builds the menu item that the
 * context handlers get their row from. Each test checks the local database through query and the
 * server through serverRow and HelpdeskServer, so local writes must happen before settle or a sync
 * menu call.
 */
package bz.its.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import bz.its.client.RashodAdd.RashodAdd;
import bz.its.client.RashodList.RashodList;
import bz.its.client.ZadachaList.ZadachaList;
import stubserver.HelpdeskServer;

/** Expenses by month, edit, delete; add an expense with camera and gallery photos. */
public class ExpenseTest extends AppTest {

    /** The user leaves for the camera or gallery app, which answers; RashodAdd comes back. */
    private static void photo(ActivityController<RashodAdd> c, int button, Intent answer) {
        // The button must start an activity for result; that intent is taken back so the answer
        // can be matched to the request that asked for it.
        click(c.get(), button);
        Intent asked = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Stopping the screen before the result arrives mirrors a real trip to the camera or
        // gallery, so the test also covers state kept while the screen is in the background.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(asked, Activity.RESULT_OK, answer);
        // Restart comes before start and resume, the order Android uses for a stopped activity;
        // idle then runs any work the result posted.
        c.restart().start().resume();
        idle();
    }

    /** The one context menu item (id 1) chosen on a row of a list. */
    private static RoboMenuItem contextItem(final View row, final int position) {
        return new RoboMenuItem(1) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                // The position is passed as both position and id, so a handler that reads either
                // one gets the same row index.
                return new AdapterView.AdapterContextMenuInfo(row, position, position);
            }
        };
    }

    // New expense with camera and gallery photos
    @Test
    public void newExpenseWithCameraPhotoIsSavedSyncedAndUploaded() throws Exception {
        ZadachaList start = loggedInList();
        find(start.getWindow().getDecorView(), "Добавить расход").performClick();
        ActivityController<RashodAdd> c = Robolectric.buildActivity(RashodAdd.class,
                shadowOf(start).getNextStartedActivity()).setup();
        RashodAdd add = c.get();
        // A small 4x4 bitmap in the data extra has the shape of a camera thumbnail result.
        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo(c, R.id.add_photo, new Intent().putExtra("data", thumb));
        assertEquals(1, ((ListView) add.findViewById(R.id.lstPhoto)).getAdapter().getCount());
        // leaving for the gallery keeps the camera photo of the unsaved expense
        File picked = new File(app().getFilesDir(), "chek.jpg");
        // Three arbitrary bytes are enough, since only the file's path and its upload are checked,
        // not its image content.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        photo(c, R.id.add_gallery, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, ((ListView) add.findViewById(R.id.lstPhoto)).getAdapter().getCount());
        ((EditText) add.findViewById(R.id.rashod_nazvanie)).setText("Бензин");
        ((EditText) add.findViewById(R.id.rashod_comment)).setText("Поездка к клиенту");
        ((EditText) add.findViewById(R.id.rashod_cena)).setText("1500");
        // A connected Wi-Fi network is reported before saving; with it, the test expects the save
        // to reach the server after settle.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(add, R.id.add_rashod);
        assertTrue(add.isFinishing());
        String id = query("SELECT _id FROM rashod WHERE nazvanie=?", "Бензин");
        // Both photos, camera and gallery, must be stored against the new expense's row id.
        assertEquals("2", query("SELECT count(*) FROM rashod_photo WHERE rashod_item_id=?", id));
        settle();
        assertEquals("1500", serverRow("rashod", "nazvanie", "Бензин").get("cena"));
        assertTrue(HelpdeskServer.calls().contains("sync.example/upload_photo.php"));
        // The id of the first photo row must match an upload that the stub server recorded.
        assertNotNull(HelpdeskServer.photo(query("SELECT _id FROM rashod_photo")));
    }

    // Expense in edit mode: gallery photo, view it, delete it
    // Expenses: months, edit opens RashodAdd, delete marks need_sync=3, the next sync removes it
    @Test
    public void expensesByMonthEditGalleryPhotoAndDelete() throws Exception {
        ZadachaList start = loggedInList();
        // Expenses 7 and 8 fall in different months and belong to employee '2', the logged-in
        // user's id; need_sync 1 makes the sync below send them.
        exec("INSERT INTO rashod (_id,sotrudnik_id,cena,nazvanie,comment,data_zapisi,need_sync)"
                + " VALUES (7,'2','300','Парковка','Центр','2024-03-05 10:00:00',1),(8,'2','90','Метро','','2024-04-01 09:00:00',1)");
        menu(start, R.id.menu_sync);
        assertNotNull(serverRow("rashod", "id", "7"));
        find(start.getWindow().getDecorView(), "Расходы").performClick();
        RashodList list = next(start, RashodList.class);
        idle();
        ListView lv = (ListView) list.findViewById(R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        // Navigation item 3 leaves only the row dated 2024-03-05, so the April row is filtered
        // out.
        list.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Парковка", ((TextView) row.findViewById(R.id.nazvanie_rashod)).getText().toString());

        lv.performItemClick(row, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The edit intent carries the expense id as a string extra, and the price shown proves
        // RashodAdd read that row.
        assertEquals("7", edit.getStringExtra("update"));
        ActivityController<RashodAdd> c = Robolectric.buildActivity(RashodAdd.class, edit).setup();
        RashodAdd add = c.get();
        assertEquals("300", ((EditText) add.findViewById(R.id.rashod_cena)).getText().toString());
        // a photo already on the server, then one from the gallery
        exec("INSERT INTO rashod_photo (_id,server_path,rashod_item_id,need_sync) VALUES (50,'images/rashod/50.jpg','7',0)");
        // The server photo row is inserted before the gallery trip, so the photo list rebuilt on
        // return holds it at position 0 and the gallery photo at position 1.
        File picked = new File(app().getFilesDir(), "chek.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        photo(c, R.id.add_gallery, new Intent().setData(Uri.fromFile(picked)));
        // The picked file is stored by its path and waits with need_sync 1 for upload.
        assertEquals(picked.getPath(), query("SELECT path FROM rashod_photo WHERE rashod_item_id='7' AND need_sync=1"));
        ListView photos = (ListView) add.findViewById(R.id.lstPhoto);
        // the list reuses the server photo's row for the gallery photo: only its own image shows
        View photoRow = photos.getAdapter().getView(1, photos.getAdapter().getView(0, null, photos), photos);
        // The view was first bound to the server photo and then rebound for position 1, so
        // visibility left over from the first binding would fail these checks.
        assertEquals(View.GONE, photoRow.findViewById(R.id.imgLView).getVisibility());
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.imgView).getVisibility());
        photos.performItemClick(photoRow, 1, 1);
        Intent view = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + picked.getPath(), view.getData().toString());
        add.onContextItemSelected(contextItem(photoRow, 1));
        // Deleting the photo leaves its row in place with need_sync set to 2, instead of removing
        // it.
        assertEquals("2", query("SELECT need_sync FROM rashod_photo WHERE rashod_item_id='7' AND path IS NOT NULL"));

        list.onContextItemSelected(contextItem(row, 0));
        // The expense is likewise only marked, with need_sync 3, and drops out of the filtered
        // list at once; the server still holds it until the next sync.
        assertEquals("3", query("SELECT need_sync FROM rashod WHERE _id=7"));
        assertEquals(0, lv.getAdapter().getCount());

        // the next sync deletes it at the server, and it stays out of the list
        menu(start, R.id.menu_sync);
        assertNull(serverRow("rashod", "id", "7"));
        find(start.getWindow().getDecorView(), "Расходы").performClick();
        lv = (ListView) next(start, RashodList.class).findViewById(R.id.list);
        idle();
        // A fresh list shows only expense 8, so the marked row stays hidden after the server
        // deletes it.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Метро", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.nazvanie_rashod)).getText().toString());
    }
}
