package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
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
import com.valravik.intermediary.ObservationInfo;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.Session;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HdpTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** A GET response: the MDS attributes, decoded by the stack's attribute set. */
    private static EntryIterable getResponse(Object... codecsAndBytes) {
        List<Envelope> values = new ArrayList<>();
        List<ModeCodec<?>> codecs = new ArrayList<>();
        for (int i = 0; i < codecsAndBytes.length; i += 2) {
            codecs.add((ModeCodec<?>) codecsAndBytes[i]);
            values.add(new Envelope(codecs.get(codecs.size() - 1).getKey(), (byte[]) codecsAndBytes[i + 1]));
        }
        AttributeSet2 mds = new AttributeSet2(new DeviceCode(37), new IntegerValue2(0), values,
                key -> codecs.stream().filter(c -> c.getKey().value == key.value).findFirst().orElse(null));
        AttributeIterable entry = new AttributeIterable() {
            @Override public ItemProvider<?> getValue() { return mds; }
            @Override public Uint32Value getSize() { return UNSPECIFIED; }
            @Override public Iterator<ModelProvider<?>> iterator() { return Collections.emptyIterator(); }
        };
        return new EntryIterable() {
            @Override public boolean hasMore() { return true; }
            @Override public Iterator<AttributeIterable> iterator() { return Collections.singletonList(entry).iterator(); }
        };
    }

    @Test
    public void getResponseGivesTheHardwareRevisionFromTheProductionSpec() throws Exception {
        HdpConnectionManager hdp = new HdpConnectionManager(new ObservationInfo(1));
        PhdInformation phd = new PhdInformation().setDeviceName(ADDRESS);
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

        hdp.stateCallback.visitMetric(session, getResponse(
                AttributeFactories.octetStringFactory, new byte[]{0, 8, 1, 2, 3, 4, 5, 6, 7, 8},
                AttributeFactories.deviceNamePairFactory, new byte[]{0, 4, 'A', 'c', 'm', 'e', 0, 4, 'S', 'c', 'l', '1'},
                AttributeFactories.prodSpecListFactory, new byte[]{0, 1, 0, 10, 0, 3, 0, 0, 0, 4, 'H', 'W', '-', '2'}));

        assertEquals("HW-2", phd.getHardwareRevision());
    }

    @Test
    public void hdpConnectWithoutHealthProfileIsNoCrash() {
        PhdManager.setCallback(new ObservationInfo(1));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PhdManager manager = new PhdManager(RuntimeEnvironment.getApplication(), true, false, true);
        try {
            manager.connectHdp(new PhdInformation().setTransportType(PhdInformation.TransportType.HDP)
                    .setDeviceName(ADDRESS).setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
        } finally {
            manager.close();
        }
    }
}
