/*
 * Runs one BLE GATT session for a personal health device on a HandlerThread of its own.
 * BtleGattCallback turns each GATT callback into a Message whose what code, 0 to 7, picks a branch
 * of handleMessage, so session state changes on a single thread. On connect it starts a
 * PhdConnectionThread and an idle-disconnect thread. The OperationLatch fields singleTask,
 * bulkTask and racpTask are each given a status and counted down when the matching callback
 * arrives. Notifications and battery reads become metrics through MeasurementTranslator once
 * createMdsIntermediary has built the MDS object, and wait in pendingMeasurements until then;
 * shutdown ends the session for good and stops the looper last.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.ble.translate.MdsConfigurer;
import app.ble.translate.MeasurementTranslator;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.valravik.manager.OperationLatch.OperationStatus.READ_DESCRIPTOR_FAILURE;
import static com.valravik.manager.OperationLatch.OperationStatus.READ_FAILURE;
import static com.valravik.manager.OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
import static com.valravik.manager.OperationLatch.OperationStatus.SENSOR_NEEDS_PAIRING;
import static com.valravik.manager.OperationLatch.OperationStatus.SERVICE_DISCOVERY_FAILURE;
import static com.valravik.manager.OperationLatch.OperationStatus.SHUTDOWN;
import static com.valravik.manager.OperationLatch.OperationStatus.SUCCESS;
import static com.valravik.manager.OperationLatch.OperationStatus.WRITE_DESCRIPTOR_FAILURE;
import static com.valravik.manager.OperationLatch.OperationStatus.WRITE_FAILURE;

/**
 * Implements Handler.Callback, so handleMessage runs on the looper created in the constructor and
 * only one message is handled at a time. The idle thread, the GATT callback and shutdown still
 * read and write some fields from other threads, which is why the flags and latches are volatile.
 */
class BtleConnection implements Handler.Callback {
    private static final String TAG = BtleConnection.class.getName();
    /**
     * Bound to the BtleThread looper. BtleGattCallback posts every GATT event through it, and
     * shutdown quits its looper as the final step.
     */
    private final Handler handler;
    /**
     * Taken from the event's BluetoothGatt on each new connection. It is nulled after close when
     * PHD discovery is enabled, and shutdown closes it if it is still held.
     */
    private BluetoothGatt gatt;
    private final boolean autoReconnect;
    private final Context context;
    /**
     * Measurements that arrived before the MDS object existed. Each one keeps its UUIDs, raw
     * bytes, extra data and timestamp so that drainQueue can translate it later.
     */
    private final ArrayList<GattOperation> pendingMeasurements = new ArrayList<>();

    /**
     * The idle thread waits on this monitor for up to one second on each pass of its loop.
     */
    static final Object idleLock = new Object();
    /**
     * Held by drainQueue and by the notification branch while they touch pendingMeasurements.
     */
    static final Object queueLock = new Object();
    static final Object stateLock = new Object();

    private IdleDisconnectThread idleThread = null;

    // DIM related globals
    private boolean mdsReady = false;
    private MdsIntermediary mdsIntermediary = null;
    private MeasurementTranslator mdsSession = null;

    /**
     * Cleared by the first CTS write of a connection and set again on disconnect, so the Omron
     * time workaround writes at most once per connection.
     */
    private boolean timeSyncAllowed = true;
    boolean omronQuirk = false;
    /**
     * Written by both the GATT callback thread and the handler thread. The callback clears it on a
     * disconnect before it posts the state message.
     */
    volatile boolean connected = false;
    /**
     * Set only by shutdown. After that, connection state messages are ignored unless the
     * connection is still flagged as live.
     */
    volatile boolean shuttingDown = false;
    final PhdStateBuilder phdSession = new PhdStateBuilder();
    /**
     * bulkTask and singleTask are released by completeTasks. singleTask is also released by each
     * discovery, read, write and descriptor callback, and racpTask only by RACP responses in the
     * notification branch.
     */
    volatile OperationLatch bulkTask = null;
    volatile OperationLatch singleTask = null;
    volatile OperationLatch racpTask = null;
    PhdConnectionThread btleThread = null;
    /**
     * Passed as the extra argument to translate for live notifications, and stored with each
     * queued notification.
     */
    byte[] userInfo = null;

    /**
     * Runs only when something is queued. It first tries to build the MDS object; if that fails,
     * mdsReady stays false and the entries stay queued for a later attempt.
     */
    private void dumpQueue() {
        if (pendingMeasurements.size() > 0) {
            // Call the MDS creator so call back will be made to the caller
            if (!mdsReady) {
                Log.i(TAG, "Dumping queued data.");
                createMdsIntermediary();
            }
            if (mdsReady) {
                drainQueue(mdsIntermediary);
            }
        }
    }

