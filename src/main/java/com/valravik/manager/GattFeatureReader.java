package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Reads the weight feature of a GATT service into the session and enables
 * the weight measurement indications.
 *
 */
class GattFeatureReader {

    // for LOGCATs
    private final static String TAG = "com.valravik.manager.w0";

    /**
     * True only after the indication descriptor write succeeded.
     */
    private boolean indicationsEnabled = false;

    private byte[] featureValue = null;

    private final BluetoothGattService service;

    private final PhdStateBuilder callback;

    private final PhdConnectionThread client;

    /**
     * The constructor for the feature reader
     *
     * @param theGattSvc  the Bluetooth Gatt service reference
     * @param cb   The PHD state machine callback
     * @param cli  The PHD connection thread
     */
    GattFeatureReader(BluetoothGattService theGattSvc, PhdStateBuilder cb,
                      PhdConnectionThread cli) {
        this.service = theGattSvc;
        this.callback = cb;
        this.client = cli;
        // Construction blocks on a characteristic read and a descriptor write.
        initialize();
    }

    private void initialize() {
        Log.i(TAG, "See if feature exists.");
        // Only the standard WeightScale service uses the standard characteristics; any other
        // service is treated as the proprietary one.
        boolean validUuid = service.getUuid().equals(GattUuid.WeightScale.uuid);
        GattUuid uuid = validUuid ? GattUuid.WeightScaleFeature : GattUuid.AndProprietaryWeightFeature;
        BluetoothGattCharacteristic btGattChar = service.getCharacteristic(uuid.uuid);

        if (btGattChar != null) {
            if (client.readCharacteristic(btGattChar, 10)) {
                // Store the feature attributes
                featureValue = btGattChar.getValue();
                client.getSession().userInfo = featureValue;
            }
        }
        // Enable measurement indications.
        Log.i(TAG, "Enable Weight measurement indications.");
        validUuid = service.getUuid().equals(GattUuid.WeightScale.uuid);
        uuid = validUuid ? GattUuid.WeightMeasurement : GattUuid.AndProprietaryWeightMeasurement;
        btGattChar = service.getCharacteristic(uuid.uuid);
        // The ready event is queued only when indications were enabled; info is null without a
        // callback.
        if (client.writeDescriptorAndWait(btGattChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
            indicationsEnabled = true;
            PhdInformation info = this.callback != null ? this.callback.getInformation() : null;
            PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY, info, "");
        }
    }

    boolean isEnabled() {
        return indicationsEnabled;
    }
}
