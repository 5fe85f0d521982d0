/*
 * Sets up a heart rate GATT service when the handler is constructed. The constructor rejects a
 * serviceContext whose offset is not set before any GATT call. It then optionally reads the body
 * sensor location into the session and enables notifications on Heart Rate Measurement. On success
 * it marks itself enabled and queues a transfer-ready status.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * This class handles communication with Heart Rate Bluetooth devices
 */
class HeartRateServiceHandler {
	private static final String logTag = "com.valravik.manager.h0";

	private final BluetoothGattService service;
	private final PhdStateBuilder serviceContext;
	private boolean enabled = false;
	private final PhdConnectionThread gattOps;
	private byte[] sensorLocationValue = null;

	/**
	 * Constructor
	 * @param service BluetoothGattService
	 * @param serviceContext PhdStateBuilder
	 * @param gattOps PhdConnectionThread
	 */
	HeartRateServiceHandler(BluetoothGattService service, PhdStateBuilder serviceContext, PhdConnectionThread gattOps) {
		this.service = service;
		this.serviceContext = serviceContext;
		this.gattOps = gattOps;

		// Checked before any GATT work, so no notifications are enabled for a context lacking the
		// offset.
		if (!serviceContext.isOffsetSet()) {
			throw new IllegalArgumentException(
					"The tick resolution was not set. Needs to be set to 1024 in BTLE Heart Rate Spec");
		}

		enableHeartRateNotifications();
	}

	private void enableHeartRateNotifications() {
		Log.i(logTag, "See if the sensor Location exists.");
		BluetoothGattCharacteristic sensorLocation = service
				.getCharacteristic(GattUuid.BodySensorLocation.uuid);
		// Sensor location is optional; a missing characteristic or failed read just leaves
		// sensorLocationValue null.
		if (sensorLocation != null) {
			if (gattOps.readCharacteristic(sensorLocation, 10)) {
				sensorLocationValue = sensorLocation.getValue();
				gattOps.getSession().userInfo = sensorLocationValue;
			}
		}

		Log.i(logTag, "Enable heart rate measurement notifications.");
		BluetoothGattCharacteristic heartRateMeasurement = service
				.getCharacteristic(GattUuid.HeartRateMeasurement.uuid);

		// Only a successful descriptor write sets enabled and queues the status; on failure
		// nothing is reported and isEnabled stays false.
		if (gattOps.writeDescriptorAndWait(heartRateMeasurement,
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
			PhdInformation phd = (serviceContext != null) ? serviceContext.getInformation() : null;
			enabled = true;
			PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY, phd, "");
		}
	}

	boolean isEnabled() {
		return enabled;
	}
}
