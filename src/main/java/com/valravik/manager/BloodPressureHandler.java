/*
 * Sets up a blood pressure service for measurement transfer while the object is being constructed.
 * It reads the feature characteristic and stores the value in the session's userInfo. It then
 * writes the indication-enable value to the measurement characteristic's descriptor. If that write
 * succeeds, it queues a MEASUREMENT_TRANSFER_READY status event and marks itself ready. All of
 * this runs inside the constructor through the connection thread's read and descriptor-write
 * helpers, so callers check isReady once construction returns.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

// Reads the blood pressure feature and enables the blood pressure
// measurement indications.
class BloodPressureHandler {

    private static final String TAG = BloodPressureHandler.class.getName();
    private final BluetoothGattService service;
    private final PhdStateBuilder callback;
    private final PhdConnectionThread gattHelper;
    private boolean ready = false;
    private byte[] featureValue = null;

    BloodPressureHandler(BluetoothGattService bluetoothGattService, PhdStateBuilder stateDispatcher,
                         PhdConnectionThread thread) {
        service = bluetoothGattService;
        callback = stateDispatcher;
        gattHelper = thread;
        enableMeasurement();
    }

    private void enableMeasurement() {
        // Read the blood pressure feature value
        BluetoothGattCharacteristic pFeatures;
        Log.i(TAG, "Get Blood pressure feature.");
        pFeatures = service.getCharacteristic(GattUuid.BloodPressureFeature.uuid);
        // A missing feature characteristic or a failed read does not stop setup: userInfo keeps
        // its previous value and indications are still enabled.
        if (null != pFeatures && gattHelper.readCharacteristic(pFeatures, 10)) {
            featureValue = pFeatures.getValue();
            gattHelper.getSession().userInfo = featureValue;
        }
        Log.i(TAG, "Enable Blood pressure measurement indications.");
        BluetoothGattCharacteristic bloodPressureMeasurement =
                service.getCharacteristic(GattUuid.BloodPressureMeasurement.uuid);
        if (gattHelper.writeDescriptorAndWait(bloodPressureMeasurement,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
            PhdInformation device = null;
            // Without a state builder the event is still queued, carrying a null device.
            if (null != callback) {
                device = callback.getInformation();
            }
            PhdManager2.queueStatusEvent(
                    ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY,
                    device, "");
            // ready becomes true only after a successful descriptor write; if the write fails, no
            // event is queued and the handler stays not ready.
            ready = true;
        }
    }

    boolean isReady() {
        return ready;
    }
}