    /**
     * Read, write and descriptor callbacks report SENSOR_NEEDS_PAIRING for any of these three GATT
     * status values. Every other non-success status is classified by the caller.
     */
    private boolean isPairingError(int statusMessage) {
        if (statusMessage == 0x0F || statusMessage == 0x05 || statusMessage == 0x89) {
            return true;
        }
        return false;
    }

    /**
     * Drops the MDS objects and the bulk and single latches without counting them down. racpTask,
     * gatt and the queue are left unchanged.
     */
    private void resetState() {
        mdsIntermediary = null;
        mdsReady = false;
        bulkTask = null;
        singleTask = null;
        mdsSession = null;
    }

    /**
     * Translates each queued entry against the given MDS with the translator in mdsSession and
     * sends every non-empty result. The whole pass holds queueLock, so no notification can be
     * added in the middle of the loop.
     */
    private void drainQueue(MdsIntermediary mds) {
        List<MetricIntermediary> measurements;

        // With no event handler registered the loop is skipped, but the clear below still runs, so
        // the queued entries are dropped without being translated.
        MdsEventListener intConnection = PhdManager2.getIntermediaryHandler();
        synchronized (BtleConnection.queueLock) {
            if (!pendingMeasurements.isEmpty()) {
                Log.i(TAG, "Measurement Queue has " + pendingMeasurements.size() + " entries.");
                 if (null != intConnection) {
                     for (GattOperation op : pendingMeasurements) {
                         try {
                             // Each entry is translated with its own stored timestamp, not the
                             // current time.
                             measurements = mdsSession.translate(op.getUuid(), op.getValue(), mds, op.getExtra(), op.getTimestamp());

                             if (!measurements.isEmpty()) {
                                 PhdManager2.sendMetrics(measurements, mds);
                             }
                         } catch (IllegalArgumentException iae) {
                            // A malformed entry is logged and skipped, and the loop goes on with
                            // the rest.
                            Log.e(TAG, "A queued measurement was bad. Dumping. Message: " + iae.getMessage());
                        }
                     }
                 }
                // The queue is cleared after every pass, so no entry is delivered twice.
                pendingMeasurements.clear();
            }
        }
    }

    /**
     * Releases every waiter on bulkTask and singleTask with the given status and the finished flag
     * cleared. racpTask is not touched.
     */
    void completeTasks(OperationLatch.OperationStatus outcome) {
        if (null != bulkTask) {
            bulkTask.setStatus(outcome);
            bulkTask.setFinished(false);
            // Counting down as many times as the current count brings the latch to zero in one
            // call. For a count of 3 the loop runs three times and any waiter wakes.
            final long tasks = bulkTask.getCount();
            for (int i = 0; i < tasks; i++) {
                bulkTask.countDown();
            }
        }
        if (null != singleTask) {
            singleTask.setStatus(outcome);
            singleTask.setFinished(false);
            singleTask.countDown();
        }
    }

    // Accessors
    BluetoothGatt getGatt() { return gatt; }
    Handler getHandler() { return handler; }

    // Constructor
    BtleConnection(Context ctx, PhdInformation deviceInfo, boolean autoConnect, boolean subscribe) {
        // Device information goes into the session state first, because createMdsIntermediary
        // later reads it from there to configure the MDS.
        phdSession.setInformation(deviceInfo);
        context = ctx;
        autoReconnect = autoConnect;

        //
        // Start the BTLE thread for handling the messages
        //
        HandlerThread btleThread = new HandlerThread("BtleThread");
        // This local HandlerThread is a different object from the btleThread field, which holds
        // the PhdConnectionThread. It stays reachable only through the handler's looper, and
        // shutdown quits that looper.
        btleThread.start();
        // Passing this as the callback sends every posted message to handleMessage on the new
        // thread.
        handler = new Handler(btleThread.getLooper(), this);
    }

