package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.valravik.proprietary.handler.IConnectionCallback;
import com.valravik.proprietary.handler.IProprietaryDeviceHandler;

import app.ble.translate.PacketChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BTLE scan callback. Keeps track of all found devices and connects to discovered devices in order to
 * establish communication with them.
 *
 * @see BtleGattCallback
 *
 */
class ContinuaScanCallback extends ScanCallback {
	/**
	 * Guards the static device lists and maps below; every instance of this callback shares them.
	 */
	static final Object lock = new Object();

	private static final String logTag = ContinuaScanCallback.class.getName();
	/**
	 * These collections are static, so they outlive any one callback. The constructor empties all
	 * four.
	 */
	private static final ArrayList<BluetoothDevice> pendingDevices = new ArrayList<>();
	private static final HashMap<BluetoothDevice, BtleGattCallback> connectedDrivers = new HashMap<>();
	private static final HashMap<BluetoothDevice, BtleGattCallback> gattDrivers = new HashMap<>();
	private static final ArrayList<String> scannedAddresses = new ArrayList<>();
	/**
	 * Indexed by scan error code. Index 7 also serves as the catch-all for any larger code.
	 */
	private static final String[] scanErrorMessages = { "no error",
			"Scan already started", "Application registration failed", "internal error",
			"feature unsupported", "out of hardware resources", "scanning too frequently",
			"unknown" };

	private final Context context;
	private final LeScanThread connectionListener;
	/**
	 * Passed to proprietary handlers. Scanning pauses for 61000 ms on connect and resumes on
	 * disconnect.
	 */
	IConnectionCallback.ConnectionCallbackStub connectionCallback = new IConnectionCallback.ConnectionCallbackStub() {
		@Override
		public void onConnected() {
			Log.i(logTag, "PROPRIETARY: onConnecting called");
			connectionListener.pauseScanning(61000);
		}

		@Override
		public void onDisconnected() {
			Log.i(logTag, "PROPRIETARY: onConnected called");
			connectionListener.resumeScanning();
		}
	};

	/**
	 * Resets all shared tracking state, then starts GATT connections to bonded devices. Creating a
	 * second instance therefore discards the first one's bookkeeping.
	 */
	ContinuaScanCallback(Context context, LeScanThread connectionListener) {
		super();
		this.context = context;
		this.connectionListener = connectionListener;
		pendingDevices.clear();
		connectedDrivers.clear();
		gattDrivers.clear();
		scannedAddresses.clear();

		connectBondedDevices();
	}

	/**
	 * clear pendingDevices
	 */
	static void clearPendingDevices() {
		synchronized (lock) {
			pendingDevices.clear();
		}
	}

	/**
	 * Connect GATT on device using the LE transport
	 * @param device BluetoothDevice
	 * @param gattCallback BluetoothGattCallback
	 * @param context Context
	 * @param isAutoReconnectEnabledForAll boolean
	 */
	static void connectGatt2(BluetoothDevice device, BtleGattCallback gattCallback, Context context, boolean isAutoReconnectEnabledForAll) {
		// The four-argument connectGatt that takes a transport is public from API 23; below that
		// it is reached through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.i(logTag, "Using standard call; not reflection");
			device.connectGatt(context, isAutoReconnectEnabledForAll, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			connectGattWithReflection(context, device, isAutoReconnectEnabledForAll, gattCallback);
		}
	}

