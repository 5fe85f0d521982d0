package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valravik.manager.PhdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.BleDevice;

/** Find-and-connect connects the device picked; the known devices screen forgets it. */
@RunWith(RobolectricTestRunner.class)
public class KnownDevicesTest {

    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.startApp();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The device list's first row, laid out as on screen (null while the list is empty). */
    private static View firstRow(RecyclerView list) {
        return AppHarness.layOut(list).getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    @Test
    public void findAndConnectThenForgetDuringTheTransfer() {
        ActivityController<FindAndConnectToBtDevices> findScreen = h.fromDrawer(R.id.nav_discover_supported_devices, FindAndConnectToBtDevices.class);
        FindAndConnectToBtDevices find = findScreen.get();
        find.findViewById(R.id.radioBtle).performClick();
        BleDevice device = new BleDevice(BleDevice.Kind.GLUCOSE, "C0:00:00:00:00:15", "Meter").measure("105").advertise();
        RecyclerView found = find.findViewById(R.id.btle_devs_recycler_view);
        View[] row = new View[1];
        AppHarness.waitFor(() -> (row[0] = firstRow(found)) != null);
        assertEquals("Meter", ((TextView) row[0].findViewById(R.id.device_name)).getText().toString());

        // While the test holds the meter, its stored records wait (BleDevice answers the RACP
        // under its own lock): the app's set-up thread is in the transfer when the user forgets it.
        synchronized (device) {
            row[0].findViewById(R.id.connect_btn).performClick();
            AppHarness.waitFor(() -> device.subscribed() && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getClass().getName().equals("com.valravik.manager.PhdConnectionThread")));
            assertTrue(find.isFinishing());
            findScreen.pause().stop().destroy();   // its scan settings are put back

            ActivityController<ManageKnownDevices> knownScreen = h.fromDrawer(R.id.nav_known_devices, ManageKnownDevices.class);
            ManageKnownDevices known = knownScreen.get();
            RecyclerView list = known.findViewById(R.id.btle_devs_recycler_view);
            Button forget = firstRow(list).findViewById(R.id.connect_btn);
            assertEquals("FORGET", forget.getText().toString());
            forget.performClick();
            AppHarness.idle();

            assertTrue(PhdManager.getKnownDevices().isEmpty());
            assertEquals(0, list.getAdapter().getItemCount());
            knownScreen.pause().stop().destroy();
        }
    }
}