    // boolean handleMessage(Message msg) from Handler.Callback
    @Override
    public boolean handleMessage(Message msg) {
        // arg1 carries the GATT status for every message code. arg2 is read only by code 0, where
        // it holds the new connection state.
        final int status = msg.arg1;
        switch (msg.what) {
            // Connection state change
            case 0: {
                final int newState = msg.arg2;
                Thread idleCheckThread = null;
                final BluetoothGatt eventGatt = (BluetoothGatt)msg.obj;

                // While shutting down, a state change is dropped if the link is already down. If
                // the link is still flagged connected, control falls through to the DISCONNECTED
                // event at the end of this case.
                if (shuttingDown) {
                    Log.e(TAG, "A connection indication received but we are shutting down. State " + GattMessages.describeConnectionState(newState));
                    if (!connected) {
                        return true;
                    }
                } else {
                    Log.i(TAG, "Connection State change indication received from BTLE device " + eventGatt.getDevice().getName() + " with address " +
                            eventGatt.getDevice().getAddress() + " with state " + GattMessages.describeConnectionState(newState));

                    // Convert to a status message if there is an error in the status or state
                    if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, "Connection State change indicates error " + GattMessages.describeGattStatus(status) +
                                " Connection state " + GattMessages.describeConnectionState(newState));

                        // Cleanly disconnect the problem connection
                        eventGatt.disconnect();
                        break;
                    }

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // A second CONNECTED while already connected leaves the live session as it
                        // is and queues nothing.
                        if (connected) {
                            Log.e(TAG, "A second connection indication? This event should NOT happen.");
                            break;
                        } else {
                            /*
                             * Previous connection has been dropped.
                             * Clear previously set device parameters.
                             */
                            resetState();
                            // The gatt from this event replaces any earlier one before the PHD
                            // thread below receives it.
                            gatt = eventGatt;
                            mdsIntermediary = null;
                            mdsReady = false;
                            connected = true; // With a live connection, raise the semaphore for the call back
                            pendingMeasurements.clear();  // Clear any pending items in the queue from a previous connection

                            // Queue up the BLE Connected state for the Intermediary.
                            PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.CONNECTED, phdSession.getInformation(), "");

                            /*
                             * Start the PHD/Driver thread
                             */
                            btleThread = new PhdConnectionThread(context, gatt, BtleConnection.this);
                            // Each connection starts a fresh PhdConnectionThread. It is given this
                            // object so that it can reach the handler, the gatt and the latches.
                            btleThread.start();

                            // Start the idle timeout of 61 seconds
                            idleCheckThread = new IdleDisconnectThread().resetIdleTimer().setIdleTimeout(61000L);

                            // Set the working member variable at the last possible instant.
                            idleThread = (IdleDisconnectThread) idleCheckThread;
                            // resetIdleTimer was called before start in the chain above. If
                            // lastActivity were left at 0, the idle loop would end at once and
                            // disconnect.
                            idleCheckThread.start();
                            break;
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On disconnect, the driver entry is removed, the one-shot CTS write is
                        // re-armed, and queued data is flushed.
                        ContinuaScanCallback.removeConnectedDriver(eventGatt.getDevice());
                        timeSyncAllowed = true;
                        // Flushing here builds the MDS object if needed, so data queued during the
                        // session is not dropped at disconnect.
                        dumpQueue();
                        connected = false;

                        // Interrupting the idle thread ends its wait loop. With connected now
                        // false, it exits without calling disconnect again.
                        if (null != idleThread) {
                            idleThread.interrupt();
                        }

                        // Check if we have been instructed to auto-reconnect such as when the persistent connection property is set
                        if (autoReconnect && null != eventGatt.getServices() && !eventGatt.getServices().isEmpty()) {
                            /* If there is an auto-re-connect then the Gatt object MUST NOT be closed or the connection attempt will fail. */
                            Log.i(TAG, "Invoking the pending re-connect attempt for device " + eventGatt.getDevice().getAddress());
                            // The gatt stays open and connect is retried only if services were
                            // discovered in this session. A device that never finished discovery
                            // goes to the close branch or the keep branch.
                            eventGatt.connect();
                        }

                        // Close the Gatt object when active device detection has been enabled
                        else if (PhdManager2.isPhdDiscoveryEnabled()) {
                            Log.i(TAG, "Invoking Gatt close for device " + eventGatt.getDevice().getAddress());
                            eventGatt.close();

                            // Do cleanup of resources
                            ContinuaScanCallback.removeConnectedDriver(eventGatt.getDevice());
                            // With gatt nulled here, shutdown later has nothing to close for this
                            // device.
                            gatt = null;
                        }
                        else {
                            // Case where we have a persistent Gatt object maintained during the context of the driver.
                            Log.i(TAG, "Gatt object being saved for device " + eventGatt.getDevice().getAddress());
                        }

                        Log.i(TAG, "BTLE device has disconnected. Cancelling any remaining countdowns.");
                        // Waiters on bulkTask and singleTask are released with
                        // SENSOR_DISCONNECTED, so they do not block on a link that is gone.
                        completeTasks(SENSOR_DISCONNECTED);
                        // Dump the accumulated metrics ONLY if there is a DIM object
                        if (null != mdsIntermediary) {
                            // Any pulse-ox metrics the translator still holds are sent before the
                            // intermediary is disconnected.
                            final List<MetricIntermediary> metrics = mdsSession.getPulseOxMetrics();
                            if (!metrics.isEmpty()) {
                                PhdManager2.sendMetrics(metrics, mdsIntermediary);
                            }
                            PhdManager2.disconnectIntermediary(mdsIntermediary);
                        }
                    } else {
                        // Other connection states are not reported
                        break;
                    }
                }
                // Reached only after a disconnect, or during shutdown while the link is still
                // flagged connected; every other path breaks out earlier.
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.DISCONNECTED, phdSession.getInformation(), "");
                break;
            }

            // Premature disconnect
            case 1: {
                // Code 1 is posted by the callback after repeated disconnects that happened before
                // a connection was ever flagged. This gatt is closed and removed, not retried.
                Log.e(TAG, "Handling Premature disconnect - ditch it.");
                final BluetoothGatt nGatt = (BluetoothGatt)msg.obj;

                // The sleep runs on the handler thread, so every other message waits the full 2000
                // ms before this gatt is removed and closed.
                try {
                    // Milliseconds to sleep
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                ContinuaScanCallback.removeDriver(nGatt.getDevice());
                nGatt.close();
                break;
            }

            // Services discovered
            case 2: {
                // Every GATT event resets the idle timer, so the 61 s limit counts from the most
                // recent event.
                idleThread.resetIdleTimer();
                // The volatile field is read once, so the same latch is used throughout even if
                // another thread replaces singleTask in the meantime.
                final OperationLatch task = singleTask;
                if (null != task) {
                    OperationLatch.OperationStatus resultCode = OperationLatch.OperationStatus.SUCCESS;

                    // A discovery result that arrives after disconnect is reported as
                    // SENSOR_DISCONNECTED, whatever its status.
                    if (!connected) {
                        resultCode = SENSOR_DISCONNECTED;
                        task.setFinished(false);
                    } else if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Service discovery completed successfully.");
                        task.setFinished(true);

                        // Release the task waiting on the service discovery
                        task.setStatus(SUCCESS);
                        PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.SERVICE_DISCOVERY_DONE, phdSession.getInformation(), "" );
                        task.countDown();
                        // The success path counts down on its own and breaks, so the shared
                        // count-down below runs only for failures. Either way the latch is counted
                        // down exactly once.
                        break;
                    } else {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, "Service discovery returned error " + GattMessages.describeGattStatus(status));
                        resultCode = SERVICE_DISCOVERY_FAILURE;
                        task.setFinished(false);
                    }

                    task.setStatus(resultCode);
                    task.countDown();
                }
                break;
            }

            // Characteristic changed
            case 3: {
                // The message carries a GattRequest holding the copy of the notified bytes that
                // the callback made.
                final GattRequest characteristicInfo = (GattRequest)msg.obj;
                final UUID sendingService = characteristicInfo.getServiceUuid();
                final UUID sendingCharacteristic = characteristicInfo.getCharacteristicUuid();
                final byte[] characteristicValue = characteristicInfo.getValue();

                idleThread.resetIdleTimer();
                Log.i(TAG, "onCharacteristicChanged signaled\n" +
                        "Characteristic is " + GattUuid.fromUuid(sendingService) + " with value " + HexUtils.toHexString(characteristicValue, " "));

                // BtleGattCallback puts the characteristic UUID first, so the service is in sendingCharacteristic
                if (sendingCharacteristic.equals(GattUuid.GenericAttribute.uuid)) {
                    // A Service Changed notification makes any pending latch meaningless, so
                    // pending latches are released with SHUTDOWN before a new PhdConnectionThread
                    // is started with servicesChanged set.
                    Log.i(TAG, "!! Service Changed signaled !! Reset and restart.");

                    // The Service has changed so we must mark this whole thing as shutdown so we can force re-discovery
                    completeTasks(SHUTDOWN);
                    btleThread = new PhdConnectionThread(context, gatt, BtleConnection.this);
                    btleThread.servicesChanged = true;
                    btleThread.start();
                } else if (sendingService.equals(GattUuid.CurrentTime.uuid) && omronQuirk) {
                    // The workaround applies only when omronQuirk is set. Other CTS notifications
                    // go to the measurement path below.
                    Log.i(TAG, "The Annoying Omron bad behavior with the CTS work-a-round. Omron time " + HexUtils.toHexString(characteristicValue, " "));

                    // Make the time write happen only once while the device is connected.
                    // This will protect against multiple writes to the device.
                    if (timeSyncAllowed) {
                        timeSyncAllowed = false; // one time disable only.
                        // Write the time from a worker thread.
                        new CurrentTimeWriter(gatt.getService(sendingCharacteristic).getCharacteristic(GattUuid.CurrentTime.uuid), BtleConnection.this, btleThread).start();
                    }
                } else {
                    // This is where the value of interest is decoded from the characteristic
                    // or stashed if we don't have a DIM object yet because we start up the BTLE connection before we do the MDS
                    if (null != racpTask && sendingService.equals(GattUuid.RecordAccessControlPoint.uuid)) {
                        // RACP response (0x06) to a report records request (0x01)
                        if (characteristicValue.length >= 4 && characteristicValue[0] == 6 && characteristicValue[2] == 1) {
                            // 0x01: success, 0x06: no records found
                            if (characteristicValue[3] == 1 || characteristicValue[3] == 6) {
                                // Example: a response of 06 00 01 06 first marks the task
                                // finished, then the check below changes it to RACP_EMPTY with
                                // finished cleared. 06 00 01 01 keeps finished set and the status
                                // unchanged. A report response with any other result byte sets
                                // neither flag nor status, but is still counted down below.
                                Log.i(TAG, characteristicValue[3] == 1 ? "RACP transfer has completed. Start delete if configured" : "RACP transfer has completed but NO records");
                                racpTask.setFinished(true);
                                if (characteristicValue[3] == 6) {
                                    PhdManager2.logStatus(Logger.LogLevel.INFO, "The PHD has no records on it");
                                    racpTask.setStatus(OperationLatch.OperationStatus.RACP_EMPTY);
                                    racpTask.setFinished(false);
                                }
                            }
                            if (mdsReady) {
                                // When the MDS exists, the RACP response is also passed to the
                                // translator, but its result is not sent.
                                mdsSession.translate(sendingService, characteristicValue, mdsIntermediary, userInfo, TimeStruct.now());
                            }
                        // RACP response (0x06) to a delete records request (0x02)
                        } else if (characteristicValue.length >= 4 && characteristicValue[0] == 6 && characteristicValue[2] == 2) {
                            // A delete result other than 1 or 2 still marks the task finished and
                            // leaves its status unchanged.
                            if (characteristicValue[3] == 1) {
                                Log.i(TAG, "RACP delete has completed.");
                            } else if (characteristicValue[3] == 2) {
                                Log.i(TAG, "RACP procedure delete unsupported.");
                                // Signal an RACP not supported letting the caller know that the
                                // device has no support for deletion.
                                racpTask.setStatus(OperationLatch.OperationStatus.RACP_UNSUPPORTED);
                            }
                            racpTask.setFinished(true);
                        } else {
                            // Any response that matches neither layout above, including one
                            // shorter than 4 bytes, fails the RACP task.
                            Log.i(TAG, "RACP procedure " + racpTask.getOperationType().name() + " has failed");
                            racpTask.setFinished(false);
                            racpTask.setStatus(OperationLatch.OperationStatus.RACP_FAILURE);
                        }
                        // Every RACP response counts racpTask down exactly once, whichever branch
                        // ran.
                        racpTask.countDown();
                    } else if (mdsReady) {
                        // Without a Glucose service, queued data is flushed before the live value,
                        // so earlier measurements are sent first. With one, the queue is left for
                        // the flush at disconnect.
                        if (null == gatt.getService(GattUuid.Glucose.uuid)) {
                            dumpQueue();
                        }

                        try {
                            final List<MetricIntermediary> metrics = mdsSession.translate(sendingService, characteristicValue, mdsIntermediary, userInfo, TimeStruct.now());
                            if (!metrics.isEmpty()) {
                                PhdManager2.sendMetrics(metrics, mdsIntermediary);
                            }
                        } catch (IllegalArgumentException iae) {
                            PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to decode measurements, reason: " + iae.getMessage());
                        }
                    } else {
                        // Before the MDS exists, the value is queued under queueLock with the
                        // current userInfo. drainQueue later takes its timestamp from the
                        // GattOperation.
                        Log.i(TAG, "Adding Measurement to Queue.");
                        synchronized (queueLock) {
                            pendingMeasurements.add(new GattOperation(gatt, sendingService, sendingCharacteristic, characteristicValue, userInfo));
                        }
                    }
                }
                break;
            }

            // Characteristic read message
            case 4: {
                // Starts as SUCCESS. Only the disconnect, pairing and empty-value failure branches
                // change it.
                OperationLatch.OperationStatus resultcode = OperationLatch.OperationStatus.SUCCESS;
                String errorMessage = "";
                final BluetoothGattCharacteristic characteristic = ((GattRequest)msg.obj).getCharacteristic();
                idleThread.resetIdleTimer();

                Log.i(TAG, "onCharacteristicRead signaled.");
                final OperationLatch task = singleTask;
                if (null != task) {
                    Log.i(TAG, "Original task: " + task.getMessage());

                    if (!connected) {
                        resultcode = SENSOR_DISCONNECTED;
                        errorMessage = "Sensor disconnected unexpectedly";
                    } else if (BluetoothGatt.GATT_SUCCESS == status) {
                        String value = "null";

                        // Burp out the information as String
                        if (null != characteristic.getValue()) {
                            // The String form is used only for the log. The bytes are decoded with
                            // the platform default charset.
                            value = new String(characteristic.getValue());
                        }

                        Log.i(TAG, "Characteristic " + GattUuid.fromUuid(characteristic.getUuid()) + " has value 0x" +
                                HexUtils.toHexString(characteristic.getValue(), " ") + " or as String '" + value + "'");
                        task.setFinished(true);

                        // A successful battery read becomes metrics at once if the MDS exists, and
                        // is queued like a notification otherwise.
                        if (characteristic.getUuid().equals(GattUuid.BatteryCharacteristic.uuid)) {
                            if (mdsReady) {
                                final List<MetricIntermediary> metrics = mdsSession.translate(GattUuid.BatteryCharacteristic.uuid,
                                                                                            characteristic.getValue(), mdsIntermediary,
                                                                                            null, TimeStruct.now());
                                if (!metrics.isEmpty()) {
                                    PhdManager2.sendMetrics(metrics, mdsIntermediary);
                                }
                            } else {
                                pendingMeasurements.add(new GattOperation(gatt, GattUuid.BatteryCharacteristic.uuid, GattUuid.BatteryService.uuid, characteristic.getValue(), null));
                            }
                        }
                    } else if (BluetoothGatt.GATT_INVALID_OFFSET == status) {
                        // An invalid offset is not treated as a failure.
                    } else if (isPairingError(status)) {
                        // Pairing statuses are checked only after success and invalid offset. An
                        // invalid offset leaves the code at SUCCESS and the finished flag unset.
                        resultcode = SENSOR_NEEDS_PAIRING;
                        errorMessage = "Pairing required " + GattMessages.describeGattStatus(status);
                    } else {
                        // A failure status that still comes with a non-empty value is logged and
                        // then treated as success. The message is cleared, so the task stays
                        // finished with SUCCESS. A non-pairing error with 2 value bytes gives
                        // SUCCESS; the same error with no value gives READ_FAILURE.
                        if (characteristic != null && characteristic.getValue() != null && characteristic.getValue().length != 0) {
                            errorMessage = "onCharacteristicRead signaled a status failure " + GattMessages.describeGattStatus(status) + " but value appears okay.";
                            PhdManager2.logStatus(Logger.LogLevel.ERROR, errorMessage);
                            errorMessage = "";
                            task.setFinished(true);
                        } else {
                            resultcode = READ_FAILURE;
                            errorMessage = "Characteristic read returned error " + GattMessages.describeGattStatus(status);
                        }
                    }
                    // A message still set at this point clears the finished flag. The result code
                    // was already chosen above.
                    if (!errorMessage.isEmpty()) {
                        task.setFinished(false);
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, errorMessage);
                    }
                    task.setStatus(resultcode);
                    task.countDown();
                }
                break;
            }

            // Characteristic write message
            case 5: {
                String errorMessage = "";
                OperationLatch.OperationStatus currentCode = SUCCESS;
                idleThread.resetIdleTimer();
                Log.i(TAG, "onCharacteristicWrite signaled.");

                final OperationLatch task = singleTask;
                if (null != task) {
                    if (!connected) {
                        currentCode = SENSOR_DISCONNECTED;
                        errorMessage = "Sensor disconnected unexpectedly";
                    } else if (status != BluetoothGatt.GATT_SUCCESS && status != 0x80) {
                        if (isPairingError(status)) {
                            currentCode = SENSOR_NEEDS_PAIRING;
                            errorMessage = "Pairing required " + GattMessages.describeGattStatus(status);
                        } else {
                            currentCode = WRITE_FAILURE;
                            errorMessage = "Characteristic write returned error " + GattMessages.describeGattStatus(status);
                        }
                    } else {
                        if (status == 0x80) {
                            errorMessage = "onCharacteristicWrite signaled error 0x80; Insufficient Resources.";
                        }
                        task.setFinished(true);
                    }

                    // Both branches set the status and count down once. The error branch also logs
                    // and clears the finished flag.
                    if (!errorMessage.isEmpty()) {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, errorMessage);
                        task.setFinished(false);
                        task.setStatus(currentCode);
                        task.countDown();
                    } else {
                        task.setStatus(currentCode);
                        task.countDown();
                    }
                }
                break;
            }

            // Descriptor read message
            case 6: {
                // Follows the same pattern as the write handler, but a failed descriptor read is
                // not logged. It is reported only through the latch status.
                String errorMessage = "";
                idleThread.resetIdleTimer();
                OperationLatch.OperationStatus currentCode = SUCCESS;
                Log.i(TAG, "onDescriptorRead signaled.");

                final OperationLatch task = singleTask;
                if (null != task) {
                    if (!connected) {
                        currentCode = SENSOR_DISCONNECTED;
                        errorMessage = "Sensor disconnected unexpectedly";
                    } else if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (isPairingError(status)) {
                            currentCode = SENSOR_NEEDS_PAIRING;
                            errorMessage = "Pairing required " + GattMessages.describeGattStatus(status);
                        } else {
                            currentCode = READ_DESCRIPTOR_FAILURE;
                            errorMessage = "Descriptor read returned error " + GattMessages.describeGattStatus(status);
                        }
                    } else {
                        task.setFinished(true);
                    }
                    if (!errorMessage.isEmpty()) {
                        task.setFinished(false);
                        task.setStatus(currentCode);
                        task.countDown();
                    } else {
                        task.setStatus(currentCode);
                        task.countDown();
                    }
                }
                break;
            }

            // Descriptor write just received
            case 7: {
                // Unlike the characteristic write handler, every non-success status here is a
                // failure. Pairing statuses are reported as SENSOR_NEEDS_PAIRING.
                String errorMessage = "";
                OperationLatch.OperationStatus currentCode = SUCCESS;
                idleThread.resetIdleTimer();

                Log.i(TAG, "onDescriptorWrite signaled with status " + status);
                final OperationLatch task = singleTask;
                if (null != task) {
                    if (!connected) {
                        errorMessage = "Sensor disconnected unexpectedly";
                        currentCode = SENSOR_DISCONNECTED;
                    } else if (status == BluetoothGatt.GATT_SUCCESS) {
                        task.setFinished(true);
                    } else {
                        if (isPairingError(status)) {
                            errorMessage = "Pairing required " + GattMessages.describeGattStatus(status);
                            currentCode = SENSOR_NEEDS_PAIRING;
                        } else {
                            errorMessage = "Descriptor write returned error " + GattMessages.describeGattStatus(status);
                            currentCode = WRITE_DESCRIPTOR_FAILURE;
                        }
                    }
                    if (!errorMessage.isEmpty()) {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, errorMessage);
                        task.setFinished(false);
                        task.setStatus(currentCode);
                        task.countDown();
                    } else {
                        task.setStatus(currentCode);
                        task.countDown();
                    }
                }

                break;
            }

            // Unknown message codes are ignored. Returning true for every message tells the
            // Handler that nothing more needs to be done with it.
            default:
                break;
        }
        return true;
    }

    /**
     * Shutdown the connection permanently.
     */
    void shutdown() {
        // shuttingDown is set first, so state changes that arrive during shutdown are dropped once
        // the link is down.
        Log.d(TAG, "Shutting down permanently");
        shuttingDown = true;

        // Stop the idle timer
        if (null != idleThread) {
            // After the interrupt, the idle thread calls disconnect on its own if the link is
            // still flagged up, in addition to the explicit disconnect below.
            idleThread.interrupt();
        }

        // Clear any semaphores
        completeTasks(SHUTDOWN);

        // Only a link still flagged live gets the disconnect, the final metrics and a DISCONNECTED
        // event here. Otherwise the disconnect branch of handleMessage has already done that work.
        if (connected) {
            Log.d(TAG, "Disconnecting since PHD is connected");
            gatt.disconnect();
            // Ensure we have a DIM object before we disconnect and destroy the MDS/DIM
            if (null != mdsIntermediary) {
                final List<MetricIntermediary> metrics = mdsSession.getPulseOxMetrics();
                if (!metrics.isEmpty()) {
                    PhdManager2.sendMetrics(metrics, mdsIntermediary);
                }
                PhdManager2.disconnectIntermediary(mdsIntermediary);
            }
            PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.DISCONNECTED, phdSession.getInformation(), "");
        }

        // If the thread is actually somehow still running, stop it.
        if (btleThread != null && btleThread.isRunning()) {
            // The join waits for the PHD thread to exit. The latches were released earlier, so a
            // wait on one of them cannot hold up the join.
            Log.d(TAG, "Shutting down the BTLE handler thread as it is still running");
            btleThread.interrupt();
            try {
                btleThread.join();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // Always close the gatt at the end of the life cycle
        if (null != gatt) {
            // Runs unless the disconnect branch already closed gatt and nulled it.
            gatt.close();
        }

        // Let the message thread finish what is queued, then end it.
        handler.getLooper().quitSafely();
    }

    /**
     * Creates the MdsIntermediary if it does not exist yet.
     */
    void createMdsIntermediary() {
        // Apart from the log, nothing happens if an MDS object already exists, so repeated calls
        // from dumpQueue reuse the first one.
        Log.i(TAG, "Creating MdsIntermediary");

        if (null == mdsIntermediary) {
            // Easy way to catch an IllegalArgument exception
            try {
                // Ensure the relative timestamp indicator is set
                if (null == phdSession.getRelativeTime()) {
                    // A missing relative time is set to now, which fixes it at the first MDS
                    // creation.
                    phdSession.setRelativeTime(TimeStruct.now());
                }

                // Check for specialization to set the relative time indicator
                for (SpecializationStruct specialization : phdSession.getInformation().getSpecializations()) {
                    // The first specialization whose seconds value equals the composed code sets
                    // the relative offset to 1024 and ends the scan. If none matches, the offset
                    // is left as it was.
                    if (specialization.getSeconds() == MetricFormatter.compose(8, 4102)) {
                        phdSession.setRelativeOffset(1024L);
                        break;
                    }
                }

                // If MdsConfigurer throws IllegalArgumentException, mdsIntermediary stays null and
                // mdsReady stays false, so later data keeps going to the queue.
                mdsIntermediary = new MdsConfigurer(phdSession, PhdManager2.getIntermediaryListener()).getMds();
                mdsSession = new MeasurementTranslator();
                mdsReady = true;
                // The intermediary is connected and MDS_DONE is queued only after mdsReady is
                // true.
                PhdManager2.connectIntermediary(mdsIntermediary);
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MDS_DONE, phdSession.getInformation(), "" );
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Could not create the MdsIntermediary! Message: " + iae.getMessage());
            }
        }
    }

    /**
     * Internal class for idle thread detection
     * Disconnects the Gatt once no activity has been seen for the idle timeout
     * or when the thread is interrupted.
     */
    class IdleDisconnectThread extends Thread {
        /**
         * Defaults to 60 s; the connect branch overrides it with 61 s.
         */
        private long timeoutMillis = 60 * 1000;
        /**
         * Volatile because the handler thread resets it while this thread reads it.
         */
        private volatile long lastActivity = 0;

        /**
         * Returns this so that the call can be chained onto construction.
         */
        IdleDisconnectThread resetIdleTimer() {
            lastActivity = System.currentTimeMillis();
            return this;
        }

        IdleDisconnectThread setIdleTimeout(long timeoutMs) {
            timeoutMillis = timeoutMs;
            return this;
        }

        @Override
        public void run() {
            // Elapsed time is checked after each wait of up to 1 s, so the disconnect comes
            // between 0 and about 1 s after the limit. Example: last activity at 10,000 ms with
            // the 61,000 ms limit ends the loop at the first check at or after 71,000 ms.
            while (System.currentTimeMillis() - lastActivity < timeoutMillis) {
                try {
                    synchronized (idleLock) {
                        // The timed wait acts as a one-second sleep that an interrupt can end
                        // early.
                        idleLock.wait(1000);
                    }
                } catch (InterruptedException ie) {
                    Log.i(TAG, "Timeout interrupted");
                    // An interrupt ends the wait at once and goes straight to the disconnect
                    // check.
                    break;
                }
            }
            /*
             * We have had no activity for a while or something (else) interrupted us.
             * It's okay to not close this connection. Just disconnect.
             */
            if (gatt != null && connected) {
                // This only disconnects and never closes, so the usual disconnect event still
                // arrives and runs its cleanup.
                Log.i(TAG, "Auto-disconnecting since idle period was exceeded or timeout was terminated.");
                gatt.disconnect();
            }
        }
    }
}