	private static void connectGattWithReflection(Context context, BluetoothDevice device,
	                                              boolean isAutoReconnectEnabledForAll, BtleGattCallback gattCallback) {
		Log.i(logTag, "Using reflection call");
		try {
			Method m = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
			m.invoke(device, context, isAutoReconnectEnabledForAll, gattCallback, BluetoothDevice.TRANSPORT_LE);
			return;
		} catch (NoSuchMethodException e) {
			Log.e(logTag, "No such method Exception; " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(logTag, "Illegal Access Exception; " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(logTag, "Illegal arguement Exception; " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(logTag, "Invocation Target Exception; " + e.getMessage());
		}
		// Reached only after one of the four caught reflection exceptions. This overload has no
		// transport argument.
		Log.v(logTag, "Problems trying the reflection, using standard connect");
		device.connectGatt(context, isAutoReconnectEnabledForAll, gattCallback);
	}

	/**
	 * Only bonded BTLE entries whose display name contains "Accu-Chek" are connected here. They go
	 * into gattDrivers but not connectedDrivers, so a later advertisement reuses this callback
	 * through handleDiscoveredDevice.
	 */
	private void connectBondedDevices() {
		List<PhdInformation> foundPhdList = PhdManager2.getPhdList();
		for (PhdInformation phd : foundPhdList) {
			/* short circuit the known device list. Won't handle any device but a accuchek meter */
			if (phd.getDisplayName().contains("Accu-Chek")
					&& phd.getTransportType() == PhdInformation.TransportType.BTLE && phd.getDevice() != null
					&& phd.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.i(logTag,
						"Do pending connect to BTLE device " + phd.getDisplayName() + " with address " + phd.getDeviceName());
				boolean isAutoReconnectOnBondingEnabled = true;
				BtleGattCallback gattCallback = new BtleGattCallback(context, isAutoReconnectOnBondingEnabled, connectionListener,
						phd);
				gattDrivers.put(phd.getDevice(), gattCallback);
				phd.getDevice().connectGatt(context, isAutoReconnectOnBondingEnabled, gattCallback);
			}
		}
	}

	/**
	 * Returns the live shared list, not a copy; hold lock while iterating it.
	 */
	static List<BluetoothDevice> getPendingDevices() {
		return pendingDevices;
	}

	/**
	 * Get message of scan error
	 *
	 * @param scanError the scan error code
	 * @return the message for the error code
	 */
	private static String getScanErrorMessage(int scanError) {
		// If we ever get an error that ins't listed, then stick it to unknown
		if (scanError > 7) {
			scanError = 7; // Unknown error
		}
		// For example, code 9 maps to index 7, "unknown".
		return scanErrorMessages[scanError];
	}

	/**
	 * Handle a discovered HDP device
	 * @param deviceBle  the discovered device
	 * @param connectedDeviceInfo matching device information
	 * @return true if HDP device, false otherwise
	 */
	private boolean handleHdpDevice(final BluetoothDevice deviceBle, final PhdInformation connectedDeviceInfo) {
		// don't try to pair a device unless it's an HDP device!
		if (connectedDeviceInfo.getTransportType() != PhdInformation.TransportType.HDP) {
			return false;
		}
		// The device leaves the pending list before pairing, so it is not offered again while
		// pairing runs.
		synchronized (lock) {
			pendingDevices.remove(deviceBle);
		}

		// pair on another thread
		final Thread pairingThread = new Thread(() -> {
			PhdManager2.addPhdInformation(connectedDeviceInfo
					.setEnabled(true)
					.setPairingState(PhdInformation.PairingState.PAIRABLE));

			// If pairing fails, the entry added just above is dropped again. By then the method
			// has already returned true.
			if (!BluetoothStateReceiver.pair(deviceBle)) {
				PhdManager2.getPhdList().remove(connectedDeviceInfo);
			}
		});
		pairingThread.start();

		return true;
	}

	/**
	 * Create a new continua driver, register it and connect it to the remote device.
	 *
	 * @param deviceBle
	 *            the discovered device
	 * @param connectedDeviceInfo
	 *            matching device information
	 */
	private void connectNewDevice(BluetoothDevice deviceBle, PhdInformation connectedDeviceInfo) {
		// Auto-reconnect is on only for names containing "Accu-Chek"; a null name gives false.
		boolean autoReconnectOnDisconnectEnabled = isAccuChekName(deviceBle.getName());

		connectionListener.pauseScanning(61000);
		BtleGattCallback gattCallback = new BtleGattCallback(context, autoReconnectOnDisconnectEnabled, connectionListener,
				connectedDeviceInfo);
		// Both maps are filled under the lock before connecting, so GATT callbacks and
		// isFilteredOut already see the device as connected.
		synchronized (lock) {
			Log.i(logTag, "Adding " + connectedDeviceInfo.getDisplayName() + " to list of connected ContinuaDrivers");
			pendingDevices.remove(deviceBle);
			connectedDrivers.put(deviceBle, gattCallback);
			gattDrivers.put(deviceBle, gattCallback);
		}

		connectGatt2(deviceBle, gattCallback, context, autoReconnectOnDisconnectEnabled);
		PhdManager2.addPhdInformation(connectedDeviceInfo);
	}

	/**
	 * Examine a device on a specified ScanResult. Try to parse the advertising data and create a PhdInformation object
	 * for the device. If the PhdInformation is successfully created, handle the device.
	 *
	 * @param bluetoothDevice
	 *            Discovered device relating to the ScanResult.
	 * @param scanResult
	 *            The scanned ScanResult.
	 */
	private void handleUnparsedResult(BluetoothDevice bluetoothDevice, ScanResult scanResult) {
		// A parse failure is only logged. The address stays in scannedAddresses, so the device is
		// skipped until that list is cleared.
		try {
			PhdInformation phdInfo = PhdManager2.fromScanResult(scanResult);
			onDeviceFound(bluetoothDevice, phdInfo);
		} catch (IllegalArgumentException e) {
			Log.e(logTag, "ScanResult is unusable. " + e.getMessage());
		}
	}

	/**
	 * Handle a device that has a proprietary connection handler.
	 *
	 * @param deviceBle
	 *            The discovered device
	 * @param connectedDeviceInfo
	 *            Matching device information
	 * @return True if the Phd device matches a proprietary driver. False otherwise.
	 */
	private boolean handleProprietaryDevice(BluetoothDevice deviceBle, PhdInformation connectedDeviceInfo) {
		IProprietaryDeviceHandler proprietaryConnection = ProprietaryDriverSearcher.findHandler(connectedDeviceInfo);
		if (proprietaryConnection != null) {
			// A RemoteException skips addPhdInformation but still returns true, so the generic
			// GATT path is not tried for this device.
			connectedDeviceInfo.setDevice(deviceBle);
			synchronized (lock) {
				pendingDevices.remove(deviceBle);
			}

			try {
				proprietaryConnection.connect(deviceBle, connectedDeviceInfo, connectionCallback);
				PhdManager2.addPhdInformation(connectedDeviceInfo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if a name is an Accu-Chek device
	 * @param checkName the name to check
	 * @return true if "Accu-Chek", false otherwise
	 */
	private static boolean isAccuChekName(final String checkName) {
		return checkName != null && checkName.contains("Accu-Chek");
	}

	/**
	 * remove a device from the list of connected drivers
	 * @param deviceBle to remove
	 */
	static void removeConnectedDriver(BluetoothDevice deviceBle) {
		synchronized (lock) {
			connectedDrivers.remove(deviceBle);
		}
	}

	/**
	 * Tear down all connections of the BLE device and forget it. Does nothing if the device is null.
	 *
	 * @param deviceBle
	 *            The device for which to tear down connections
	 */
	static void disconnectDevice(BluetoothDevice deviceBle) {
		if (deviceBle == null) {
			return;
		}
		synchronized (lock) {
			// Order: shut down the driver's connection, close the GATT, then forget the device
			// everywhere, including its address, so its next advertisement is parsed afresh.
			final BtleGattCallback connectedDriver = connectedDrivers.get(deviceBle);
			if (connectedDriver != null) {
				// still connected; shut down the connection
				Log.d(logTag, "Device " + deviceBle.getName() + " is still connected; shut down");
				connectedDriver.getConnection().shutdown();
				connectedDrivers.remove(deviceBle);
			}

			final BtleGattCallback gattDriver = gattDrivers.get(deviceBle);
			if (gattDriver != null && gattDriver.getGatt() != null) {
				// still has a live gatt connection
				Log.i(logTag, "Closing the Gatt on ContinuaDriver " + gattDriver.getGatt().getDevice().getName());
				gattDriver.getGatt().close();
			}
			gattDrivers.remove(deviceBle);

			pendingDevices.remove(deviceBle);
			scannedAddresses.remove(deviceBle.getAddress());
		}
	}

	/**
	 * Remove a driver from the list synchronously.
	 *
	 * @param deviceBle the device whose drivers are removed
	 */
	static void removeDriver(BluetoothDevice deviceBle) {
		// Only forgets the mappings; nothing is shut down or closed.
		synchronized (lock) {
			connectedDrivers.remove(deviceBle);
			gattDrivers.remove(deviceBle);
		}
	}

	/**
	 * Check if device is already known or filtered out
	 * @param bluetoothDevice the deviceto check
	 * @return true if if already known and or filtered, false otherwise
	 */
	private boolean isFilteredOut(BluetoothDevice bluetoothDevice) {
		final String address = bluetoothDevice.getAddress();
		// The allowed-names list is matched against the device address. That filter applies only
		// when whitelisting is on (hasPendingWork) and the list is non-empty.
		synchronized (lock) {
			return scannedAddresses.contains(address) // Already been parsed
					|| pendingDevices.contains(bluetoothDevice) // Already auto-discovered
					|| connectedDrivers.get(bluetoothDevice) != null // Already connected
					|| (PhdManager.hasPendingWork()
					&& !PhdManager.getAllowedNames().isEmpty() && !PhdManager.getAllowedNames().contains(address)); // Not in name filter!
		}
	}

	void clearScannedAddresses() {
		synchronized (lock) {
			scannedAddresses.clear();
		}
	}

	/**
	 * Disconnect all BLE or gatt connections
	 **/
	void disconnectAll() {
		// Connections are shut down before any GATT is closed; both driver maps are emptied here.
		synchronized (lock) {
			for (Map.Entry<BluetoothDevice, BtleGattCallback> connected : connectedDrivers.entrySet()) {
				connected.getValue().getConnection().shutdown();
			}
			for (Map.Entry<BluetoothDevice, BtleGattCallback> gatt : gattDrivers.entrySet()) {
				if (gatt.getValue().getConnection().getGatt() != null) {
					gatt.getValue().getConnection().getGatt().close();
				}
			}
			connectedDrivers.clear();
			gattDrivers.clear();
		}
	}

	/**
	 * When a new device is found, this function is called. If no pop-up approval is required, we try to connect to the
	 * device. <br>
	 * <br>
	 * <p>
	 * With pop-up discovery, the device is put in the pending list and handed to the data handler so that the user
	 * can choose whether to connect to it.
	 * </p>
	 * <br>
	 *
	 * @param deviceBle the BluetoothDevice of the device the scan found
	 * @param connectedDeviceInfo the PhdInformation created from parsing scanRecord
	 */
	void onDeviceFound(final BluetoothDevice deviceBle, final PhdInformation connectedDeviceInfo) {
		Log.i(logTag, "Found a New Device");

		final boolean isAuthenticationRequired = PhdManager.getDataListener() == PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY;
		// Parsed as (name filter active) || (no pop-up), so an active name filter bypasses user
		// approval.
		if (!PhdManager.getAllowedNames().isEmpty() && PhdManager.hasPendingWork() || !isAuthenticationRequired) {
			// A name filter is active OR no pop-up approval is required
			handleDiscoveredDevice(deviceBle, connectedDeviceInfo);
		} else { // If the authentication requires a pop-up
			// In pop-up mode without a data handler, the device is neither connected nor queued.
			if (PhdManager.getDataHandler() != null) {
				// Create a thread to put the device in a queue for a user to choose to connect to or not.
				final Thread responseWaitThread = new Thread() {
					@Override
					public void run() {
						// Queued as pending first, so isFilteredOut ignores repeat advertisements
						// while the user decides.
						synchronized (lock) {
							pendingDevices.add(deviceBle);
						}

						PhdManager.getDataHandler().onDeviceFound(
								deviceBle, connectedDeviceInfo);
					}
				};

				responseWaitThread.start();
				Log.i(logTag, "Waiting for user response.");
			}
		}
	}

	/**
	 * Called by onDeviceFound() after the device is found and approved for connection.
	 *
	 * @param deviceBle device discovered
	 * @param connectedDeviceInfo information about that device
	 */
	void handleDiscoveredDevice(final BluetoothDevice deviceBle, final PhdInformation connectedDeviceInfo) {
		synchronized (lock) {
			// A device already in connectedDrivers is ignored even if it is approved again.
			if (connectedDrivers.containsKey(deviceBle)) {
				Log.i(logTag, "Already connected. Should NOT be discoverable.");
				return;
			}
		}

		// Order matters: HDP first, then broadcast-only Keiser, then proprietary handlers, then
		// the generic GATT path.
		if (handleHdpDevice(deviceBle, connectedDeviceInfo)) {
			return;
		}
		// Keiser devices are read from broadcasts only; no GATT connection is made.
		if (connectedDeviceInfo.getManufacturerName().equals("Keiser")) {
			Log.i(logTag, "Keiser cycle using broadcasts.");
			PhdManager2.addPhdInformation(connectedDeviceInfo);
			synchronized (lock) {
				pendingDevices.remove(deviceBle);
				scannedAddresses.remove(connectedDeviceInfo.getDeviceName());
			}
		} else if (!handleProprietaryDevice(deviceBle, connectedDeviceInfo)) {
			if (PhdManager2.hasSupportedService(connectedDeviceInfo)) {
				// check if we already have a gatt callback for this device.
				BtleGattCallback gattCallback;
				synchronized (lock) {
					gattCallback = gattDrivers.get(deviceBle);
				}

				if (gattCallback == null) { // if there is no drier matched with this device, create a new one
					connectNewDevice(deviceBle, connectedDeviceInfo);
				} else { // if the driver is still available
					synchronized (lock) {
						Log.i(logTag, "Adding " + connectedDeviceInfo.getDisplayName() + " to list of connected ContinuaDrivers");
						connectedDrivers.put(deviceBle, gattCallback);
					}

					// An existing BluetoothGatt is reused with connect(); otherwise a new
					// connection is opened on the same callback.
					if (gattCallback.getGatt() != null) {
						// reconnect if the gatt object is still available.
						Log.i(logTag, "Reconnecting on an existing ContinuaDriver");
						gattCallback.getGatt().connect();
					} else {
						// restart the connection on the device if the gatt object is not available
						Log.i(logTag, "Reconnecting on an existing ContinuaDriver but connecting from scratch");
						connectGatt2(deviceBle, gattCallback, context, isAccuChekName(deviceBle.getName()));
					}
				}
			} else {
				Log.e(logTag, "Unsupported Device. Cannot work with it.");
				PhdManager2.logStatus(Logger.LogLevel.TOAST_LONG, "The Device selected is unsupported");
			}
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		super.onBatchScanResults(results);
	}

	@Override
	public void onScanFailed(int errorCode) {
		// SCAN_ALREADY_STARTED is not a real failure; don't report issues for that
		if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
			PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.BTLE_SCANNING_FAILED, null, "");
			Log.e(logTag, "Btle scanner failed, error " + getScanErrorMessage(errorCode));
		}
		super.onScanFailed(errorCode);
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// skip incomplete results and devices that are already known or filtered out
		if (result == null || result.getDevice() == null || result.getDevice().getAddress() == null
				|| result.getScanRecord() == null || isFilteredOut(result.getDevice())) {
			super.onScanResult(callbackType, result);
			return;
		}
		Log.i(logTag, "Accepted Advertisement packet from device " + result.getDevice().getAddress() + " with name "
				+ result.getDevice().getName() + "\n" + HexUtils.toHexString(result.getScanRecord().getBytes(), " "));

		byte[] scanrecord = result.getScanRecord().getBytes();
		// Packets PacketChecker accepts return here before the address is recorded, so they are
		// checked again on every advertisement.
		if(PacketChecker.isValidPacket(scanrecord)){
			return;
		}
		// Recorded before parsing, so later advertisements from this address are filtered out
		// whether or not parsing succeeds.
		synchronized (lock) {
			scannedAddresses.add(result.getDevice().getAddress());
		}

		try {
			// Known devices reuse their stored PhdInformation; others are parsed from the
			// advertisement.
			PhdInformation phdInfo = PhdManager2.findPhdByDevice(result.getDevice());
			if (phdInfo != null) {
				handleDiscoveredDevice(result.getDevice(), phdInfo);
			} else {
				handleUnparsedResult(result.getDevice(), result);
			}
		} catch(IllegalArgumentException e) {
			Log.e(logTag, "Received advertisement info is unusable: " + e.getMessage());
		}

		super.onScanResult(callbackType, result);
	}
}
