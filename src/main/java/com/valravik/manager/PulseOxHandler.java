/*
 * Prepares a pulse oximeter for measurement transfer during construction, using up to two
 * services. The primary service is the standard one; the secondary one holds proprietary
 * characteristics. On the primary, the code reads the feature value into the session, enables RACP
 * and spot indications, and enables continuous notifications. On the secondary, it enables
 * proprietary measurement notifications (only when there is no primary) and respiration rate
 * notifications. Any successful measurement enable marks the handler ready, which queues one
 * MEASUREMENT_TRANSFER_READY event.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

// Enables the pulse oximeter characteristics of the given services and
// starts the record transfer when possible.
class PulseOxHandler {

    private static final String TAG = PulseOxHandler.class.getName();
    private final BluetoothGattService primaryService;
    /**
     * Unlike the other fields, this one is package-visible, so other classes in this package can
     * read it.
     */
    final BluetoothGattService secondaryService;
    private final PhdStateBuilder callback;
    private final PhdConnectionThread gattHelper;
    private boolean ready = false;
    private byte[] featureValue = null;

    PulseOxHandler(BluetoothGattService bluetoothGattService,
                   BluetoothGattService secondaryEnabledService, PhdStateBuilder stateDispatcher,
                   PhdConnectionThread thread) {
        primaryService = bluetoothGattService;
        secondaryService = secondaryEnabledService;
        callback = stateDispatcher;
        gattHelper = thread;
        enableNotifications();
    }

    private void enableNotifications() {
        BluetoothGattCharacteristic racp = null;
        // True only if the RACP indication write succeeded; it stays false when the RACP is
        // missing, and that blocks the record transfer at the end.
        boolean result = false;
        // Set only when spot indications were enabled; together with result it decides whether
        // stored records are transferred.
        boolean spotConfirm = false;
        if (null != primaryService) {
            // Read the pulse ox feature value
            BluetoothGattCharacteristic pFeatures;
            Log.i(TAG, "Get Pulse ox feature.");
            pFeatures = primaryService.getCharacteristic(GattUuid.PulseOxFeature.uuid);
            // The read happens only if the characteristic exists and nothing has been read yet; a
            // failed read leaves the session's userInfo untouched.
            if (null != pFeatures && null == featureValue) {
                if (gattHelper.readCharacteristic(pFeatures, 10)) {
                    featureValue = pFeatures.getValue();
                    gattHelper.getSession().userInfo = featureValue;
                }
            }
            Log.i(TAG, "Enable pulseOx characteristics (RACP, spot and continuous");
            // The RACP is optional; without it no stored records are transferred,
            // but the spot and continuous measurements are still enabled.
            racp = primaryService.getCharacteristic(GattUuid.RecordAccessControlPoint.uuid);
            if (null != racp) {
                result = gattHelper.writeDescriptorAndWait(racp,
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10);
                if (!result) {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR,
                            "Enabling Pulse ox RACP transfer failed");
                }
            } else {
                PhdManager2.logStatus(Logger.LogLevel.INFO, "Pulse Ox RACP not supported");
            }
            BluetoothGattCharacteristic spotMeasurement =
                    primaryService.getCharacteristic(GattUuid.PulseOxSpotMeasurement.uuid);
            if (null != spotMeasurement) {
                if (gattHelper.writeDescriptorAndWait(spotMeasurement,
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
                    // A successful spot enable sets ready even when the RACP step failed, so the
                    // ready event can go out with no record transfer.
                    spotConfirm = true;
                    ready = true;
                } else {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR,
                            "Trying to enable the Pulse Ox Spot Measurement descriptor failed");
                }
            } else {
                PhdManager2.logStatus(Logger.LogLevel.INFO,
                        "Pulse Ox Spot Measurement not supported");
            }

            // Finally, the continuous measurements.
            BluetoothGattCharacteristic continuousMeasurement =
                    primaryService.getCharacteristic(GattUuid.PulseOxContinuousMeasurement.uuid);
            if (null != continuousMeasurement) {
                // Continuous measurements use notifications, whereas spot and RACP use
                // indications.
                if (gattHelper.writeDescriptorAndWait(continuousMeasurement,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                    ready = true;
                } else {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR,
                            "Trying to enable the Pulse Ox Continuous Measurement descriptor failed");
                }
            } else {
                PhdManager2.logStatus(Logger.LogLevel.INFO,
                        "Pulse Ox Continuous Measurement not supported");
            }
        }
        // Both services are optional; with neither of them, ready stays false and only "Nothing to
        // do" is logged.
        if (null != secondaryService)  {
            // The proprietary measurement is only used without the standard pulse ox service
            if (null == primaryService) {
                BluetoothGattCharacteristic ninPulseOxMeasurement =
                        secondaryService.getCharacteristic(GattUuid.NoninProprietaryPulseOxMeasurement.uuid);
                // A missing proprietary characteristic is skipped without a log entry, unlike the
                // standard ones, which log at INFO.
                if (null != ninPulseOxMeasurement) {
                    if (gattHelper.writeDescriptorAndWait(ninPulseOxMeasurement,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                        ready = true;
                    } else {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR,
                                "Trying to enable the Pulse Ox Proprietary descriptor failed");
                    }
                }
            }
            // Respiration rate is enabled whenever the secondary service has it, with or without a
            // primary service.
            BluetoothGattCharacteristic ninPulseOxRespirationRate =
                    secondaryService.getCharacteristic(GattUuid.NoninProprietaryRespirationRate.uuid);
            if (null != ninPulseOxRespirationRate) {
                if (gattHelper.writeDescriptorAndWait(ninPulseOxRespirationRate,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                    ready = true;
                } else {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR,
                            "Trying to enable the Pulse Ox Proprietary Respiration Rate descriptor failed");
                }
            }
        }
        // Only one status event is queued, however many characteristics were enabled.
        if (ready) {
            PhdInformation device = null;
            if (null != callback) {
                device = callback.getInformation();
            }
            PhdManager2.queueStatusEvent(
                    ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY,
                    device, "");
            // Example: RACP and spot succeed but continuous fails, so the event is queued and all
            // records are transferred, with the auto-delete setting read at this moment. With spot
            // but no RACP, result is false and only the event is sent.
            if (spotConfirm && result) {
                // After Pulse ox spot measurement indications and RACP
                // are enabled, start transferring records.
                gattHelper.transferAllRecords(racp,
                        PhdManager2.isAutoDeleteEnabled());
            }
        } else {
            Log.i(TAG, "Nothing to do");
        }
    }

    boolean isReady() {
        return ready;
    }
}
