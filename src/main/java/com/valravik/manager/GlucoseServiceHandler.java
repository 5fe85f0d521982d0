/*
 * Prepares a glucose meter's GATT service for record transfer when the handler is constructed. It
 * first reads the glucose feature bytes into the session, then enables notifications on Glucose
 * Measurement and Glucose Measurement Context and indications on the Record Access Control Point.
 * It then asks the connection thread to transfer all records. Each GATT step blocks on gattOps
 * with a limit of 10. A missing or failed measurement or RACP step stops the sequence early and
 * leaves the handler not ready; a failed context step is only logged.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Glucose Service Data Transfer.<br>
 * 1. Enable CCCD for Glucose Measurement.<br>
 * 2. Enable CCCD for Glucose Measurement Context.<br>
 * 3. Enable indications on the Record Access Control Point and start the record transfer
 *
 */
class GlucoseServiceHandler {
	private static final String logTag = "com.valravik.manager.g0";

	private final BluetoothGattService service;
	private final PhdConnectionThread gattOps;
	private final PhdStateBuilder serviceContext;
	private boolean racpEnabled = false;
	/**
	 * Raw feature bytes from a successful read; stays null if the characteristic is absent or the
	 * read fails.
	 */
	private byte[] featureValue = null;

	/**
	 * Constructor
	 * @param service BluetoothGattService
	 * @param serviceContext PhdStateBuilder
	 * @param gattOps PhdConnectionThread
	 */
	GlucoseServiceHandler(BluetoothGattService service, PhdStateBuilder serviceContext, PhdConnectionThread gattOps) {
		this.service = service;
		this.gattOps = gattOps;
		this.serviceContext = serviceContext;

		enableCharacteristics();
	}

	/**
	 * Enable Glucose characteristics (Measurement, measurement context, and RACP
	 */
	private void enableCharacteristics() {
		Log.i(logTag, "Get Glucose feature.");
		BluetoothGattCharacteristic feature = service
		    .getCharacteristic(GattUuid.GlucoseFeature.uuid);
		if (feature != null && featureValue == null) {
			// be lazy after the feature is set
			if (gattOps.readCharacteristic(feature, 10)) {
				featureValue = feature.getValue();
				// The feature bytes are also put on the session's userInfo so code holding the
				// session can see them.
				gattOps.getSession().userInfo = featureValue;
			}
		}

		Log.i(logTag, "Enable Glucose characteristics (Measurement, measurement context, and RACP");
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(GattUuid.GlucoseMeasurement.uuid);
		if (characteristic != null) {
			// If measurement notifications cannot be enabled, the method returns before the
			// context and RACP steps, so racpEnabled stays false.
			if (!gattOps.writeDescriptorAndWait(characteristic,
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
				PhdManager2.logStatus(Logger.LogLevel.ERROR,
						"Trying to enable the Glucose Measurement descriptor failed. Cannot run.");
				return;
			}
		} else {
			PhdManager2.logStatus(Logger.LogLevel.ERROR, "Glucose Measurement not found! Cannot run");
			return;
		}

		characteristic = service
				.getCharacteristic(GattUuid.GlucoseMeasurementContext.uuid);
		// Measurement context is optional: its absence or a failed write is only logged and the
		// sequence goes on.
		if (characteristic != null) {
			if (!gattOps.writeDescriptorAndWait(characteristic,
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
				PhdManager2.logStatus(Logger.LogLevel.ERROR,
						"Trying to enable the Glucose Context Measurement descriptor failed");
			}
		} else {
			PhdManager2.logStatus(Logger.LogLevel.INFO, "Glucose context Measurement not supported");
		}

		characteristic = service.getCharacteristic(GattUuid.RecordAccessControlPoint.uuid);
		if (characteristic != null) {
			// The RACP takes indications rather than notifications; a failure here aborts before
			// any transfer starts.
			if (!gattOps.writeDescriptorAndWait(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
					10)) {
				PhdManager2.logStatus(Logger.LogLevel.ERROR,
						"Enabling RACP transfer failed. Cannot function.");
				return;
			} else {
				// enable measurement data
				PhdInformation phd = (serviceContext != null) ? serviceContext.getInformation() : null;
				// The transfer-ready status is queued before transferAllRecords runs; phd is null
				// when no serviceContext was given.
				PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY, phd,"");
			}
		} else {
			PhdManager2.logStatus(Logger.LogLevel.ERROR, "No RACP on Glucometer! Can't run");
			return;
		}

		// The RACP characteristic found above drives the transfer, with deletion on the meter
		// governed by the global auto-delete setting.
		gattOps.transferAllRecords(characteristic, PhdManager2.isAutoDeleteEnabled());
		racpEnabled = true;
	}

	/**
	 * True only when every required step succeeded and the record transfer was started.
	 */
	boolean isReady() {
		return racpEnabled;
	}
}
