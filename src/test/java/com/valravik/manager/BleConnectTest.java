/*
 * Starts the app through BleDeviceKindTest.start and drives simulated BLE devices to check three
 * things. In the default confirm mode, only a device whose discovery dialog is accepted gets
 * connected. A TURBO_SCAN request shows up as a low-latency scan in Robolectric's LE scanner, and
 * pausing the scan thread empties its active scans. A Service Changed indication makes a connected
 * session discover services again.
 */
package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import stub.BleDevice;
import stub.BleDevice.Kind;

/** Confirm mode through AppLog's "device discovered" dialog; the LE scan's mode, Service Changed on a live session. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /**
     * Waits for a dialog other than the one passed in, so each step acts on the dialog its own
     * advertisement raised rather than on the previous one.
     */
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
        // The declined thermometer must stay unconnected; that is checked only after the accepted
        // scale has fully connected.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BleDevice accepted = new BleDevice(Kind.WEIGHT_SCALE, "C0:00:00:00:01:02", "Scale").advertise();
        shownAfter(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor(accepted::subscribed); // connected, and its session set up
        assertEquals(0, declined.connections());
    }

    @Test
    public void scanModeReachesTheRunningScanner() throws Exception {
        h = BleDeviceKindTest.start();
        PhdManager.scan(h.app, 0, PhdManager.ScanMode.TURBO_SCAN); // as the find-and-connect screen asks
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

        // TURBO_SCAN reaches Android as SCAN_MODE_LOW_LATENCY; the wait polls until a running scan
        // has that mode.
        AppHarness.waitFor(() -> scanner.getActiveScans().stream()
                .anyMatch(scan -> scan.scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY));
        LeScanThread thread = h.service.getManager().getBleScanner();
        // pauseScanning must also stop the scan already running, so the active scan list empties.
        thread.pauseScanning(0);   // as connecting a found device does: the running scan stops too
        AppHarness.waitFor(() -> scanner.getActiveScans().isEmpty());
        thread.resumeScanning();
        PhdManager.scan(h.app, 0, PhdManager.ScanMode.MEDIUM_SCAN);
    }

    @Test
    public void serviceChangedMakesTheSessionRediscover() throws Exception {
        h = BleDeviceKindTest.start();
        shadowOf(h.home).clickMenuItem(R.id.auto_connect);
        BleDevice monitor = new BleDevice(Kind.BLOOD_PRESSURE, "C0:00:00:00:01:03", "BP Monitor").advertise();
        AppHarness.waitFor(monitor::subscribed);

        monitor.serviceChanged();
        // The first discovery happened while connecting, so a count of 2 means exactly one
        // rediscovery followed the indication.
        AppHarness.waitFor(() -> monitor.discoveries() == 2);
    }
}
