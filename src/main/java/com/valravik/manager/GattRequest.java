/*
 * Pairs a BluetoothGatt with one of three request targets: a characteristic object, a descriptor
 * object, or a service UUID with a characteristic UUID and a value. Each constructor sets only its
 * own fields, so getters for the other two forms return null.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Holds a request to a Gatt object.
 *
 */
class GattRequest {

	private final BluetoothGatt gatt;
	
	/**
	 * These stay null unless the matching constructor sets them, so a caller can test them to tell
	 * which form a request takes.
	 */
	private BluetoothGattCharacteristic characteristic   = null;
	private BluetoothGattDescriptor descriptor = null;
	private UUID serviceUuid = null;
	private UUID characteristicUuid = null;
	private byte[] value = null;
	
	GattRequest(BluetoothGatt theGatt, BluetoothGattCharacteristic theCharacteristic) {
		gatt = theGatt;
		characteristic = theCharacteristic;
	}

	GattRequest(BluetoothGatt theGatt, BluetoothGattDescriptor theDescriptor) {
		gatt = theGatt;
		descriptor = theDescriptor;
	}

	GattRequest(BluetoothGatt theGatt, UUID theServce, UUID theCharacteristic,
            byte[] theValue) {
		gatt = theGatt;
		serviceUuid = theServce;
		characteristicUuid = theCharacteristic;
		value = theValue;
	}


	UUID getServiceUuid() {return serviceUuid;}
	

	byte [] getValue() {return value;}


	BluetoothGattCharacteristic getCharacteristic() {return characteristic;}

	UUID getCharacteristicUuid() {return characteristicUuid;}


}
