package com.valravik.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

    private static PhdConnectionThread awaitNewThread(BtleConnection connection, PhdConnectionThread old) throws InterruptedException {
        for (int i = 0; i < 50 && connection.btleThread == old; i++) {
            Thread.sleep(100);
        }
        return connection.btleThread;
    }

    @Test
    public void serviceChangedIndicationRestartsDiscovery() throws InterruptedException {
        BtleGattCallback callback = new BtleGattCallback(context, false,
                new LeScanThread(context, BluetoothAdapter.getDefaultAdapter()), new PhdInformation());
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        PhdConnectionThread first = awaitNewThread(callback.getConnection(), null);
        BluetoothGattService service = new BluetoothGattService(GattUuid.GenericAttribute.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(GattUuid.ServiceChanged.uuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        service.addCharacteristic(changed);
        changed.setValue(new byte[]{1, 0, (byte) 0xFF, (byte) 0xFF});

        callback.onCharacteristicChanged(gatt, changed);

        assertNotNull(first);
        assertNotSame(first, awaitNewThread(callback.getConnection(), first));
    }

    @Test
    public void heartRateWithoutTickOffsetLeavesTheSessionThreadEnded() {
        BtleConnection session = new BtleConnection(context, new PhdInformation(), false, false);
        session.connected = true;
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattUuid.HeartRate.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        gatt.discoverServices();
        PhdConnectionThread thread = new PhdConnectionThread(context, gatt, session);

        thread.run();

        assertFalse(thread.isRunning());
    }

    @Test
    public void allowedNamesAreEditable() {
        PhdManager.setAllowedNames(new ArrayList<>());
        PhdManager.getAllowedNames().add("00:11:22:33:44:55");
        PhdManager.getAllowedNames().remove(0);
        assertTrue(PhdManager.getAllowedNames().isEmpty());
    }
}
