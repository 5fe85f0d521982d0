package com.valravik.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.Agent20601;
import stub.DriverService;

/**
 * From the program's start: an IEEE 11073-20601 session with the agent stand-in over USB, and
 * a proprietary driver plug-in, each up to a row in the measurement list. The session over HDP
 * is in HdpTest: it starts the program as on Android 9, and AndroidX keeps in statics what it saw at
 * the first start in a JVM (SearchView), so it runs in a class whose starts all are at that level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhdSessionTest.AgentUsbConnection.class)
public class PhdSessionTest {
    static final byte[] SYSTEM_ID = {0x00, 0x1C, 0x05, (byte) 0xFF, (byte) 0xFE, 0x00, 0x12, 0x34};
    private static final int MAX_PACKET = 64;

    private AppHarness h;

    @After
    public void tearDown() {
        AgentUsbConnection.agent = null;
        if (h != null) h.close();
    }

    /** Associated, MDS read and the agent's clock set by the manager. */
    static void awaitOperating(Agent20601 agent) {
        AppHarness.waitFor(() -> agent.getState() == Agent20601.State.OPERATING && agent.getsAnswered == 1
                && agent.timeSet != null);
    }

    /** The text of the list's rows, once it has the given number of them. */
    static String rows(AppHarness h, int count) {
        RecyclerView list = h.home.findViewById(R.id.msmt_recycler_view);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() == count);
        return AppHarness.listText(h.home);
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

    /** A PHDC device: one interface of class 15 with a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice phdcDevice() {
        UsbInterface phdc = new UsbInterface(0, 0, "PHDC", 15, 0, 0);
        phdc.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PHD", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{phdc});
        return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x0815), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, Agent20601.MANUFACTURER), ClassParameter.from(String.class, "WS-300"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void usbScaleSessionReachesTheList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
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

        String row = rows(h, 1);
        assertTrue(row, row.contains(Agent20601.MANUFACTURER + " - WS-300") && row.contains("Body weight: 81.4 kg"));
        h.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppHarness.idle();
    }

    @Test
    public void driverPluginMetricReachesTheList() throws Exception {
        DriverService driver = Robolectric.setupService(DriverService.class);
        ServiceInfo service = new ServiceInfo();
        service.packageName = "stub.driver";
        service.name = DriverService.class.getName();
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        ResolveInfo installed = new ResolveInfo();
        installed.serviceInfo = service;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DriverService.ACTION), installed);
        ComponentName component = new ComponentName(service.packageName, service.name);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DriverService.ACTION).setComponent(component), component, driver.onBind(new Intent(DriverService.ACTION)));
        h = AppHarness.startApp();
        AppHarness.waitFor(driver::isRegistered);

        driver.measure("C0:FF:EE:00:00:01", 37.2);

        String row = rows(h, 1);
        assertTrue(row, row.contains("Stand-in Thermo Inc.") && row.contains("37.2"));
    }
}
