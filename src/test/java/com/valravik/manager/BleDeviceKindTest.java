/*
 * Runs one test per device kind. Each test starts the app and switches the main screen to auto
 * connect. It then advertises a simulated BLE device of that kind carrying the sent values, and
 * waits until every expected value appears in the measurement list. The static start method is
 * shared with BleConnectTest.
 */
package com.valravik.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import stub.BleDevice;
import stub.BleDevice.Kind;

/** Auto connect mode: each kind a translator serves, from the program's start to a row in the list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BleDeviceKindTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // Each row is the kind, the values the device sends and the values the list shows; only
        // the weight differs, shown with three decimals.
        return Arrays.asList(new Object[][]{
                {Kind.BLOOD_PRESSURE, new String[]{"120", "80", "93", "72"}, new String[]{"120", "80", "93", "72"}},
                {Kind.GLUCOSE, new String[]{"105"}, new String[]{"105"}},
                {Kind.THERMOMETER, new String[]{"36.6"}, new String[]{"36.6"}},
                {Kind.HEART_RATE, new String[]{"64"}, new String[]{"64"}},
                {Kind.PULSE_OXIMETER, new String[]{"97", "71"}, new String[]{"97", "71"}},
                {Kind.WEIGHT_SCALE, new String[]{"72.5"}, new String[]{"72.500"}}});
    }

    private final Kind kind;
    private final String[] sent;
    private final String[] shown;
    private AppHarness h;

    public BleDeviceKindTest(Kind kind, String[] sent, String[] shown) {
        this.kind = kind;
        this.sent = sent;
        this.shown = shown;
    }

    /** The app from its launcher to a picked patient; scan cycles of 1 s classic discovery and a 2 s LE scan. */
    static AppHarness start() throws Exception {
        PhdManager.setScanWindow(1000, 2000);
        return AppHarness.startApp();
    }

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    @Test
    public void measurementReachesTheList() throws Exception {
        h = start();
        shadowOf(h.home).clickMenuItem(R.id.auto_connect);
        // The kind's ordinal gives each kind its own address, and its name is the advertised
        // device name.
        BleDevice device = new BleDevice(kind, "C0:00:00:00:00:0" + kind.ordinal(), kind.name()).measure(sent).advertise();

        AppHarness.waitFor(() -> {
            String rows = AppHarness.listText(h.home);
            // The ": " before and the space after make a value match only as a whole number in a
            // row, so ": 120 " cannot match inside ": 1200 ".
            return Arrays.stream(shown).allMatch(v -> rows.contains(": " + v + " "));
        });
        // Only these three kinds get their clock checked: after the session the device's clock
        // must be within 3000 ms of the test's, either way.
        if (kind == Kind.BLOOD_PRESSURE || kind == Kind.GLUCOSE || kind == Kind.WEIGHT_SCALE) {
            assertTrue(Math.abs(device.clockOffsetMillis()) < 3000);
        }
    }
}
