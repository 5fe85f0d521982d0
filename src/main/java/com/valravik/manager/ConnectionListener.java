package com.valravik.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives connection and scanning state changes of managed devices.
 */
public interface ConnectionListener {

    /**
     * Possible states of a connection.
     */
    enum ConnectionState {
        /**
         * A connection attempt is being made to a device.
         */
        CONNECTING(0),
        /**
         * A connection to a device has been established.
         */
        CONNECTED(1),
        /**
         * The service discovery on the connected device has been completed.
         */
        SERVICE_DISCOVERY_DONE(2),
        /**
         * Device information has been read from a connected device.
         */
        DIS_READ(3),
        /**
         * The device was disconnected.
         */
        DISCONNECTED(4),
        /**
         * The MDS handling is done.
         */
        MDS_DONE(5),
        /**
         * Measurement transfer is ready to be executed.
         */
        MEASUREMENT_TRANSFER_READY(6),
        /**
         * The record access operation is finished.
         */
        RACP_DONE(7),
        /**
         * Pairing with the device has started.
         */
        PAIRING(8),
        /**
         * Paired with the device.
         */
        PAIRED(9),
        /**
         * Unpaired from the device.
         */
        UNPAIRED(10),
        /**
         * Passkey or PIN.
         */
        PASSKEY_PIN(11),
        /**
         * Passkey request.
         */
        PASSKEY_REQUEST(12),
        /**
         * Confirmation request.
         */
        CONFIRMATION_REQUEST(13),
        /**
         * Classic discovery scan has started
         */
        CLASSIC_SCAN_STARTED(14),
        /**
         * When we started BTLE scanning.
         */
        BTLE_SCAN_STARTED(15),
        /**
         * When we paused the scanning
         */
        SCANNING_PAUSED(16),
        /**
         * Scanning has stopped
         */
        SCANNING_STOPPED(17),
        /**
         * When BTLE scanning failed.
         */
        BTLE_SCANNING_FAILED(18),
        /**
         * A proprietary driver has been installed.
         */
        PROPRIETARY_DRIVER_INSTALLED(19),
        /**
         * A proprietary driver has been removed.
         */
        PROPRIETARY_DRIVER_REMOVED(20),
        /**
         * A proprietary driver could not be used.
         */
        PROPRIETARY_DRIVER_BAD(21),
        /**
         * Bluetooth was turned off without being requested.
         */
        SPONTANEOUS_BLUETOOTH_SHUTDOWN(22),
        /**
         * Bluetooth was turned on
         */
        BLUETOOTH_TURNED_ON(23),
        /**
         * Proprietary event
         */
        PROPRIETARY(24),
        /**
         * Unknown state
         */
        UNKNOWN(100);

        /**
         * Lookup from int value to constant, filled once in the static block below.
         */
        private static final Map<Integer, ConnectionState> STATE_MAP = new HashMap<>();

        /**
         * For every constant except UNKNOWN the value equals its ordinal; fromValue depends on
         * this.
         */
        private final int value;

        /**
         * Constructor which sets the constant values for the constants.
         */
        private ConnectionState(int value) {
            this.value = value;
        }

        static {
            // Initialize map from constant value to enum constant
            for (ConnectionState state : ConnectionState.values()) {
                STATE_MAP.put(state.value, state);
            }
        }

        /**
         * Finds a matching state for an integer value.
         *
         * @param characteristicOffset The value matching the state
         * @return The corresponding state.
         */
        public static ConnectionState fromValue(int characteristicOffset) {
            // Values 0 to 24 return their constant, since UNKNOWN's ordinal is 25; for example 24
            // gives PROPRIETARY, while 25, 100 and negatives give UNKNOWN. New constants must go
            // before UNKNOWN with value equal to ordinal.
            if (characteristicOffset < UNKNOWN.ordinal() && characteristicOffset >= CONNECTING.ordinal()) {
                return STATE_MAP.get(characteristicOffset);
            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Called on events concerning a managed connection.
     *
     * @param state The present state of the connection.
     * @param device PhdInformation object with the connected device's information.
     * @param reason The reason for the state change in human readable form, used in some cases.
     *               May be empty string.
     */
    void onStateChanged(ConnectionState state, PhdInformation device, String reason);
};
