/*
 * Identifies one HDP channel by its device, channel id and application configuration, for use as a
 * hash-map key. Two keys are equal only when all three fields match.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealthAppConfiguration;

/** Containment of all HDP specific connection information. */
final class ChannelKey {
    final BluetoothDevice device;
    final int channelId;
    final BluetoothHealthAppConfiguration configuration;

    ChannelKey(BluetoothDevice device, int channelId, BluetoothHealthAppConfiguration configuration) {
        this.device = device;
        this.channelId = channelId;
        this.configuration = configuration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelKey)) {
            return false;
        }
        ChannelKey other = (ChannelKey) o;
        return device.equals(other.device)
                && channelId == other.channelId
                && configuration.equals(other.configuration);
    }

    @Override
    public int hashCode() {
        // Uses only the device and the channel id; keys that differ only in configuration share a
        // hash and are told apart by equals. For example, a device hash of h and channel 3 give
        // h+3.
        return device.hashCode() + channelId;
    }

    @Override
    public String toString() {
        return device.toString() + ":" + channelId + " " + configuration.getDataType();
    }
}
