package com.valravik.manager;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each device found during discovery, together with the PhdInformation derived for it.
 */
public interface PhdDiscoveryListener {

	/**
	 * Called when a device has been found.
	 *
	 * @param device Object with information about the newly-found device.
	 * @param information {@link PhdInformation} object with derived information about the newly discovered device.
	 */
	void onDeviceFound(BluetoothDevice device, PhdInformation information);

	/**
	 Discovery modes.
	 */
	@SuppressWarnings("unused")
	enum DiscoveryMode {

		AUTO_DISCOVERY,

		POPUP_DISCOVERY
	}

}
