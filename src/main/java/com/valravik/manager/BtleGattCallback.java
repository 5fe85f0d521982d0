package com.valravik.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The BTLE connection callback
 */
class BtleGattCallback extends BluetoothGattCallback {
    /**
     * This runs on the Bluetooth callback thread and only forwards events to the BtleConnection
     * handler. The exceptions are connect filtering and early-disconnect retries.
     */
    private static final String TAG = BtleGattCallback.class.getName();

    private final BtleConnection connection;
    private final Context context;
    private final LeScanThread callback;
    /**
     * This counts disconnects seen before a connection was established.
     */
    private int prematureDisconnects = 0;

    BluetoothGatt getGatt() { return connection.getGatt(); }
    BtleConnection getConnection() { return connection; }

    BtleGattCallback(Context ctx, boolean autoConnect, LeScanThread cb, PhdInformation deviceInformation) {
        callback = cb;
        context = ctx;
        connection = new BtleConnection(ctx, deviceInformation, autoConnect, false);
    }

    private void reconnectLater(BluetoothGatt gatt, BtleGattCallback gattCallback) {
        Log.i(TAG, "H@H: Trying a delayed reconnect on a premature disconnect.");
        gatt.getDevice().connectGatt(context, false, gattCallback);
    }

    /**
     * Bluetooth notification that a Gatt Characteristic has changed
     * @param gatt GATT object
     * @param characteristic The changed characteristic object
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is copied here because the handler reads it later on another thread.
        final int size = characteristic.getValue().length;
        /* Copy the objects guts to a separate array to make sure it's not modified */
        byte[] value = new byte[size];
        System.arraycopy(characteristic.getValue(), 0, value, 0, size);
        connection.getHandler().obtainMessage(3, 0, 0, new GattRequest(gatt, characteristic.getUuid(), characteristic.getService().getUuid(), value)).sendToTarget();
    }

    /**
     * Bluetooth characteristic read notification.
     * @param gatt GATT object
     * @param characteristic The characteristic object read
     * @param status The status code
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        connection.getHandler().obtainMessage(4, status, 0, new GattRequest(gatt, characteristic)).sendToTarget();
    }

    /**
     * Bluetooth characteristic write notification.
     * @param gatt GATT object
     * @param characteristic The characteristic object written
     * @param status the status of the write operation
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        connection.getHandler().obtainMessage(5, status, 0, new GattRequest(gatt, characteristic)).sendToTarget();
    }

    /**
     * Connection state changed event
     * @param gatt GATT object
     * @param status the status of the connection change
     * @param newState the new state of the connection
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A repeat connect event for a live link is dropped and not forwarded.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (connection.connected) {
                Log.e(TAG, "A connection event was received for an already connected device - ignoring");
                return;
            } else {
                // Scanning resumes once a connection is made.
                prematureDisconnects = 0;
                // Resume scanning
                callback.resumeScanning();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
            if (!connection.connected) {
                // The counter starts at 0, so the first early drop gives 1 and a retry is made.
                // The second gives 2, and the drop is reported as message 1. Only a successful
                // connect resets the count.
                if (++prematureDisconnects < 2) {

                    final BtleGattCallback handlerGattCallback = this;
                    // Use the handler to queue the delayed reconnect.
                    final BluetoothGatt gattReferenceToMainContext = gatt;

                    // Run the lambda on the main thread
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () ->
                                    {
                                        reconnectLater(gattReferenceToMainContext, handlerGattCallback);
                                    }
                            , 1000
                    );

                    // The closed Gatt is not reused. The delayed retry opens a new one through the
                    // device with this same callback.
                    gatt.close();
                    return;
                } else if (prematureDisconnects > 1) {
                    // Report the premature disconnect
                    connection.getHandler().obtainMessage(1, status, newState, gatt).sendToTarget();
                    // Resume scanning
                    callback.resumeScanning();
                }
                // Early disconnects are never forwarded as state message 0.
                return;
            } else {
                // reset the connection flag to false so the connection state message will pass it's tests.
                connection.connected = false;
            }
        }
        // Connects, real disconnects and all other states go to handler case 0.
        connection.getHandler().obtainMessage(0, status, newState, gatt).sendToTarget();
    }

    /**
     * GATT descriptor read handler
     * @param gatt GATT object
     * @param status the status of the descriptor read
     * @param descriptor The descriptor to read
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        connection.getHandler().obtainMessage(6, status, 0 , new GattRequest(gatt, descriptor)).sendToTarget();
    }

    /**
     * GATT descriptor write handler
     * @param gatt GATT object
     * @param descriptor The descriptor to write
     * @param status the status of the descriptor write
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        connection.getHandler().obtainMessage(7, status, 0 , new GattRequest(gatt, descriptor)).sendToTarget();
    }

    /**
     * Called when the MTU size is changed.
     * @param gatt GATT object
     * @param mtu the new MTU
     * @param status the status of the modify MTU request
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The MTU result is only logged. Nothing waits on it.
        Log.i(TAG, "On MTU size change signaled. MTU size set to " + mtu + ". Status " + status);
    }

    /**
     * Handle event of service discovery completion
     * @param gatt GATT object
     * @param status status of the service discovery method
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Services have been discovered; hand the result to the BtleConnection handler
        connection.getHandler().obtainMessage(2, status, 0, gatt).sendToTarget();
    }
}
