/*
 * Exercises the HDP manager side at two levels. Most tests start the app with SDK_INT forced to 28
 * and attach a paired HdpDevice, whose Agent20601 exchanges APDUs with the program over a stub
 * health channel. They then check the agent's counters and the measurement list. Lower-level tests
 * take the manager's SessionFactory and pump APDUs by hand, feed a built GET response to the state
 * callback, or call connectHdp on a bare PhdManager. tearDown puts SDK_INT back and resets the
 * stub after every test.
 */
package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import app.asn.AttributeIterable;
import app.asn.DeviceCode;
import app.asn.EntryIterable;
import app.asn.Envelope;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.ModelProvider;
import app.asn.Uint32Value;
import app.attribute.AttributeFactories;
import app.attribute.AttributeSet2;
import app.attribute.ModeCodec;
import com.valravik.health.at.home.AppHarness;
import com.valravik.intermediary.ObservationInfo;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import stub.Agent20601;
import stub.BluetoothHealthService;

/**
 * From the program's start: IEEE 11073-20601 sessions with the agent stand-in over Bluetooth HDP,
 * up to rows in the measurement list; and HDP rules below that.
 * The program uses BluetoothHealth only below Android 10, so these sessions run as Android 9 runs
 * them: Build.VERSION.SDK_INT is 28 from before the program starts (the Robolectric runtime stays
 * at sdk 35). PhdManager makes its AndroidHdpAdapter, which registers its sinks with the Bluetooth
 * Health service stand-in (stub.BluetoothHealthService); a paired device opens a channel, handed to
 * the program through its BluetoothHealthCallback, and its agent talks to the manager on the
 * channel's descriptor (ApduTransport's read thread and sendApdu).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHealthService.class, BluetoothHealthService.Adapter.class, BluetoothHealthService.Configuration.class})
public class HdpTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
        BluetoothHealthService.reset();
        // SDK_INT is static, so it is set back to the runtime's API level, or later test classes
        // would run as Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    /** The program started as on Android 9, in a new process. */
    private static AppHarness startOnAndroid9() throws Exception {
        // Set before startApp, so the program picks its HDP path from the start.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // a new process: no sink registrations in AndroidHdpAdapter's static list (they outlive its close)
        ReflectionHelpers.<List<?>>getStaticField(AndroidHdpAdapter.class, "registeredConfigs").clear();
        return AppHarness.startApp();
    }

    /** A paired device of the known list opens an HDP channel to the program; its agent associates. */
    private static final class HdpDevice implements Agent20601.Link {
        final Agent20601 agent;
        final BluetoothHealthService.Channel channel;
        /**
         * Non-null only between hold and release; while set, send buffers APDUs instead of writing
         * to the channel.
         */
        private ByteArrayOutputStream held;

        HdpDevice(Agent20601.Kind kind) throws Exception {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            shadowOf(device).setName("Monitor " + kind);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            // The address is added to the known device list only once, so a second HdpDevice for
            // the same address reuses the entry.
            if (PhdManager2.getPhdList().stream().noneMatch(p -> ADDRESS.equals(p.getDeviceName()))) {
                PhdManager2.getPhdList().add(new PhdInformation().setDeviceName(ADDRESS)
                        .setTransportType(PhdInformation.TransportType.HDP));
            }
            agent = new Agent20601(kind, PhdSessionTest.SYSTEM_ID, this);
            // Blood pressure monitors connect with 0x1007 and all other kinds with 0x100F; bytes
            // arriving on the channel go to the agent's receive.
            channel = BluetoothHealthService.connect(device, kind == Agent20601.Kind.BLOOD_PRESSURE ? 0x1007 : 0x100F, agent::receive);
            // Association starts as soon as the channel is open, so callers need only wait for the
            // OPERATING state.
            agent.associate();
        }

        /** While held, the agent's APDUs go out later in one burst. */
        @Override
        public synchronized void send(byte[] apdu) throws IOException {
            if (held != null) {
                held.write(apdu);
            } else {
                channel.send(apdu);
            }
        }

        synchronized void hold() {
            held = new ByteArrayOutputStream();
        }

        /**
         * Must follow hold, since held is null otherwise; every buffered APDU goes out in a single
         * channel.send call.
         */
        synchronized void release() throws IOException {
            channel.send(held.toByteArray());
            held = null;
        }
    }

    @Test
    public void hdpBloodPressureSessionReachesTheList() throws Exception {
        h = startOnAndroid9();
        HdpDevice monitor = new HdpDevice(Agent20601.Kind.BLOOD_PRESSURE);
        PhdSessionTest.awaitOperating(monitor.agent);
        // One config report, because the manager did not know this configuration yet.
        assertEquals(1, monitor.agent.configReportsSent);

        // two stored readings in one burst on the channel: ApduTransport splits them
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -5);
        monitor.hold();
        monitor.agent.measureAt(earlier, 128, 84, 99, 66);
        monitor.agent.measure(117, 76, 90, 58);
        monitor.release();

        String rows = PhdSessionTest.rows(h, 2);
        // The row shows the agent's manufacturer and the model BP-700.
        assertTrue(rows, rows.contains(Agent20601.MANUFACTURER + " - BP-700"));
        assertTrue(rows, rows.contains("Systolic: 128 mmHg") && rows.contains("Systolic: 117 mmHg"));
    }

    @Test
    public void knownConfigurationSkipsTheConfigReport() throws Exception {
        h = startOnAndroid9();
        HdpDevice first = new HdpDevice(Agent20601.Kind.WEIGH_SCALE);
        PhdSessionTest.awaitOperating(first.agent);
        assertEquals(1, first.agent.configReportsSent);
        // Closing ends the first session; the second association below expects the manager to
        // recognise the configuration it learned here.
        first.channel.close();

        HdpDevice again = new HdpDevice(Agent20601.Kind.WEIGH_SCALE);
        PhdSessionTest.awaitOperating(again.agent);
        assertEquals(0, again.agent.aareResult);  // accepted: the manager knows the configuration
        assertEquals(0, again.agent.configReportsSent);
        again.agent.measure(72.5);

        assertTrue(PhdSessionTest.rows(h, 1).contains("Body weight: 72.5 kg"));
    }

    @Test
    public void unknownApduMakesTheManagerAbort() throws Exception {
        h = startOnAndroid9();
        HdpDevice scale = new HdpDevice(Agent20601.Kind.WEIGH_SCALE);
        PhdSessionTest.awaitOperating(scale.agent);

        scale.agent.send(new byte[]{(byte) 0xE8, 0x00, 0x00, 0x02, 0x00, 0x00});  // no 20601 APDU is tagged E8

        // Exactly one abort must come back for the unrecognised APDU.
        AppHarness.waitFor(() -> scale.agent.abortsReceived == 1);
    }

    @Test
    public void actionAnswerWhileConfiguringIsRefusedAndTheAssociationGoesOn() throws Exception {
        h = startOnAndroid9();
        Queue<byte[]> toAgent = new ConcurrentLinkedQueue<>(), toManager = new ConcurrentLinkedQueue<>();
        // The SessionFactory is read from PhdManager's private hdpHelper field, so this session
        // runs without any HDP channel.
        SessionFactory manager = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(h.service.getManager(), "hdpHelper"), "getConnectionCallback");
        Session session = manager.createSession(new Channel() {
            @Override public String getName() { return ADDRESS; }
            @Override public String getDescription() { return "Scale"; }
            @Override public void connect() { }
            // APDUs the manager sends are queued for the agent instead of going over a channel.
            @Override public void transmit(byte[] apdu, Quality quality, long timeout) { toAgent.add(apdu); }
        });
        // The agent's link is toManager::add, so its APDUs are queued too, and the loop below
        // carries both directions.
        Agent20601 agent = new Agent20601(Agent20601.Kind.WEIGH_SCALE, PhdSessionTest.SYSTEM_ID, toManager::add);
        agent.associate();
        // Only the AARQ is processed first, so the out-of-order answer below arrives before the
        // agent's configuration report.
        session.process(toManager.poll(), Quality.MEDIUM_BEST);   // the AARQ
        // an action's answer (rors-cmip-confirmed-action) before the configuration is done
        session.process(new byte[]{(byte) 0xE7, 0, 0, 0x0E, 0, 0x0C, 0, 0, 0x02, 0x07, 0, 0x06, 0, 0, 0x0C, 0x17, 0, 0}, Quality.MEDIUM_BEST);
        // Pumps both queues every 20 ms until the agent is OPERATING and has had its time set,
        // failing on timeout or on any abort; so the refused answer must not end the association.
        for (long end = System.nanoTime() + AppHarness.WAIT.toNanos(); agent.getState() != Agent20601.State.OPERATING
                || agent.timeSet == null; Thread.sleep(20)) {
            assertTrue("no association", System.nanoTime() < end && agent.abortsReceived == 0);
            for (byte[] apdu; (apdu = toManager.poll()) != null; ) session.process(apdu, Quality.MEDIUM_BEST);
            for (byte[] apdu; (apdu = toAgent.poll()) != null; ) agent.receive(apdu);
        }
    }

    /** A GET response: the MDS attributes, decoded by the stack's attribute set. */
    private static EntryIterable getResponse(Object... codecsAndBytes) {
        // Arguments come in pairs: a ModeCodec at each even position and its bytes right after it.
        // An odd count fails on the last index.
        List<Envelope> values = new ArrayList<>();
        List<ModeCodec<?>> codecs = new ArrayList<>();
        for (int i = 0; i < codecsAndBytes.length; i += 2) {
            codecs.add((ModeCodec<?>) codecsAndBytes[i]);
            values.add(new Envelope(codecs.get(codecs.size() - 1).getKey(), (byte[]) codecsAndBytes[i + 1]));
        }
        // The lookup returns the passed codec whose key value matches, or null for any other key.
        AttributeSet2 mds = new AttributeSet2(new DeviceCode(37), new IntegerValue2(0), values,
                key -> codecs.stream().filter(c -> c.getKey().value == key.value).findFirst().orElse(null));
        AttributeIterable entry = new AttributeIterable() {
            @Override public ItemProvider<?> getValue() { return mds; }
            @Override public Uint32Value getSize() { return UNSPECIFIED; }
            @Override public Iterator<ModelProvider<?>> iterator() { return Collections.emptyIterator(); }
        };
        return new EntryIterable() {
            // hasMore answers true, and the iterator yields the one entry that wraps the attribute
            // set.
            @Override public boolean hasMore() { return true; }
            @Override public Iterator<AttributeIterable> iterator() { return Collections.singletonList(entry).iterator(); }
        };
    }

    @Test
    public void getResponseGivesTheHardwareRevisionFromTheProductionSpec() throws Exception {
        // Built directly, without starting the app.
        HdpConnectionManager hdp = new HdpConnectionManager(new ObservationInfo(1));
        PhdInformation phd = new PhdInformation().setDeviceName(ADDRESS);
        // The list holds only phd, which the session finds through the channel name ADDRESS.
        PhdManager2.setPhdList(new ArrayList<>(Arrays.asList(phd)));
        Session session = hdp.getConnectionCallback().createSession(new Channel() {
            @Override public String getName() { return ADDRESS; }
            @Override public String getDescription() { return "Scale BT name"; }
            @Override public void connect() { }
            @Override public void transmit(byte[] buffer, Quality quality, long timeoutMillis) { }
        });
        Method getSent = session.getClass().getMethod("flush"); // the manager's time of its GET
        getSent.setAccessible(true);
        getSent.invoke(session);

        // Three attributes are fed: an octet string, a manufacturer and model pair, and a
        // production spec list whose bytes end in the characters H, W, -, 2.
        hdp.stateCallback.visitMetric(session, getResponse(
                AttributeFactories.octetStringFactory, new byte[]{0, 8, 1, 2, 3, 4, 5, 6, 7, 8},
                AttributeFactories.deviceNamePairFactory, new byte[]{0, 4, 'A', 'c', 'm', 'e', 0, 4, 'S', 'c', 'l', '1'},
                AttributeFactories.prodSpecListFactory, new byte[]{0, 1, 0, 10, 0, 3, 0, 0, 0, 4, 'H', 'W', '-', '2'}));

        // The hardware revision is taken from the production spec list entry into the known
        // PhdInformation.
        assertEquals("HW-2", phd.getHardwareRevision());
    }

    @Test
    public void hdpConnectWithoutHealthProfileIsNoCrash() {
        // The static callback is set before the manager is made.
        PhdManager.setCallback(new ObservationInfo(1));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // SDK_INT stays at the runtime's level here. The test passes as long as connectHdp throws
        // nothing.
        PhdManager manager = new PhdManager(RuntimeEnvironment.getApplication(), true, false, true);
        try {
            manager.connectHdp(new PhdInformation().setTransportType(PhdInformation.TransportType.HDP)
                    .setDeviceName(ADDRESS).setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
        } finally {
            // close runs in finally, so the manager is released even when connectHdp throws.
            manager.close();
        }
    }
}
