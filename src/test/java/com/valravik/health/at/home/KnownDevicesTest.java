package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.valravik.manager.PhdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.BleDevice;

/** J15: find-and-connect connects the device picked; the known devices screen forgets it. */
@RunWith(RobolectricTestRunner.class)
public class KnownDevicesTest {

    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // PhdManager keeps the first adapter it saw in a static; each test has a new one.
        ReflectionHelpers.setStaticField(PhdManager.class, "bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        h = AppHarness.startApp();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Starts the screen a drawer item of the main screen asks for, up to its binding to BaseManager. */
    static <T extends Activity> ActivityController<T> fromDrawer(AppHarness h, int item, Class<T> type) {
        ((NavigationView) h.home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(h.home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        AppHarness.idle();
        return screen;
    }

    /** The device list's first row, laid out as on screen (null while the list is empty). */
    private static View firstRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    @Test
    public void findAndConnectThenForget() {
        ActivityController<FindAndConnectToBtDevices> findScreen = fromDrawer(h, R.id.nav_discover_supported_devices, FindAndConnectToBtDevices.class);
        FindAndConnectToBtDevices find = findScreen.get();
        find.findViewById(R.id.radioBtle).performClick();
        BleDevice device = new BleDevice(BleDevice.Kind.WEIGHT_SCALE, "C0:00:00:00:00:15", "Scale").advertise();
        RecyclerView found = find.findViewById(R.id.btle_devs_recycler_view);
        View[] row = new View[1];
        AppHarness.waitFor(() -> (row[0] = firstRow(found)) != null);
        assertEquals("Scale", ((TextView) row[0].findViewById(R.id.device_name)).getText().toString());

        row[0].findViewById(R.id.connect_btn).performClick();
        AppHarness.waitFor(device::isConnected);
        assertTrue(find.isFinishing());
        findScreen.pause().stop().destroy();   // its scan settings are put back

        ActivityController<ManageKnownDevices> knownScreen = fromDrawer(h, R.id.nav_known_devices, ManageKnownDevices.class);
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
