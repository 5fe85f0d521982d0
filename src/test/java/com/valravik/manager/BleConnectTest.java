package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.BleDevice;
import stub.BleDevice.Kind;

/** J5: confirm mode through AppLog's "device discovered" dialog; J6: Service Changed on a live session. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    private static AlertDialog shownAfter(Dialog before) {
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmModeConnectsOnlyTheAcceptedDevice() throws Exception {
        h = BleDeviceKindTest.start(); // the main screen starts in confirm mode
        Dialog before = ShadowDialog.getLatestDialog();
        BleDevice declined = new BleDevice(Kind.THERMOMETER, "C0:00:00:00:01:01", "Thermometer").advertise();
        AlertDialog first = shownAfter(before);
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BleDevice accepted = new BleDevice(Kind.WEIGHT_SCALE, "C0:00:00:00:01:02", "Scale").advertise();
        shownAfter(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor(accepted::isConnected);
        assertEquals(0, declined.connections());
    }

    @Test
    public void serviceChangedMakesTheSessionRediscover() throws Exception {
        h = BleDeviceKindTest.start();
        shadowOf(h.home).clickMenuItem(R.id.auto_connect);
        BleDevice monitor = new BleDevice(Kind.BLOOD_PRESSURE, "C0:00:00:00:01:03", "BP Monitor").advertise();
        AppHarness.waitFor(monitor::subscribed);

        monitor.serviceChanged();
        AppHarness.waitFor(() -> monitor.discoveries() == 2);
    }
}
