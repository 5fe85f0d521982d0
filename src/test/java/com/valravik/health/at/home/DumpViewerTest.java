package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.asn.ApduCodecTest;
import com.google.android.material.navigation.NavigationView;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.SessionFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: dumps written by the program open in APDUDump (drawer "Dumps") as trees that expand and collapse. */
@RunWith(RobolectricTestRunner.class)
public class DumpViewerTest {
    private AppHarness h;

    @Before
    public void start() throws Exception {
        h = AppHarness.startApp();
    }

    @After
    public void stop() {
        h.close();
    }

    /** Starts the screen a drawer item of the main screen asks for. */
    static <T extends Activity> T fromDrawer(AppHarness h, int item, Class<T> type) {
        ((NavigationView) h.home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(h.home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the only file of the chosen kind and returns the tree's visible rows. */
    private static List<String> open(APDUDump dump, int radio) {
        dump.findViewById(radio).performClick();
        dump.findViewById(R.id.file_selector).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        return rows(dump);
    }

    private static List<String> rows(APDUDump dump) {
        ListView tree = dump.findViewById(R.id.treeView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            rows.add(((TextView) tree.getAdapter().getView(i, null, tree)
                    .findViewById(R.id.tree_list_item_description)).getText().toString());
        }
        return rows;
    }

    @Test
    public void apduDumpOfA20601SessionOpensAsTree() throws Exception {
        shadowOf(h.home).clickMenuItem(R.id.save_apdus);
        // The program's 20601 manager (PhdManager's HDP helper) takes a channel as HDP hands it one.
        Object phd = h.service.getManager();
        Field helper = phd.getClass().getDeclaredField("hdpHelper");
        helper.setAccessible(true);
        Method callback = helper.getType().getDeclaredMethod("getConnectionCallback");
        callback.setAccessible(true);
        List<byte[]> sent = new ArrayList<>();
        ((SessionFactory) callback.invoke(helper.get(phd))).createSession(new Channel() {
            @Override public String getName() { return "00:11:22:33:44:55"; }
            @Override public String getDescription() { return "weigh scale"; }
            @Override public void connect() { }
            @Override public void transmit(byte[] apdu, Quality quality, long timeout) { sent.add(apdu); }
        }).process(ApduCodecTest.hex("E2000032 80000000 0001002A 5079 0026 80000000 A000 80000000 00000000"
                + " 00800000 0008 8877665544332211 05DC 00010100 00000000"), Quality.MEDIUM_BEST);
        assertEquals(1, sent.size()); // the manager's answer

        APDUDump dump = fromDrawer(h, R.id.nav_dumps, APDUDump.class);
        List<String> rows = open(dump, R.id.radio_apdus);
        assertEquals("Association Request", rows.get(0));
        assertTrue(rows.toString(), rows.contains("bytes: 88, 77, 66, 55, 44, 33, 22, 11"));
        assertTrue(rows.toString(), rows.contains("Association Response"));
        shadowOf(dump).clickMenuItem(R.string.collapse_nodes);
        assertEquals(List.of("Association Request", "Association Response"), rows(dump));
        shadowOf(dump).clickMenuItem(R.string.expand_nodes);
        assertEquals(rows, rows(dump));
    }

    @Test
    public void pcd01DumpShowsItsSegments() {
        new PcdLogWriter("MSH|^~\\&|AHD^0011^EUI-64||||20240105103000+0100||ORU^R01^ORU_R01|5|P|2.6\r"
                + "PID|||PAT7^^^&1.2.3.4&ISO^PI||Doe^John\r"
                + "OBX|4|NM|150021^MDC_PRESS_BLD_NONINV_SYS^MDC|1.0.1.1|120|266016^MDC_DIM_MMHG^MDC|||||R\r",
                h.app, null);

        APDUDump dump = fromDrawer(h, R.id.nav_dumps, APDUDump.class);
        List<String> rows = open(dump, R.id.radio_pcd01);
        assertTrue(rows.toString(), rows.contains("msh-9: ORU^R01^ORU_R01"));
        assertTrue(rows.toString(), rows.contains("obx-5: 120"));
        shadowOf(dump).clickMenuItem(R.string.collapse_nodes);
        assertEquals(List.of("MSH", "PID", "Metric-OBX Type: PRESS_BLD_NONINV_SYS"), rows(dump));
    }
}
