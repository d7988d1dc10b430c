package bz.its.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;


import bz.its.client.WidgetClient.WidgetClientReciever;
import bz.its.client.WidgetDomofon.WidgetDomofonProvider;
import bz.its.client.Zadacha.Zadacha;
import stubserver.HelpdeskServer;

/** The client widget and the door widget. */
public class WidgetTest extends AppTest {

    private static final String RELAY = "http://office.example/relay/index.php?action&relay_number=1";

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    // Client widget: AUTO_UPDATE shows the active task; done opens its close; play/pause sends the status; door opens
    @Test
    public void clientWidgetShowsActiveTaskAndActs() throws Exception {
        syncedList();
        int id = widgets().createWidget(WidgetClientReciever.class, R.layout.widget_client_layout);
        // as the alarm delivers it (an alarm adds its count extra)
        app().sendBroadcast(new Intent("AUTO_UPDATE").setPackage(app().getPackageName()).putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets().getViewFor(id);
        assertEquals("Настроить почту", text(widget, R.id.widget_zadacha));
        assertEquals("ООО «Ромашка»", text(widget, R.id.widget_kontragent));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_done).getVisibility());

        widget.findViewById(R.id.widget_done).performClick();
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Zadacha.class.getName(), close.getComponent().getClassName());
        assertEquals("102", close.getStringExtra("zd_id"));
        assertTrue(close.getBooleanExtra("close", false));

        app().sendBroadcast(new Intent(app(), WidgetClientReciever.class).setAction(WidgetClientReciever.STATUS_CHANGE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", query("SELECT status_id FROM zadacha WHERE _id=102"));
        settle();
        assertEquals("5", serverRow("zadacha", "id", "102").get("status_id"));

        app().sendBroadcast(new Intent(app(), WidgetClientReciever.class).setAction(WidgetClientReciever.ACTION_DOMOFON));
        settle();
        assertTrue(HelpdeskServer.calls().contains(RELAY));
    }

    // Door widget: its button broadcasts UPDATE_WIDGET_BZ; the receiver calls the relay
    @Test
    public void doorWidgetOpensTheDoor() throws Exception {
        widgets().createWidget(WidgetDomofonProvider.class, R.layout.widget_domofon_layout);  // runs onUpdate
        // Robolectric's widget manager drops updates addressed by ComponentName, so the button's
        // PendingIntent is fired as the launcher would on a tap.
        WidgetDomofonProvider.buildButtonPendingIntent(app()).send();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertTrue(HelpdeskServer.calls().contains(RELAY));
        assertEquals("Домофон открыт", ShadowToast.getTextOfLatestToast());

        // a relay that answers with an error has not opened the door
        HelpdeskServer.fail("/relay/index.php", 500);
        WidgetDomofonProvider.buildButtonPendingIntent(app()).send();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Домофон не открыт"));
    }
}
