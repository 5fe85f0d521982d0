/*
 * Records one GATT operation: the GATT connection, a characteristic or descriptor UUID with its
 * service UUID, the value and extra bytes, and the creation time. All fields are final, but the
 * byte arrays are returned as stored, not copied.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGatt;

import com.valravik.intermediary.TimeStruct;

import java.util.UUID;

class GattOperation {
    private final BluetoothGatt gatt;
    private final UUID uuid;
    private final UUID serviceUuid;
    private final byte[] value;
    private final byte[] extra;
    private final TimeStruct timestamp;

    GattOperation(BluetoothGatt operation, UUID uuidDescriptor, UUID uuidService,
                  byte[] descriptorValue, byte[] additionalData) {
        gatt = operation;
        uuid = uuidDescriptor;
        serviceUuid = uuidService;
        value = descriptorValue;
        extra = additionalData;
        timestamp = TimeStruct.now();
    }

    UUID getUuid() {
        return uuid;
    }

    byte[] getValue() {
        return value;
    }

    byte[] getExtra() {
        return extra;
    }

    TimeStruct getTimestamp() {
        return timestamp;
    }
}
