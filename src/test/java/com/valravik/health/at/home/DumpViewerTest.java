/*
 * Checks that dumps the program writes open in APDUDump as collapsible trees. One test turns on
 * APDU saving from the home menu, runs a 20601 weigh-scale association with the program's own
 * manager through two in-memory queues, and opens the dump. The other writes a PCD-01 message with
 * PcdLogWriter and opens that. open() and rows() hold the viewer steps both tests share: choose
 * the kind, pick the file, then read the tree through its adapter.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import app.agent.image.Nexus;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.Agent20601;

/** Dumps written by the program open in APDUDump (drawer "Dumps") as trees that expand and collapse. */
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
        // The saving flag and the agent name set on Nexus are static, so both are reset here.
        ConfigStore.saveApduDumps = false; // statics outlive the test
        // Clears the agent name that the session may set on Nexus.
        Nexus.setAgentName(null);
    }

    /** Opens the only file of the chosen kind and returns the tree's visible rows. */
    private static List<String> open(APDUDump dump, int radio) {
        // The radio button must be clicked first: it picks which dump kind the file selector
        // lists.
        dump.findViewById(radio).performClick();
        dump.findViewById(R.id.file_selector).performClick();
        // Picks item 0 because each test leaves exactly one file of the chosen kind.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        return rows(dump);
    }

    private static List<String> rows(APDUDump dump) {
        ListView tree = dump.findViewById(R.id.treeView);
        List<String> rows = new ArrayList<>();
        // Builds each row with a null convertView, so rows that would be off screen are read as
        // well.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            rows.add(((TextView) tree.getAdapter().getView(i, null, tree)
                    .findViewById(R.id.tree_list_item_description)).getText().toString());
        }
        return rows;
    }

    @Test
    public void apduDumpOfA20601SessionOpensAsTree() throws Exception {
        shadowOf(h.home).clickMenuItem(R.id.save_apdus);
        // The agent stand-in on a channel to the program's 20601 manager (PhdManager's HDP helper).
        SessionFactory manager = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(h.service.getManager(), "hdpHelper"), "getConnectionCallback");
        // toAgent holds what the manager transmits and toManager holds what the agent sends, so
        // both sides are driven from the test thread.
        Queue<byte[]> toAgent = new ConcurrentLinkedQueue<>(), toManager = new ConcurrentLinkedQueue<>();
        Session session = manager.createSession(new Channel() {
            @Override public String getName() { return "00:1C:05:12:34:56"; }
            @Override public String getDescription() { return "weigh scale"; }
            @Override public void connect() { }
            @Override public void transmit(byte[] apdu, Quality quality, long timeout) { toAgent.add(apdu); }
        });
        // The signed bytes -1 and -2 print as FF and FE, which gives the "00, 1C, 05, FF, FE, 00,
        // 12, 34" row checked below.
        Agent20601 agent = new Agent20601(Agent20601.Kind.WEIGH_SCALE, new byte[]{0, 0x1C, 5, -1, -2, 0, 0x12, 0x34}, toManager::add);
        // Only queues the association request; the manager sees it when the loop drains toManager.
        agent.associate();
        for (long end = System.nanoTime() + AppHarness.WAIT.toNanos(); agent.getState() != Agent20601.State.OPERATING
                || agent.getsAnswered == 0 || agent.timeSet == null; Thread.sleep(20)) { // the channel, both ways
            assertTrue("session timed out", System.nanoTime() < end);
            // The manager handles the agent's APDUs before the agent gets the replies, and the
            // loop repeats until every step of the exchange has gone both ways.
            for (byte[] apdu; (apdu = toManager.poll()) != null; ) session.process(apdu, Quality.MEDIUM_BEST);
            for (byte[] apdu; (apdu = toAgent.poll()) != null; ) agent.receive(apdu);
            AppHarness.idle();
        }

        APDUDump dump = h.fromDrawer(R.id.nav_dumps, APDUDump.class).get();
        List<String> rows = open(dump, R.id.radio_apdus);
        assertEquals("Association Request", rows.get(0));
        assertTrue(rows.toString(), rows.contains("bytes: 00, 1C, 05, FF, FE, 00, 12, 34")); // its system id
        assertTrue(rows.toString(), rows.contains("primary: 1500")); // the config report's configuration id
        // Once collapsed, only the top-level APDU rows are left.
        shadowOf(dump).clickMenuItem(R.string.collapse_nodes);
        List<String> apdus = rows(dump);
        assertEquals(List.of("Association Request", "Association Response", "Presentation APDU"), apdus.subList(0, 3));
        // Comparing the sets shows that no APDU kinds other than these three were dumped.
        assertEquals(apdus.toString(), Set.of("Association Request", "Association Response", "Presentation APDU"), Set.copyOf(apdus));
        shadowOf(dump).clickMenuItem(R.string.expand_nodes);
        // Expanding must give back exactly the rows seen before collapsing.
        assertEquals(rows, rows(dump));
    }

    @Test
    public void pcd01DumpShowsItsSegments() {
        // Segments are separated by \r, so PcdLogWriter receives one MSH, one PID and one OBX
        // segment.
        new PcdLogWriter("MSH|^~\\&|AHD^0011^EUI-64||||20240105103000+0100||ORU^R01^ORU_R01|5|P|2.6\r"
                + "PID|||PAT7^^^&1.2.3.4&ISO^PI||Doe^John\r"
                + "OBX|4|NM|150021^MDC_PRESS_BLD_NONINV_SYS^MDC|1.0.1.1|120|266016^MDC_DIM_MMHG^MDC|||||R\r",
                h.app, null);

        APDUDump dump = h.fromDrawer(R.id.nav_dumps, APDUDump.class).get();
        List<String> rows = open(dump, R.id.radio_pcd01);
        assertTrue(rows.toString(), rows.contains("msh-9: ORU^R01^ORU_R01"));
        assertTrue(rows.toString(), rows.contains("obx-5: 120"));
        shadowOf(dump).clickMenuItem(R.string.collapse_nodes);
        // The OBX row is named from OBX-3 with the MDC_ prefix dropped, so
        // MDC_PRESS_BLD_NONINV_SYS shows as PRESS_BLD_NONINV_SYS.
        assertEquals(List.of("MSH", "PID", "Metric-OBX Type: PRESS_BLD_NONINV_SYS"), rows(dump));
    }
}
