/*
 * Runs a PhdConnectionThread on the test thread for a BtleConnection marked connected whose GATT
 * offers only the Heart Rate service, and checks that run returns with the thread no longer
 * running.
 */
package com.valravik.manager;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A Robolectric GATT for a fixed remote address; services added to its shadow are what
     * discoverServices finds.
     */
    private final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

    @Test
    public void heartRateWithoutTickOffsetLeavesTheSessionThreadEnded() {
        BtleConnection session = new BtleConnection(context, new PhdInformation(), false, false);
        session.connected = true;
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattUuid.HeartRate.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        gatt.discoverServices();
        PhdConnectionThread thread = new PhdConnectionThread(context, gatt, session);

        // run is called directly, not start, so the test continues only once the thread's work has
        // returned.
        thread.run();

        assertFalse(thread.isRunning());
    }
}
