/*
 * Reads the optional temperature type characteristic of a GATT service and enables indications on
 * its temperature measurement characteristic, all from the constructor. The type value is stored
 * on the connection's session. isReady reports whether the indication write succeeded, and a
 * successful write also queues a transfer-ready status event.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Sets up the Health Thermometer service of a connected device.
 */

class TemperatureServiceHandler {
    private static final String TAG = "com.valravik.manager.s0";
    private final BluetoothGattService service;
    private final PhdStateBuilder device;
    private final PhdConnectionThread callback;
    private byte[] temperatureTypeValue = null;
    private boolean indicationsEnabled = false;

    TemperatureServiceHandler(BluetoothGattService service, PhdStateBuilder device, PhdConnectionThread callback) {
        this.service = service;
        this.device = device;
        this.callback = callback;
        setUp();
    }

    private void setUp() {
        Log.i(TAG, "See if Temperature Type exists.");
        BluetoothGattCharacteristic c = service.getCharacteristic(GattUuid.TemperatureType.uuid);
        if (c != null) {
            // The value is copied only when the read succeeds, and a missing characteristic is
            // skipped, leaving temperatureTypeValue null.
            if (callback.readCharacteristic(c, 10)) {
                temperatureTypeValue = c.getValue();
                callback.getSession().userInfo = temperatureTypeValue;
            }
        }

        Log.i(TAG, "Enable Temperature measurement indications.");
        c = service.getCharacteristic(GattUuid.TemperatureMeasurement.uuid);

        if (callback.writeDescriptorAndWait(c, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
            PhdInformation phd = null;
            // The device builder may be null, and the event is then queued without device
            // information.
            if (device != null) {
                phd = device.getInformation();
            }

            indicationsEnabled = true;
            //A device is set up for Health Thermometer Service, indicate the device is ready for receiving measurements data
            PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY, phd, "");
        }
    }

    boolean isReady() {
        return indicationsEnabled;
    }
}
