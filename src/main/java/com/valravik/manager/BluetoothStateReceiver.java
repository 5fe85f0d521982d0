/*
 * Reacts to Android Bluetooth broadcasts for remote devices and for the local adapter. It routes
 * newly found devices to connection helpers, tracks bond changes and restarts the adapter if it
 * stays off. onReceive hands every intent to handleIntent, which branches on whether the intent
 * carries a device. The lists of seen addresses and of devices awaiting an SDP UUID reply are
 * static and shared by all receiver instances, as is the pendingPairing latch; LOCK guards them.
 * pair() sets the latch, starts bonding and blocks for up to 30 seconds, and handleIntent releases
 * the latch when a bond-state broadcast reports bonded or unpaired.
 */
package com.valravik.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Receives broadcast messages about the Bluetooth adapter and remote Bluetooth devices.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothStateReceiver.class.getName();

    /* Guards the lists below and pendingPairing. */
    private static final Object LOCK = new Object();
    private static final ArrayList<String> foundNames = new ArrayList<>();
    /**
     * Holds the addresses already routed during the current discovery run. An address is added
     * after its first ACTION_FOUND is handled, so later ACTION_FOUND broadcasts for it are ignored
     * until ACTION_DISCOVERY_FINISHED empties the list.
     */
    private static final ArrayList<String> seenAddresses = new ArrayList<>();
    /* Devices that are waiting for their UUIDs. */
    private static final ArrayList<BluetoothDevice> pendingUuidDevices = new ArrayList<>();
    /*
     * Access should be protected by the Lock Object.
     */
    static OperationLatch pendingPairing = null;
    /**
     * Supplies the BLE scanner, the HDP-enabled flag and the connect call used when routing found
     * devices.
     */
    private final PhdManager owner;

    /**
     * Clearing the static lists here means a new receiver drops state left by an earlier instance;
     * pendingPairing is not reset.
     */
    BluetoothStateReceiver(PhdManager owner) {
        this.owner = owner;
        foundNames.clear();
        seenAddresses.clear();
        pendingUuidDevices.clear();
    }

    /**
     * Fail safe method to cancel an ongoing bond
     *
     * @param device A BluetoothDevice which is in the process of bonding
     * @return true, if the bond process has been successfully cancelled, false otherwise.
     */
    static boolean cancelBond(BluetoothDevice device) {
        try {
            Log.e(TAG, "Cancelling any ongoing bond attempt");

            // The method is looked up by name at runtime, so it is found only where the device
            // class exposes a public method with that name. Any failure, including a missing
            // method or a null result during unboxing, lands in the catch and yields false.
            Method m = device.getClass().getMethod("cancelBondProcess");
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "Trying to cancel an ongoing bond threw an exception. Message " + e.getMessage());
        }
        return false;
    }

    /**
     * Process received message
     *
     * @param intent received broadcast message
     */
    private void handleIntent(Context context, Intent intent) {

        // Adapter-level broadcasts carry no device extra, and a null device sends control to the
        // adapter branch at the end.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        PhdInformation phd = null;
        if (device != null) {
            // This is null for a device with no stored information; later branches treat null as a
            // new device.
            phd = PhdManager2.findPhdByDevice(device);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                Log.i(TAG, "BT State Receiver signaled with connected for device " + device.getName() + " with bond state " + device.getBondState());
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                Log.i(TAG, "BT State Receiver signaled with disconnect for device " + device.getName() + " with bond state " + device.getBondState());
            }


            // UUID replies are acted on only for devices that fetchUuids registered, and replies
            // for any other device are ignored.
            if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())) {
                boolean contains;
                synchronized (LOCK) {
                    contains = pendingUuidDevices.contains(device);
                }
                if (contains) {
                    Parcelable[] tmp = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (tmp != null) {
                        Log.i(TAG, "BT State Receiver signaled with " + tmp.length + " UUIDs for device " + device.getName());
                        boolean isHdp = false;
                        for (Parcelable p : tmp) {
                            Log.i(TAG, "    Contains UUID " + p);

                            UUID uuid = ((ParcelUuid) p).getUuid();
                            // The loop stops at the first UUID whose text contains either
                            // substring. Without the break, a later non-matching UUID would reset
                            // the flag to false.
                            isHdp = uuid.toString().contains("00001400") || uuid.toString().contains("00001401");
                            if (isHdp) {
                                break;
                            }
                        }
                        if (isHdp) {
                            Log.i(TAG, "HDP UUID found. Starting HDP handler thread");
                            // Fresh information replaces the earlier lookup result and is passed
                            // with the device to the scanner's advert handler.
                            phd = DeviceDiscovery.createInformation(device);
                            owner.getBleScanner().getAdvertHandler().onDeviceFound(device, phd);
                        }
                    } else {
                        Log.i(TAG, "BT State Receiver signaled with an null uuid! Go figure!");
                        // Android may deliver a null UUID array,
                        // so take the device out of the pending list here.
                        synchronized (LOCK) {
                            pendingUuidDevices.remove(device);
                        }
                        // fetchUuids paused scanning before the SDP request, so on this null-array
                        // path scanning is resumed before returning.
                        owner.getBleScanner().resumeScanning();
                        return;
                    }
                    synchronized (LOCK) {
                        // Removing the device once its reply is handled makes any further
                        // ACTION_UUID for it fail the membership check.
                        pendingUuidDevices.remove(device);
                    }
                }

            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                synchronized (LOCK) {
                    // Skips devices that are already pending in the scan callback or were already
                    // routed in this discovery run.
                    if (ContinuaScanCallback.getPendingDevices().contains(device) || seenAddresses.contains(device.getAddress())) {
                        // do not process more than once when it is already being bonded to.
                        return;
                    }
                }
                // These early returns happen before the address is recorded, so a later
                // ACTION_FOUND for the same device is considered again.
                if (owner.getBleScanner().isPaused() || device.getBondState() == 11) { // if the device is in discovery or bonding disregard
                    return;
                }

                Log.d(TAG, "\nDevice name: " + device.getName()
                        + "\nDevice address: " + device.getAddress()
                        + "\nBond state: " + device.getBondState()
                        + "\nDevice type: " + device.getType()
                        + "\nDevice class: " + device.getBluetoothClass().getMajorDeviceClass()
                        + "-" + device.getBluetoothClass().getDeviceClass());


                // Routing runs in priority order. Whitelist mode comes first when work is pending
                // and allowed names exist. Next, a known non-HDP device whose stored display name
                // equals the advertised name is connected directly. Otherwise named devices go to
                // a proprietary helper chosen by device type. Unnamed devices, and named ones the
                // SPP helper rejects, go to a UUID query. For example, an unnamed new device with
                // HDP enabled reaches fetchUuids, which pauses scanning and waits for ACTION_UUID.
                if (PhdManager.hasPendingWork() && !PhdManager.getAllowedNames().isEmpty()) {
                    DeviceDiscovery.connectWhitelisted(device, phd, owner);
                } else if (phd != null && phd.getDisplayName() != null && phd.getTransportType() != PhdInformation.TransportType.HDP && phd.getDisplayName().equals(device.getName())) {
                    Log.i(TAG, "Connecting to known device from discovery");
                    owner.connect(device, phd);
                } else {
                    if (device.getName() != null) {
                        if (device.getType() == 2) {
                            DeviceDiscovery.connectAndProprietaryScale(device, phd, owner);
                        } else {
                            // A false return means the SPP helper did not take the device, so the
                            // code falls back to an SDP UUID query.
                            if (!DeviceDiscovery.connectProprietarySpp(device, phd, owner)) {
                                fetchUuids(device, phd);
                            }
                        }
                    } else {
                        fetchUuids(device, phd);
                    }
                }
                // The address is recorded whatever the routing outcome, and the contains check
                // keeps the list free of duplicates.
                synchronized (LOCK) {
                    if (!seenAddresses.contains(device.getAddress())) {
                        seenAddresses.add(device.getAddress());
                    }
                }

            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {

                // Integer.MIN_VALUE as the default means a missing extra matches no bond-state
                // constant, so none of the branches below runs.
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                Log.i(TAG, "BT State Receiver called with notification device pairing state changed. Previous " + previousBondState + " Current " + newBondState);

                if (newBondState == BluetoothDevice.BOND_BONDING) {
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.PAIRING, phd, "");
                    PhdManager2.logStatus(Logger.LogLevel.INFO, "Device " + device.getName() + " is pairing");
                }

                // Requiring a previous state other than BOND_NONE limits this branch to a real
                // transition into unpaired. Releasing the latch with failure lets a waiting pair()
                // return false at once instead of after its 30-second timeout.
                if (newBondState == BluetoothDevice.BOND_NONE && previousBondState != BluetoothDevice.BOND_NONE) {
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.UNPAIRED, phd, device.getName());
                    PhdManager2.logStatus(Logger.LogLevel.INFO, "Device " + device.getName() + " became unpaired.");
                    Log.i(TAG, "Device became unpaired.");
                    Log.i(TAG, "Removing device from all Lists since it became unpaired.");

                    ContinuaScanCallback.disconnectDevice(device);
                    if (phd != null) {
                        PhdManager.removeDevice(phd);
                    }

                    synchronized (LOCK) {
                        if (pendingPairing != null) {
                            pendingPairing.setFinished(false);
                            pendingPairing.setStatus(OperationLatch.OperationStatus.PAIRING_FAILED);
                            pendingPairing.countDown();
                        }
                    }
                }

                // For an unknown device, a record keyed by its address is created and registered
                // under PhdManager.lock. Every bonded device is then marked pairable and enabled.
                if (newBondState == BluetoothDevice.BOND_BONDED) {
                    if (phd == null) {
                        phd = new PhdInformation();
                        phd.setDisplayName(device.getName());
                        phd.setDeviceName(device.getAddress());
                        phd.setDevice(device);
                        synchronized (PhdManager.lock) {
                            PhdManager2.addPhdInformation(phd);
                        }
                    }
                    phd.setPairingState(PhdInformation.PairingState.PAIRABLE);
                    phd.setEnabled(true);

                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.PAIRED, phd, "");
                    PhdManager2.logStatus(Logger.LogLevel.INFO, "Device became paired");
                    synchronized (LOCK) {

                        // The latch is not tied to a device, so any bonded broadcast that arrives
                        // while pair() waits releases it with success.
                        if (pendingPairing != null) {
                            pendingPairing.setFinished(true);
                            pendingPairing.setStatus(OperationLatch.OperationStatus.SUCCESS);
                            pendingPairing.countDown();
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                String message = null;
                String pi = "None";
                Log.i(TAG, "Broadcast receiver handling a PAIRING of some type");

                // A missing variant extra reads as 0.
                int pairingType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);

                if (pairingType == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                    message = "Android Should display a Passkey dialog Now.";
                    // The passkey is read as an int and defaults to 0 when absent, so the log then
                    // shows "0".
                    pi = String.valueOf(intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0));
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.PASSKEY_REQUEST, phd, "");
                } else if (pairingType == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    message = "Android Should display a PIN entry dialog Now.";
                    // For the PIN variant the key is read as a string and may be null.
                    pi = intent.getStringExtra(BluetoothDevice.EXTRA_PAIRING_KEY);
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.PASSKEY_PIN, phd, "");

                    // some devices require a programmatic PIN entry.
                    if (device.getName() != null && (device.getName().contains("Checkme") || device.getName().contains("BM-88"))) {
                        Log.i(TAG, "Pin set programmatically");

                        // A fixed PIN is chosen by a match on the device name. abortBroadcast then
                        // keeps an ordered broadcast from reaching lower-priority receivers, such
                        // as the system PIN dialog.
                        if (device.getName().contains("Checkme")) {
                            device.setPin("0000".getBytes());
                        } else {
                            device.setPin("8888".getBytes());
                        }
                        abortBroadcast();
                    }
                } else if (pairingType == 3) { // consent pairing variant
                    message = "Android Should display a 'user consents' dialog Now. !!! Swipe from the top down !!!";
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.CONFIRMATION_REQUEST, phd, "");
                }

                if (message != null) {
                    Log.i(TAG, message);
                }
                Log.i(TAG, "BT State Receiver called with notification pairing request: Key " + pi + " Method " + pairingType);
            }
        } else {

            /* Events about the Bluetooth Adapter */
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                Log.i(TAG, "BT State Receiver signaled discovery started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                Log.v(TAG, "BT State receiver, discovery stopped");
                synchronized (LOCK) {
                    // Emptying the list lets the next discovery run route every device again.
                    seenAddresses.clear();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra defaults to Integer.MIN_VALUE and falls to the default
                // case.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e(TAG, "Bluetooth Adapter spontaneously TURNING OFF");
                    // The owner and listeners are told first; the watchdog thread below then
                    // decides whether the adapter must be switched back on.
                    owner.onBluetoothTurningOff();
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.SPONTANEOUS_BLUETOOTH_SHUTDOWN, null, "");

                    new Thread() {
                        @Override
                        public void run() {
                            // The thread polls once per second up to 20 times and exits as soon as
                            // the adapter is enabled. For example, if the adapter returns after 7
                            // seconds, the 7th check returns without calling enable. An interrupt
                            // breaks out early and goes straight to the final check.
                            int counter = 0;
                            while (counter < 20) {
                                try {
                                    sleep(1000);
                                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                        return;
                                    }
                                    counter++;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // The adapter is switched on only if it is still disabled after the
                            // polling loop ends.
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                // if after that little time, the adapter is still off, restart it.
                                Log.i(TAG, "Bluetooth Adapter still off after 20 seconds, restarting.");
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                        }

                    }.start();

                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "Bluetooth Adapter TURNED ON");
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.BLUETOOTH_TURNED_ON, null, "");
                    // The status event is queued before the owner's callback runs.
                    owner.onBluetoothTurnedOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(TAG, "Bluetooth Adapter TURNING ON");
                    break;

                default:
                    break;
                }

            }
        }

    }


    /**
     * Request UUIDS from a device.
     * This method will make a request to the system for the UUIDs. Once found, the system will call back with an
     * intent containing the associated UUIDs.
     *
     * @param device the remote device to fetch the UUIDs from.
     * @param information the known information of the device, or null if it is unknown.
     */

    private void fetchUuids(BluetoothDevice device, PhdInformation information) {
        // A UUID query is made only for a device with no stored information while HDP is enabled;
        // otherwise nothing happens. The device is added to the pending list before the SDP
        // request so that the reply passes the membership check in handleIntent.
        if (information == null && owner.isHdpEnabled()) {
            Log.i(TAG, "Fetching UUIDs of this new device");
            owner.getBleScanner().pauseScanning(10000);
            synchronized (LOCK) {
                pendingUuidDevices.add(device);
            }
            device.fetchUuidsWithSdp();
        }
    }

    /**
     * Called only on the path where the wait timed out but the device turns out to be bonded.
     */
    private static void notifyPaired(BluetoothDevice device) {
        Log.i(TAG, "Device " + device.getName() + " became paired.");
        PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "Device " + device.getName() + " became paired");
    }

    @SuppressLint("NewApi")
    public static boolean pair(BluetoothDevice device) {
        /*
         * Only one pairing operation may run at a time. pendingPairing holds the latch of the
         * operation in progress.
         */

        synchronized (LOCK) {
            // Only one pairing may run at a time. A second caller gets false immediately, and the
            // latch is created under LOCK so two callers cannot both pass this check.
            if (pendingPairing != null) {
                PhdManager2.logStatus(Logger.LogLevel.INFO, "Pairing or unpairing operation still in progress");
                return false;
            } else {
                pendingPairing = new OperationLatch(1, OperationLatch.OperationType.PAIRING);
            }
        }

        boolean result = false;
        // createBond is called only for an unbonded device. When the device is already bonding or
        // bonded, result stays false and the else branch counts the latch down without waiting.
        if (BluetoothDevice.BOND_NONE == device.getBondState()) {
            result = createBond2(device);
        } else if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
            Log.i(TAG, "Device bonding.");
        } else if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
            Log.i(TAG, "Device already bonded.");
        }

        if (result) {
            Log.i(TAG, "Awaiting Bond.");
            try {
                // A false return from await means the 30 seconds passed with no bond broadcast.
                // The bond state is then checked directly: a bonded device clears the latch and
                // returns true, and any other state cancels the bond and falls through to the
                // final block.
                if (!pendingPairing.await(30, TimeUnit.SECONDS)) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.e(TAG, "Android error: Bond process timed out but BONDING succeeded! Android did not notify the application.");
                        notifyPaired(device);
                        synchronized (LOCK) {
                            pendingPairing = null;
                        }
                        return true;
                    } else {
                        cancelBond(device);

                        // bond failed.
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Countdown Latch threw an exception. Message " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            synchronized (LOCK) {
                pendingPairing.countDown();
            }
        }
        // isFinished is true only when handleIntent saw a bonded broadcast and false when it saw
        // an unpair. For example, a bonded broadcast after 5 seconds sets finished, counts down
        // and ends the await, and pair returns true. Clearing the latch here lets the next pair()
        // call proceed.
        synchronized (LOCK) {
            boolean status = pendingPairing.isFinished();

            pendingPairing = null;
            return status;
        }
    }

    /**
     * Starts bonding with the given device.
     *
     * @param device the device to bond
     * @return whether or not the bond process was started.
     */
    static boolean createBond2(BluetoothDevice device) {
        Log.i(TAG, "Calling createBond().");
        // Returns only whether the bond process started; the outcome arrives later as
        // ACTION_BOND_STATE_CHANGED.
        return device.createBond();
    }

    /**
     * Remove the bond (unpair) this Bluetooth device. This is an asynchronous call that may take some time to complete.
     * <p/>
     * It is asynchronous in that a broadcast must be sent when the event has occurred.
     *
     * @param device The Bluetooth device to unpair.
     * @return true if the bond was removed. false if the unpair failed.
     */

    public static boolean removeBond(BluetoothDevice device) {
        // Only a bonded device is unpaired, through a method looked up by name at runtime. A true
        // result means the removal started, and completion is reported by the BOND_NONE broadcast
        // handled in handleIntent.
        if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                Method m = device.getClass().getMethod("removeBond");

                return (Boolean) m.invoke(device);
            } catch (Exception e) {
                Log.e(TAG, "Trying to unpair threw an exception. Message " + e.getMessage());
            }
        }

        return false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
