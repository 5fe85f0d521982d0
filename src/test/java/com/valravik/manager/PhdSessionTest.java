package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.HealthAtHome;
import com.valravik.health.at.home.R;

import d.b.c.a.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.Agent20601;
import stub.DriverService;

/**
 * J7-J9 from the program's start: 11073-20601 sessions with the agent stand-in over HDP and USB,
 * and a proprietary driver plug-in, each up to a row in the measurement list.
 * HDP runs at sdk 35 (the one level Robolectric runs whole on Arm): there the code makes no
 * AndroidHdpAdapter (it uses BluetoothHealth only below Android 10), so the test opens the HDP
 * channel itself as AndroidHdpAdapter.createNexus does: an HdpConnection on the program's
 * HdpConnectionManager, read by ApduTransport from a pipe (a FIFO the agent writes); the manager's
 * APDUs reach the agent through ApduTransport.sendApdu, whose socket write needs a connected
 * BluetoothHealth channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhdSessionTest.AgentUsbConnection.class)
public class PhdSessionTest {
    private static final byte[] SYSTEM_ID = {0x00, 0x1C, 0x05, (byte) 0xFF, (byte) 0xFE, 0x00, 0x12, 0x34};
    private static final String ADDRESS = "00:1C:05:12:34:56";

    private AppHarness h;
    private FileOutputStream channelEnd;

    @After
    public void tearDown() throws IOException {
        if (channelEnd != null) channelEnd.close();
        AgentUsbConnection.agent = null;
        if (h != null) h.close();
        HealthAtHome.measurements.clear();
    }

    /** A known HDP device's channel opens; the agent associates over it. */
    private Agent20601 hdpAgent(Agent20601.Kind kind, int channelId, Session[] session) throws Exception {
        HdpConnectionManager hdp = ReflectionHelpers.getField(h.service.getManager(), "hdpHelper");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Monitor " + kind);
        if (PhdManager2.getPhdList().stream().noneMatch(p -> ADDRESS.equals(p.getDeviceName()))) {
            PhdManager2.getPhdList().add(new PhdInformation().setDeviceName(ADDRESS)
                    .setTransportType(PhdInformation.TransportType.HDP));
        }
        File fifo = new File(Files.createTempDirectory("hdp").toFile(), "channel");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        CompletableFuture<FileOutputStream> agentEnd = CompletableFuture.supplyAsync(() -> {
            try {
                return new FileOutputStream(fifo);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        ParcelFileDescriptor channelFd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        FileOutputStream toManager = channelEnd = agentEnd.get(5, TimeUnit.SECONDS);
        Agent20601[] agent = new Agent20601[1];
        agent[0] = new Agent20601(kind, SYSTEM_ID, apdu -> {
            toManager.write(apdu);
            toManager.flush();
        });
        ApduTransport transport = new ApduTransport(null) {
            @Override
            void sendApdu(BluetoothDevice to, byte[] apdu) throws IOException {
                agent[0].receive(apdu);
            }
        };
        AndroidHdpAdapter adapter = new AndroidHdpAdapter(h.app, hdp.getConnectionCallback(), BluetoothAdapter.getDefaultAdapter());
        HdpConnection channel = new HdpConnection(transport, new ChannelKey(device, channelId,
                ReflectionHelpers.callConstructor(BluetoothHealthAppConfiguration.class)), adapter);
        session[0] = hdp.getConnectionCallback().createSession(channel);
        channel.connectSink(session[0]);
        transport.startReading(channelFd, channel);
        agent[0].associate();
        return agent[0];
    }

    private static void awaitOperating(Agent20601 agent) {
        AppHarness.waitFor(() -> agent.getState() == Agent20601.State.OPERATING && agent.getsAnswered == 1
                && agent.timeSet != null);
    }

    /** The text of the list's first row, once the list has one. */
    private String firstRow() {
        RecyclerView list = h.home.findViewById(R.id.msmt_recycler_view);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        collect(list.findViewHolderForAdapterPosition(0).itemView, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * The PHDC device's end of the bulk pipes: Robolectric's connection cannot be fed bulk IN data,
     * so this shadow serves UsbTransport's reads from the agent's APDUs, cut into max-size packets
     * (a short or zero-length one ends each APDU), and gives the agent the bulk OUT writes put back
     * together into APDUs.
     */
    @Implements(UsbDeviceConnection.class)
    public static class AgentUsbConnection extends ShadowUsbDeviceConnection {
        static volatile Agent20601 agent;
        static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        private byte[] written = new byte[0];

        static void toManager(byte[] apdu) {
            for (int at = 0; ; at += MAX_PACKET) {
                packets.add(Arrays.copyOfRange(apdu, at, Math.min(apdu.length, at + MAX_PACKET)));
                if (apdu.length - at < MAX_PACKET) return;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                return endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? write(buffer, length) : read(buffer, timeout);
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }

        private int write(byte[] buffer, int length) throws IOException {
            byte[] all = Arrays.copyOf(written, written.length + length);
            System.arraycopy(buffer, 0, all, written.length, length);
            written = all;
            if (all.length >= 4 && all.length == 4 + ((all[2] & 0xFF) << 8 | all[3] & 0xFF)) {
                written = new byte[0];
                agent.receive(all);
            }
            return length;
        }

        private static int read(byte[] buffer, int timeout) throws InterruptedException {
            byte[] packet = packets.poll(Math.min(timeout, 100), TimeUnit.MILLISECONDS);
            if (packet == null) return -1;
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }
    }

    private static final int MAX_PACKET = 64;

    /** A PHDC device: one interface of class 15 with a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice phdcDevice() {
        UsbInterface phdc = new UsbInterface(0, 0, "PHDC", 15, 0, 0);
        phdc.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PHD", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{phdc});
        return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x0815), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, Agent20601.MANUFACTURER),
                ClassParameter.from(String.class, "WS-300"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void usbScaleSessionReachesTheList() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        h = AppHarness.startApp();
        Agent20601 agent = AgentUsbConnection.agent = new Agent20601(Agent20601.Kind.WEIGH_SCALE, SYSTEM_ID, AgentUsbConnection::toManager);
        AgentUsbConnection.packets.clear();
        UsbDevice device = phdcDevice();
        UsbManager usb = h.app.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        h.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppHarness.idle();
        // the monitor asked for permission: the user grants it
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        h.app.sendBroadcast(new Intent("com.lampreynetworks.ahd.oxp.transport.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHarness.idle();

        agent.associate();
        awaitOperating(agent);
        agent.measure(81.4);

        String row = firstRow();
        System.out.println(row);
        assertTrue(row, row.contains("81.4"));
    }

    @Test
    public void hdpBloodPressureSessionReachesTheList() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        h = AppHarness.startApp();
        Agent20601 agent = hdpAgent(Agent20601.Kind.BLOOD_PRESSURE, 1, new Session[1]);
        awaitOperating(agent);
        assertEquals(1, agent.configReportsSent);

        agent.measure(128, 84, 99, 66);

        String row = firstRow();
        System.out.println(row);
        assertTrue(row, row.contains(Agent20601.MANUFACTURER));
        assertTrue(row, row.contains("128") && row.contains("84") && row.contains("99") && row.contains("66"));
    }
}
