package com.valravik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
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

    @Test
    public void serviceChangedIndicationAbortsPendingOperations() throws InterruptedException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BtleGattCallback callback = new BtleGattCallback(context, false, null, new PhdInformation());
        OperationLatch pending = new OperationLatch(1, OperationLatch.OperationType.CHARACTERISTIC_READ);
        callback.getConnection().singleTask = pending;
        BluetoothGattService service = new BluetoothGattService(GattUuid.GenericAttribute.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(GattUuid.ServiceChanged.uuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        service.addCharacteristic(changed);
        changed.setValue(new byte[]{1, 0, (byte) 0xFF, (byte) 0xFF});

        callback.onCharacteristicChanged(gatt, changed);

        assertTrue(pending.await(5, TimeUnit.SECONDS));
        assertEquals(OperationLatch.OperationStatus.SHUTDOWN, pending.getStatus());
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
