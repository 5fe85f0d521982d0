/*
 * Sets up and configures a GATT connection to a health device on its own thread. run() discovers
 * services, waiting out any bonding first, and checks encryption by reflection when the device is
 * enabled. It then reads device information, syncs time once through the Current Time Service if
 * present, and tries each measurement service in a fixed order. Every blocking GATT step shares
 * one pattern: serialize on BtleConnection.stateLock, put an OperationLatch on the session
 * (singleTask, bulkTask or racpTask), start the Android request, then block in awaitTask, which
 * retries after pairing. Nearly every step rechecks isConnected(), so a disconnect or shutdown
 * ends the chain early.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valravik.intermediary.TimeStruct;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible to set up a GATT connection with a PHD.
 * It discovers the services of the PHD and configures the measurement
 * services it offers.
 */
class PhdConnectionThread extends Thread {
    private static final String logTag = PhdConnectionThread.class.getName() ;
    private final BluetoothGatt gatt ;
    private final BtleConnection session ;
    /**
     * Seconds to wait for each read, write, descriptor write and service discovery started by this
     * class.
     */
    final int defaultTimeout = 10 ; //in seconds
    /**
     * Static, so it affects every instance: when true, service logging is skipped and
     * waitForEncryption reports success at once.
     */
    static boolean bypassChecks = false ;
    /**
     * True only while run() executes; isRunning() exposes it to other threads.
     */
    private boolean running = false ;
    /**
     * Set by any setup method whose handler reports ready or enabled; if it is still false after
     * all of them, run() disconnects.
     */
    private boolean measurementsConfigured = false ;
    /**
     * When true, discoverServices rediscovers even though a service list is already cached.
     */
    boolean servicesChanged = false ;


    /**
     * The context is only checked for null and is not kept; any null argument throws
     * IllegalArgumentException before a field is set.
     */
    PhdConnectionThread(Context context,
                        BluetoothGatt gatt,
                        BtleConnection session){
        if (context == null || gatt == null || session == null)
            throw new IllegalArgumentException("One or more of the parameters were null") ;

        this.gatt = gatt;
        this.session = session ;
    }

    /**
     * Both flags live on the shared session, so a disconnect or shutdown reported elsewhere makes
     * every later step of this thread back out.
     */
    private boolean isConnected() {
        return session.connected && !session.shuttingDown ;
    }

    /**
     * Walks the cached tree of service, characteristic and descriptor and logs each UUID with
     * indentation by depth; it starts no GATT traffic.
     */
    private void logServices()
    {
        if (bypassChecks)
            return ;

        for (BluetoothGattService s : gatt.getServices())
        {
            Log.i(logTag, "Service UUIDs " + s.getUuid().toString());

            for (BluetoothGattCharacteristic c : s.getCharacteristics())
            {
                Log.i(logTag, "    Characteristic UUIDs " + c.getUuid().toString());

                for (BluetoothGattDescriptor d : c.getDescriptors())
                {
                    Log.i(logTag, "      Descriptor UUIDs " + d.getUuid().toString());
                }
            }
        }
    }

    /**
     * A missing service or characteristic is only logged, so setup goes on without a battery
     * level. The result of the read or notification write is never returned to the caller.
     */
    private void readBatteryLevel(){
        BluetoothGattService batteryService =
                gatt.getService(GattUuid.BatteryService.uuid) ;

        if (batteryService != null)
        {
            BluetoothGattCharacteristic characteristic =
                    batteryService.getCharacteristic(GattUuid.BatteryCharacteristic.uuid) ;
            if (characteristic != null)
            {
                // With the vendor quirk flag set in run(), the level arrives by notification, so
                // only the CCCD is written and its result is not checked.
                if (session.omronQuirk)
                {
                    Log.i(logTag, "Battery service Omron workaround.");
                    //Omron devices get the battery level by notification instead of a read
                    writeDescriptorAndWait(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, defaultTimeout);
                }
                else {
                    // A failed read is reported as an error but does not stop setup.
                    if (!readCharacteristic(characteristic, defaultTimeout)) {
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to read Battery Level");
                    }
                }
            }
            else
            {
                Log.i(logTag, "No Battery Level Characteristic");
            }
        }
        else
        {
            Log.i(logTag, "No Battery Service");
        }
    }

    /**
     * Returns false only when the link is gone, so a device with no blood pressure service still
     * lets run() go on to the next service type.
     */
    private boolean setupBloodPressure(BluetoothGattService timeService) {
        if (isConnected()) {
            BluetoothGattService bloodPressure =
                    gatt.getService(GattUuid.BloodPressure.uuid);

            if (bloodPressure != null) {
                // When the found service's UUID equals the IdtPe128Service constant, it returns
                // true without creating any handler or marking measurements configured.
                if (bloodPressure.getUuid().equals(GattUuid.IdtPe128Service.uuid))
                {
                    return true ;
                }

                // Short-circuit: with a Current Time Service, time was already synced in run(), so
                // the DateTime characteristic is skipped. Otherwise syncDateTime runs, and it
                // returns true whenever the link is up, even if the characteristic is null.
                if ((timeService != null) ||
                        (syncDateTime(null, bloodPressure.getCharacteristic(GattUuid.DateTime.uuid),
                                session.phdSession))) {

                    // With the vendor quirk flag set, no MDS intermediary is created here before
                    // the handler.
                    if (!session.omronQuirk)
                        session.createMdsIntermediary() ;

                    readBatteryLevel();
                    BloodPressureHandler p = new BloodPressureHandler(bloodPressure,
                            session.phdSession, this);

                    // Only a handler that reports ready marks the connection as having a usable
                    // measurement.
                    if (p.isReady()) {
                        measurementsConfigured = true;
                    }
                }
            }
        }

        return isConnected();
    }

    /**
     * Sets up date and time by accessing the Current Time Service (CTS)
     * or the Date Time Characteristic
     */
    private boolean syncDateTime(BluetoothGattService timeService,
                                 BluetoothGattCharacteristic dateTime,
                                 PhdStateBuilder stateBuilder) {
        // Needs the link and at least one time source. The synchronizer does all its work in its
        // constructor and is then dropped. A decoding failure is logged and swallowed, so the
        // return value reflects only the connection, never whether the time was set.
        if (isConnected() && (timeService != null || dateTime != null)) {
            try {
                TimeSynchronizer timeSync = new TimeSynchronizer(timeService,
                        dateTime, stateBuilder, this, session);
            }
            catch (IllegalArgumentException ex)
            {
                Log.e(logTag, "Bad input state decoding CTS or DateTime. Message: " + ex.getMessage()) ;
            }
        }

        return isConnected();
    }

    /**
     * Same flow as blood pressure, but the MDS intermediary is always created, and a handler that
     * rejects its input is caught so the remaining services are still tried.
     */
    private boolean setupGlucose(BluetoothGattService timeService)
    {

        if (isConnected()) {
            BluetoothGattService glucoseService =
                    gatt.getService(GattUuid.Glucose.uuid);

            if (glucoseService != null) {
                if ((timeService != null) ||
                        (syncDateTime(null, glucoseService.getCharacteristic(GattUuid.DateTime.uuid),
                                session.phdSession))) {

                    session.createMdsIntermediary() ;
                    readBatteryLevel();

                    try {
                        GlucoseServiceHandler g = new GlucoseServiceHandler(glucoseService,
                                session.phdSession, this);

                        if (g.isReady()) {
                            measurementsConfigured = true;
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // The decode error is only logged; the return value below still depends
                        // only on the connection.
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, "Heart Rate not set up propertly - cannot decode; message: " + ex.getMessage());
                    }
                }
            }
        }
        return isConnected() ;
    }

    /**
     * Takes no time service: the state builder's absolute time is stamped with the phone's current
     * time rather than being synced from the device.
     */
    private boolean setupHeartRate() {
        if (isConnected()) {
            BluetoothGattService hrs =
                    gatt.getService(GattUuid.HeartRate.uuid);
            if (hrs != null) {
                session.phdSession.setAbsoluteTime(TimeStruct.now());

                session.createMdsIntermediary() ;
                readBatteryLevel();
                // The handler throws when the 1024 tick offset is unset; the thread must go on
                try {
                    HeartRateServiceHandler h = new HeartRateServiceHandler(hrs,
                            session.phdSession, this);

                    // This handler is checked with isEnabled rather than isReady.
                    if (h.isEnabled())
                    {
                        measurementsConfigured = true ;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR, "Heart Rate not set up properly - cannot decode; message: " + ex.getMessage());
                }
            }
        }

        return isConnected() ;
    }

    /**
     * Accepts either the standard pulse-oximeter service or the proprietary one; the handler
     * receives both references, and either may be null.
     */
    private boolean setupPulseOximeter(BluetoothGattService timeService) {
        if (isConnected()) {
            BluetoothGattService pln = gatt.getService(GattUuid.PulseOxService.uuid);
            BluetoothGattService nonin =
                    gatt.getService(GattUuid.NoninProprietaryPulseOx.uuid) ;

            if ((pln != null || nonin != null)) {
                // The standard service is preferred as the DateTime source. With only the
                // proprietary service present, its DateTime characteristic is used, and a null
                // result still lets syncDateTime return true while connected.
                BluetoothGattCharacteristic dateTimeCharacteristic =
                        ((pln != null) ? pln.getCharacteristic(GattUuid.DateTime.uuid) :
                                nonin.getCharacteristic(GattUuid.DateTime.uuid));

                 if (((timeService != null) ||
                                (syncDateTime(null, dateTimeCharacteristic,
                                        session.phdSession)))) {

                     // Unlike blood pressure and weight, the MDS intermediary is created here
                     // whatever the vendor quirk flag says.
                     session.createMdsIntermediary() ;
                     readBatteryLevel();
                    PulseOxHandler pulseOx = new PulseOxHandler(pln, nonin,
                            session.phdSession, this);

                    if (pulseOx.isReady()) {
                        measurementsConfigured = true;
                    }
                }
            }
        }
        return isConnected() ;
    }

    /**
     * Same pattern as the other timed services: sync DateTime unless the Current Time Service
     * exists, create the MDS intermediary, read the battery level, then hand the service to its
     * handler.
     */
    private boolean setupThermometer(BluetoothGattService timeService) {

        if (isConnected()) {
            BluetoothGattService thermometerService =
                    gatt.getService(GattUuid.HealthThermometer.uuid);

            if (thermometerService != null) {

                if (((timeService != null) ||
                        (syncDateTime(null, thermometerService.getCharacteristic(GattUuid.DateTime.uuid),
                                session.phdSession)))) {

                    // The MDS intermediary is rebuilt before the handler is built, as in the other
                    // setup methods.
                    Log.d(logTag, "updating Mds");
                    session.createMdsIntermediary() ;
                    readBatteryLevel();
                    TemperatureServiceHandler h = new TemperatureServiceHandler(thermometerService,
                            session.phdSession, this);

                    if (h.isReady()) {
                        measurementsConfigured = true;
                    }
                }
            }
        }
        return isConnected() ;
    }

    /**
     * Falls back to the proprietary weight scale service only when the standard one is absent, so
     * a device exposing both uses the standard one.
     */
    private boolean setupWeightScale(BluetoothGattService timeService) {
        if (isConnected()) {
            BluetoothGattService weightService =
                    gatt.getService(GattUuid.WeightScale.uuid);

            if (weightService == null)
                weightService =
                        gatt.getService(GattUuid.AndProprietaryWeightScale.uuid) ;

            if (weightService != null) {
                BluetoothGattCharacteristic dateTime =
                        weightService.getCharacteristic(GattUuid.DateTime.uuid);

                if (((timeService != null) ||
                        (syncDateTime(null, dateTime, session.phdSession)))) {

                    if (!session.omronQuirk)
                        session.createMdsIntermediary() ;

                    readBatteryLevel();
                    // Weight data is configured through a feature reader, and its isEnabled result
                    // decides whether the service counts as configured.
                    GattFeatureReader h = new GattFeatureReader(weightService,
                            session.phdSession, this);

                    if (h.isEnabled()) {
                        measurementsConfigured = true;
                    }
                }
            }
        }
        return isConnected() ;
    }


    /**
     * Polls the device's isEncrypted method up to 9 times while connected, doubling the delay
     * before each sleep: 20, 40, 80 up to 5120 ms, about 10.2 s in all. Returns true only once
     * encryption is seen, or at once under bypassChecks. Every other path returns false, which
     * ends run().
     */
    private boolean waitForEncryption()
    {
        if (bypassChecks)
            return true ;

        try {
            //There is no API to read if encryption has been set up.
            //We have to use reflection ...
            Log.i(logTag, "Using reflection to check if encryption has been established.");

            int tries = 9;
            int backoff = 10;
            // getMethod finds only a public no-argument method on the device's runtime class; if
            // it is absent, the general catch below logs the error and returns false.
            Method isEncryptedMethod = gatt.getDevice().getClass().getMethod("isEncrypted");
            boolean encrypted;
            while (tries > 0 && isConnected())
            {
                encrypted = (boolean)isEncryptedMethod.invoke(gatt.getDevice());
                if (encrypted)
                {
                    Log.i(logTag, "Encryption has been established.");
                    return true ;
                }

                //Wait with doubling delay before checking again
                Log.i(logTag, "Workaround sleep for Encryption on version 5.");
                backoff = backoff + backoff;
                Thread.sleep(backoff);
                --tries;

            }

            // Still connected but never encrypted: the link is dropped so that a later connection
            // can pair again.
            if (isConnected()) {
                Log.d(logTag, "Encryption has failed after waiting " + backoff
                        + " milliseconds. Assuming peer has lost pairing - trying to repair");
                //Disconnect and hope that it brings the sensor into a condition where
                //we pair again.
                gatt.disconnect();
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt leaves the loop without disconnecting and falls through to return
            // false.
            ex.printStackTrace();
        }
        catch (Exception ex){
            Log.e(logTag, "Checking encryption by reflection threw an exception. Message: " + ex.getMessage()) ;
            return false ;
        }

        return false ;
    }

    /**
     * The reader is built even when the Device Information service is null and is not kept. run()
     * reads the manufacturer name right after this call, so the call must come first.
     */
    private boolean setupDeviceInformation()
    {
        if (isConnected()) {
            DeviceInfoReader d = new DeviceInfoReader(
                    gatt.getService(GattUuid.DeviceInformation.uuid),
                    session.phdSession,
                    this);

        }
        return isConnected() ;
    }

    /**
     * Called by transferAllRecords only after it has replaced racpTask with a RACP_DELETE latch.
     * The wait below depends on that latch and lasts at most 4 s, whatever the delete outcome.
     */
    private void deleteAllRecords(BluetoothGattCharacteristic racp){
        Log.i(logTag, "Set RACP delete all.");
        PhdManager2.logStatus(Logger.LogLevel.INFO, "Set RACP delete all data");
        byte[] command = new byte[2] ;
        command[0] = 2;//Opcode: delete stored records
        command[1] = 1;//Operator: all records

        racp.setValue(command);
        // If the write is not confirmed, the delete is reported as failed and no wait happens.
        if (!writeCharacteristic(racp, defaultTimeout)) {
            PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to invoke RACP delete all data.");
            return ;
        }
        else
        {
            try {
                session.racpTask.await(4, TimeUnit.SECONDS);
                Log.d(logTag, "RACP delete has released countdown. Result: " + session.racpTask.getStatus().name());
            }
            catch (InterruptedException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns true at once unless the bond state is BONDING, and false if the link is already
     * down. Otherwise it polls once a second on a 31-count PAIRING latch in bulkTask and counts it
     * down itself for each second still bonding. Bonding is allowed two 31 s rounds, about 62 s,
     * before giving up. bulkTask is cleared on every exit.
     */
    boolean waitForBonding()
    {
        // Starts true so that the breaks on BOND_BONDED return success; every other exit from the
        // loop sets it false first.
        boolean bonded = true ;
        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING)
        {
            return true ;
        }

        if (!isConnected())
        {
            return false ;
        }

        //See if they ever finish ...
        Log.i(logTag, "Pairing ongoing. Waiting " + 31 + " seconds for pairing to complete");
        session.bulkTask = new OperationLatch(31, OperationLatch.OperationType.PAIRING);
        int firstRun = 0;
        while (true) {
            try {

                // A timeout here is the normal one-second tick; a true result means the latch
                // reached zero, either by this loop's countdowns or by another countDown.
                if (!session.bulkTask.await(1, TimeUnit.SECONDS)) {
                    // After a disconnect, a completed bond still counts as success; any other bond
                    // state falls to the failure break below.
                    if (!isConnected()) {
                        Log.d(logTag, "Device is no longer connected");
                        if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            break; //return true below
                        }
                    } else {
                        if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            Log.d(logTag, "Bonding succeeded.");
                            break; //return true below
                        } else if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                            Log.d(logTag, "Seconds remaining: " + session.bulkTask.getCount());
                            // Each of these countdowns stands for one second spent bonding, so
                            // after 31 ticks the next await returns true at once.
                            session.bulkTask.countDown();//Count the second we waited
                            continue;
                        }
                        Log.d(logTag, "Bonding failed");
                    }
                } else {
                    // The latch is exhausted. In the first round, a device still bonding gets a
                    // fresh 31 s latch. In the second round (firstRun is 1), or after a
                    // disconnect, it fails.
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                        if (firstRun == 1 || !session.connected) {
                            //Bonding timed out or device disconnected
                            session.bulkTask = null ;
                            return false;
                        }

                        //Counted down but still bonding;
                        //give it another 31 seconds to finish
                        session.bulkTask = new OperationLatch(31, OperationLatch.OperationType.PAIRING);
                        Log.d(logTag, "Bonding still ongoing");
                        firstRun++;
                        continue;
                    } else if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        break;//return true below;
                    }
                }
                // Reached when bonding ended in neither BONDED nor BONDING, for example after
                // falling back to BOND_NONE.
                bonded = false;
                break;
            } catch (InterruptedException ex) {
                // An interrupt does not leave the loop; the same latch is awaited again.
                ex.printStackTrace();
            }
        }//while(true)
        session.bulkTask = null ;
        return bonded;
    }

    /**
     * Enables local notifications for the characteristic, then writes data into its Client
     * Characteristic Configuration descriptor and waits for the result. The write repeats only
     * while awaitTask answers TRY_AGAIN, for example after pairing completes. Returns false for a
     * null characteristic, no connection, no CCCD, or a refused notification enable.
     */
    boolean writeDescriptorAndWait(BluetoothGattCharacteristic characteristic,
                                   byte[] data,
                                   int timeout)
    {
        boolean success = false ;
        // Phase 1 repeats the loop and phase 2 ends it; only a DONE result sets success.
        int phase = 1 ;
        if (characteristic == null || !isConnected()) {
            return false ;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                GattUuid.ClientCharacteristicConfiguration.uuid);
        if (descriptor == null) {
            return false ;
        }
        String msg ;
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            synchronized (BtleConnection.stateLock) {
                do {
                    msg = "Writing descriptor for " +
                            GattUuid.fromUuid(characteristic.getUuid());

                    // An existing latch is reused; after each attempt the latch is cleared, so a
                    // retry always gets a new one.
                    if (session.singleTask == null)
                    {
                        session.singleTask = new OperationLatch(1, OperationLatch.OperationType.DESCRIPTOR_WRITE) ;
                    }

                    // A bonding that fails or hangs aborts the write before any descriptor value
                    // is set.
                    if (!waitForBonding())
                    {
                        session.singleTask = null ;
                        return false ;
                    }

                    descriptor.setValue(data);
                    // A refused request is logged as failed at once, without waiting on the latch.
                    if (gatt.writeDescriptor(descriptor)) {
                        Log.i(logTag, msg + " method was successful. Waiting for callback");
                        OperationLatch.OperationStatus result = awaitTask(timeout, session.singleTask);
                        session.singleTask = null ;
                        Log.i(logTag, "Handler for " + msg + " signaled. Result " + result.name());
                        switch (result) {
                            case DONE:
                                success = true ;
                                phase = 2 ;//Break above loop
                                break;
                            case TRY_AGAIN:
                                phase = 1 ;
                                break;
                            default:
                                success = false ;
                                phase = 2 ;
                                break;
                        }
                    } else {
                        msg = msg + " method failed";
                        Log.e(PhdConnectionThread.logTag, msg);
                        PhdManager2.logStatus(Logger.LogLevel.ERROR, msg);
                        success = false ;
                        phase = 2 ;
                    }
                }
                while (phase == 1) ;

                session.singleTask = null ;
                return success;
            }
        }
        else
        {
            // No latch was created on this path; clearing it also drops any latch another
            // operation left behind.
            session.singleTask = null ;
            return false ;
        }
    }

    /**
     * @return the connection that this Thread works on.
     */
    BtleConnection getSession() {
        return session;
    }

    /**
     * Reads a plain field set by the running thread, with no synchronization.
     */
    boolean isRunning()
    {
        return running ;
    }

    /**
     * Waits on the countdown of a pending operation and handles pairing
     * that is ongoing or needed while waiting.
     * @param pendingTask the timeout in seconds for each wait
     * @param pendingOp the operation to wait on
     * @return the outcome of the operation
     */
    OperationLatch.OperationStatus awaitTask(
            int pendingTask,
            OperationLatch pendingOp){

        // Starts as FAILED with a catch-all message; each break path below replaces both before
        // they are logged.
        OperationLatch.OperationStatus resultStatus = OperationLatch.OperationStatus.FAILED ;
        String err = "If this error is seen, an error case was missed!" ;
        try{
                Log.d (logTag, "handleCountDown counts: " + pendingOp.getCount() +
                        " task: " + pendingOp.getOperationType().name());

                // The bond state at entry is kept so that a timeout can be blamed on bonding that
                // finished during the wait.
                int state = gatt.getDevice().getBondState();
                do { //Loop the wait if we were waiting for pairing
                    Log.d(logTag, "handleCountDown await: counts: " + pendingOp.getCount() + " timeout " + pendingTask);
                    // Each pass waits the full timeout again. For example, with a 10 s timeout, a
                    // device that is BONDING at the first timeout gets another 10 s, and one that
                    // is BONDED by then yields TRY_AGAIN.
                    if (!pendingOp.await(pendingTask, TimeUnit.SECONDS)) {
                        if (isConnected()) {
                            //Check if we were pairing and that is why this timed out.
                            int currentState = gatt.getDevice().getBondState();
                            if (currentState == BluetoothDevice.BOND_BONDING) {
                                Log.i(logTag, "Bonding still on going. Wait some more");
                                state = currentState;
                                continue;
                            } else if (currentState != state &&
                                    currentState == BluetoothDevice.BOND_BONDED) {
                                // The device is marked pairable and enabled because the bond now
                                // exists, and the caller repeats the lost operation.
                                session.phdSession.getInformation().setPairingState(PhdInformation.PairingState.PAIRABLE);
                                session.phdSession.getInformation().setEnabled(true);
                                Log.i(logTag, "Timed out due to bonding. We have to redo the attempt.");
                                return OperationLatch.OperationStatus.TRY_AGAIN;
                            }
                            //Otherwise the timeout is a timeout - set below ...
                        }
                        err = pendingOp.getOperationType() + " did not complete after " + pendingTask + " seconds" ;
                        resultStatus = OperationLatch.OperationStatus.WAIT_TIMEDOUT ;
                        break;
                    } else if (pendingOp.isFinished()) {
                        Log.i(logTag, pendingOp.getOperationType().name() + " successful");

                        if (isConnected())
                        {
                            return OperationLatch.OperationStatus.DONE;
                        }
                        else
                        {
                            return OperationLatch.OperationStatus.SENSOR_DISCONNECTED ;
                        }
                    } else {
                        if (pendingOp.getStatus() == OperationLatch.OperationStatus.SENSOR_NEEDS_PAIRING) {
                            Log.i(logTag, "Pairing Needed");


                            if (isConnected()) {
                                //Give the bonding some time to start
                                int boundTries = 20;
                                // Polls up to 20 times at 100 ms, about 2 s, for the system to
                                // start bonding. The 30-count latch is never counted down, so each
                                // await only acts as a sleep.
                                while (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE && boundTries > 0) {
                                    CountDownLatch latch = new CountDownLatch(30);
                                    latch.await(100, TimeUnit.MILLISECONDS);
                                    --boundTries;
                                }

                                if (isConnected()) {
                                    // Still unbonded after the grace period, so this class starts
                                    // pairing itself through BluetoothStateReceiver.
                                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                                        PhdManager2.logStatus(Logger.LogLevel.DEBUG, "Pairing needed: Started by Continua Driver");
                                        boolean paired = BluetoothStateReceiver.pair(gatt.getDevice());
                                        if (!paired) {
                                            err = "Continua Driver Bonding failed";
                                            resultStatus = OperationLatch.OperationStatus.FAILED;
                                        } else {
                                            Log.i(logTag, "Auto-Bonding succeeded; retry " + pendingOp.getOperationType() + " unless disconnected.");
                                            return isConnected() ? OperationLatch.OperationStatus.TRY_AGAIN : OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
                                        }
                                    } else {
                                        //Bonding was started by the OS; wait for it to finish
                                        PhdManager2.logStatus(Logger.LogLevel.DEBUG, "Pairing needed: Started by Android");
                                        // The system is bonding, so wait for it to finish; the
                                        // result becomes the device's enabled flag, and success
                                        // asks the caller to retry.
                                        boolean paired = waitForBonding();
                                        session.phdSession.getInformation().setEnabled(paired);
                                        if (!session.phdSession.getInformation().isEnabled()) {
                                            err = "Pairing failed";
                                            resultStatus = OperationLatch.OperationStatus.PAIRING_FAILED;
                                        } else {
                                            session.phdSession.getInformation().setPairingState(PhdInformation.PairingState.PAIRABLE);
                                            Log.i(logTag, "Pairing succeeded; retry " + pendingOp.getOperationType() + " unless disconnected.");
                                            return isConnected() ? OperationLatch.OperationStatus.TRY_AGAIN : OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
                                        }
                                    }
                                } else {
                                    return OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
                                }
                            } else {
                                // Even with the link gone, an existing bond is recorded so the
                                // stored pairing state matches the device.
                                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                    session.phdSession.getInformation().setEnabled(true);
                                    session.phdSession.getInformation().setPairingState(PhdInformation.PairingState.PAIRABLE);
                                }
                                return OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
                            }
                            // Reached only after a failed pairing, with err and resultStatus
                            // already set.
                            break;
                        } else if (pendingOp.getStatus() == OperationLatch.OperationStatus.SENSOR_DISCONNECTED) {
                            return OperationLatch.OperationStatus.SENSOR_DISCONNECTED;
                        }
                        // Any other status that released the latch is passed back to the caller
                        // as-is and logged as an error.
                        err = pendingOp.getOperationType() + " reported " + pendingOp.getStatus().name() + " in callback.";
                        resultStatus = pendingOp.getStatus();
                        break;
                    }
                }
                while (true) ;
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the wait, and the status set so far is returned, FAILED unless
                // a break already replaced it.
                ex.printStackTrace();
            }

        // Every exit that does not return early is logged as an error, both locally and through
        // the status log.
        Log.e(logTag, err) ;
        PhdManager2.logStatus(Logger.LogLevel.ERROR, err) ;

        return resultStatus ;
    }

    /**
     * Waits out any bonding first, ignoring its result, then issues discovery under the state lock
     * with a fresh latch. It repeats while awaitTask answers TRY_AGAIN and succeeds only on DONE.
     * Returns false if the link is down, or when the Android call is refused.
     */
    boolean discoverServices() {
        boolean success = false ;
        // A cached service list means discovery has already run on this connection, and it is not
        // repeated unless the device signalled Service Changed.
        if (gatt.getServices().isEmpty() || servicesChanged) {
           waitForBonding();
            Log.d(logTag, "Service discovery needed");
            if (isConnected()) {
                synchronized (BtleConnection.stateLock) {
                    OperationLatch.OperationStatus discoverResult;
                    do {
                        session.singleTask = new OperationLatch(1, OperationLatch.OperationType.SERVICE_DISCOVERY);
                        // A refused request breaks out immediately with success still false; run()
                        // then disconnects if the session is still connected.
                        if (gatt.discoverServices()) {
                            discoverResult = awaitTask(defaultTimeout, session.singleTask);
                            session.singleTask = null;

                            if (discoverResult == OperationLatch.OperationStatus.DONE)
                            {
                                success = true ;
                                break;
                            } else if (discoverResult != OperationLatch.OperationStatus.TRY_AGAIN) {
                                Log.i(logTag, "Process failed for reason " + discoverResult.name());
                                break;
                            }
                        } else {
                            Log.e(logTag, "Android method to discover services failed. Disconnecting");
                            break;
                        }
                    }
                    while (true);
                }
            }
        }
        else
        {
            Log.i(logTag, "Services already discovered; no need to redo");
            success = true ;
        }
        return success ;
    }

    /**
     * Similar to writeCharacteristic. Used for GATT server reads
     * @param characteristic what we want to read
     * @param timeout the timeout in seconds to wait for operation to happen
     * @return true if we got the data; false otherwise
     */
    boolean readCharacteristic(BluetoothGattCharacteristic characteristic, int timeout) {
        // Each pass waits for bonding, issues the read, and blocks in awaitTask. TRY_AGAIN waits
        // 500 ms and loops, DONE returns true, and any other status returns false. A null
        // characteristic or a dropped link returns false without starting a read.
        if (characteristic != null && isConnected()) {
            synchronized (BtleConnection.stateLock) {
                String msg = "";
                do {
                    msg = "";
                    String methodName = "Reading characteristic " + GattUuid.fromUuid(characteristic.getUuid());

                    // A latch is created here only if none is pending, and it is cleared after
                    // every await, so each retry starts with a fresh latch.
                    if (session.singleTask == null) {
                        session.singleTask = new OperationLatch(1, OperationLatch.OperationType.CHARACTERISTIC_READ)
                                .setMessage(methodName) ;
                    }

                    if (!waitForBonding()) {
                        session.singleTask = null ;
                        return false ;//Can no longer continue
                    }

                    if (gatt == null)
                    {
                        msg = methodName + " corrupt - BluetoothGatt object is null" ;
                        break ;
                    }

                    if (!gatt.readCharacteristic(characteristic)) {
                        // On devices whose Build.MODEL contains the checked string, a refused read
                        // gets one retry after about 200 ms; other models fail at once.
                        if (Build.MODEL.contains("SAMSUNG")) {
                            Log.e(logTag, "Reading characteristic " + GattUuid.fromUuid(characteristic.getUuid()) + " failed. Samsung work-a-round: Retry.");
                            try {
                                // The latch is never counted down, so the await is just a 200 ms
                                // sleep.
                                CountDownLatch wait = new CountDownLatch(1);
                                wait.await(200, TimeUnit.MILLISECONDS);
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }

                            if (!gatt.readCharacteristic(characteristic)) {
                                Log.e(logTag, "Reading characteristic " +
                                        GattUuid.fromUuid(characteristic.getUuid()) +
                                        " failed again. Disconnect.");
                                msg = methodName + " method failed";
                            }
                        }
                        else
                        {
                            Log.e(logTag, "Reading characteristic " +
                                    GattUuid.fromUuid(characteristic.getUuid()) +
                                    " failed.");
                            msg = methodName + " method failed";
                        }
                    }

                    // An empty message means the read was accepted, either on the first call or on
                    // the single retry.
                    if (msg.isEmpty()) {
                        Log.i(logTag, methodName + " method was successful. Waiting for callback");
                        OperationLatch.OperationStatus result = awaitTask(timeout, session.singleTask);
                        session.singleTask = null;
                        Log.i(logTag, "Handler for " + methodName + " signaled. Result " + result.name());
                        switch (result) {
                            case DONE:
                                return true;
                            case TRY_AGAIN:
                                //Pairing completed - retry the read
                                try {
                                    Log.i(logTag, "Pairing done - wait 500 ms before retry");
                                    CountDownLatch latch = new CountDownLatch(1);
                                    latch.await(500, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                continue;
                            default:
                                return false;
                        }
                    }

                    // Reached only when the request was refused, with msg describing the failure
                    // for the log below.
                    break;
                } while (true);
                Log.e(logTag, msg) ;
                PhdManager2.logStatus(Logger.LogLevel.ERROR, msg) ;
                session.singleTask = null;
                return false;
            }
        }
        return false ;
    }

    /**
     * Fixed order: discovery, encryption check, device information, time sync, then blood
     * pressure, glucose, thermometer, heart rate, pulse oximeter and weight scale. All six
     * services are tried, so a device exposing several gets each one configured. Any step that
     * finds the link gone ends the run with running cleared.
     */
    @Override
    public void run(){
        running = true ;
        boolean result = discoverServices();

        // When discovery failed because the link dropped, this branch still runs, but the
        // connection checks in the following steps end it early.
        if (result || !session.connected) {
            if (!gatt.getServices().isEmpty()) {
                logServices();

                // Encryption is checked only for devices marked enabled; a false result ends the
                // run, and waitForEncryption may already have disconnected.
                if (session.phdSession.getInformation().isEnabled()) {
                    result = waitForEncryption();
                    if (!result) {
                        running = false;
                        return;
                    }
                }

                if (!setupDeviceInformation()) {
                    running = false;
                    return;
                }

                // The vendor quirk flag is derived from the manufacturer name that
                // setupDeviceInformation just read, so it is set before any setup method checks
                // it.
                if (session.phdSession.getInformation().getManufacturerName() != null &&
                        session.phdSession.getInformation().getManufacturerName().contains("OMRON")) {
                    session.omronQuirk = true;
                }

                BluetoothGattService currentTime =
                        gatt.getService(GattUuid.CurrentTimeService.uuid);

                // With a Current Time Service present, time is synced once here, and each setup
                // method then skips its own DateTime sync. A failed sync clears running, but the
                // steps below still run.
                if (currentTime != null) {
                    if (!syncDateTime(currentTime, null, session.phdSession)) {
                        running = false ;
                    }
                }

                if (!setupBloodPressure(currentTime)) {
                    running = false;
                    return;
                }

                if (!setupGlucose(currentTime)) {
                    running = false;
                    return;
                }

                if (!setupThermometer(currentTime)) {
                    running = false;
                    return;
                }

                if (!setupHeartRate()) {
                    running = false;
                    return;
                }

                if (!setupPulseOximeter(currentTime)) {
                    running = false;
                    return;
                }

                if (!setupWeightScale(currentTime)) {
                    running = false;
                    return;
                }

                // Without any configured measurement service the connection is useless, so it is
                // dropped; otherwise the thread ends and measurements arrive later.
                if (measurementsConfigured) {
                    Log.d(logTag, "Waiting for measurements if any");
                } else {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to configure any of the PHD measurement services. Disconnecting");
                    gatt.disconnect();
                }
            }
            else
            {
                PhdManager2.logStatus(Logger.LogLevel.ERROR, "No services!! Cannot continue");
                gatt.disconnect();
            }
        }
        else {
            gatt.disconnect();
        }
        running = false ;
    }

    /**
     * Writes the RACP report-all-records command and waits up to 120 one-second polls for the
     * transfer latch. If the transfer finishes and deleteOnSuccess is set, it runs a delete-all on
     * the same characteristic. Only one RACP procedure runs at a time: a non-null racpTask makes
     * the call return at once, and racpTask is cleared at the end.
     */
    void transferAllRecords(BluetoothGattCharacteristic characteristic, boolean deleteOnSuccess){
        Log.i(logTag, "Invoke RACP transfer all data.");
        if (characteristic == null || !isConnected())
            return ;

        if (session.racpTask != null)
        {
            Log.e(logTag, "RACP busy. THIS SHOULD NOT HAPPEN!") ;
            return ;
        }

        Log.i(logTag, "Set RACP transfer. Delete is set to " + PhdManager2.isAutoDeleteEnabled());

        byte[] command = new byte[2] ;
        command[0] = 1;//Opcode: report stored records
        command[1] = 1;//Operator: all records

        characteristic.setValue(command);
        // The transfer latch is created only after the write is confirmed, so the wait below
        // starts once the command has been accepted.
        if (writeCharacteristic(characteristic, defaultTimeout)) {
            Log.i(logTag, "Waiting for RACP transfer to finish.");
            int delta = 120 ;
            // One latch serves the whole wait, so a countdown at any time ends the wait.
            session.racpTask = new OperationLatch(1, OperationLatch.OperationType.RACP_TRANSFER);
            while (delta > 0)
            {
                try
                {
                    // A one-second timeout while still connected simply costs one second of the
                    // 120 s budget.
                    if (!session.racpTask.await(1, TimeUnit.SECONDS)){
                        if (!isConnected())
                        {
                            Log.i(logTag, "Device disconnected during RACP");
                            break;
                        }
                    }
                    else
                    {
                        if (deleteOnSuccess) {
                            // The delete runs only when the transfer latch reports finished; any
                            // other status is just logged, and nothing is deleted.
                            if (session.racpTask.isFinished()) {
                                Log.i(logTag, "Invoke RACP delete procedure.");
                                // A new latch replaces the transfer latch before the delete
                                // command is written, so deleteAllRecords waits on a
                                // delete-specific countdown.
                                session.racpTask = new OperationLatch(1, OperationLatch.OperationType.RACP_DELETE);
                                deleteAllRecords(characteristic);
                            } else
                            {
                                Log.i(logTag, "Invoke RACP procedure result: " + session.racpTask.getStatus().name());
                            }
                        }
                        break;
                    }
                }
                catch (InterruptedException ex)
                {
                    PhdManager2.logStatus(Logger.LogLevel.ERROR, "RACP transfer failed. Exception thrown"
                            + " Message: " + ex.getMessage()
                            + " Not performing delete.");
                    ex.printStackTrace();
                    // An interrupt keeps waiting without spending a second of the budget.
                    continue;
                }
                --delta ;
            }

            // Zero only when all 120 polls timed out, as opposed to a disconnect or a released
            // latch.
            if (delta == 0)
            {
                PhdManager2.logStatus(Logger.LogLevel.ERROR, "RACP transfer failed. Not performing delete.");
            }
            session.racpTask = null ;//Abort RACP
        }
        else
        {
            PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to invoke RACP transfer all data");
        }
    }

    /**
     * Similar to readCharacteristic. Used for GATT server writes
     * @param characteristic what we want to write
     * @param timeout the timeout in seconds to wait for operation to happen
     * @return true if the write was confirmed; false otherwise
     */
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, int timeout) {
        // Same retry structure as readCharacteristic, plus a catch for a NullPointerException
        // thrown from the Android write call. That case waits 10 s before returning false.
        // TRY_AGAIN after pairing waits 500 ms and writes again; DONE returns true, and any other
        // status returns false.
        if (characteristic != null && isConnected()) {
            synchronized (BtleConnection.stateLock) {
                String msg = "";
                do {
                    msg = "";
                    String methodName = "Writing characteristic " + GattUuid.fromUuid(characteristic.getUuid());
                    // An existing latch is reused; it is set back to null after each await, so a
                    // retry starts with a fresh one.
                    if (session.singleTask == null) {
                        session.singleTask = new OperationLatch(1, OperationLatch.OperationType.CHARACTERISTIC_WRITE);
                    }

                    if (!waitForBonding()) {
                        session.singleTask = null;
                        return false;
                    }

                    //Some phones (e.g. Moto E4) throw a NullPointerException inside the
                    //Bluetooth stack here
                    try {
                        if (!gatt.writeCharacteristic(characteristic)) {
                            // On devices whose Build.MODEL contains the checked string, a refused
                            // write gets one retry after about 200 ms; other models fail at once.
                            if (Build.MODEL.contains("SAMSUNG")) {
                                Log.e(logTag, "Writing to " + GattUuid.fromUuid(characteristic.getUuid()) + " failed. Retry.");
                                try {
                                    CountDownLatch wait = new CountDownLatch(1);
                                    wait.await(200, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                if (!gatt.writeCharacteristic(characteristic)) {
                                    Log.e(logTag, "Writing to " +
                                            GattUuid.fromUuid(characteristic.getUuid()) +
                                            " failed again. Disconnect.");
                                    msg = methodName + " method failed";
                                }
                            } else {
                                Log.e(logTag, "Writing to " +
                                        GattUuid.fromUuid(characteristic.getUuid()) +
                                        " failed.");
                                msg = methodName + " method failed";
                            }
                        }

                        // An empty message means one of the two write attempts was accepted, so
                        // the thread now blocks for the callback result.
                        if (msg.isEmpty()) {
                            Log.i(logTag, methodName + " method was successful. Waiting for callback");
                            OperationLatch.OperationStatus result = awaitTask(timeout, session.singleTask);
                            session.singleTask = null;
                            Log.i(logTag, "Handler for " + methodName + "signaled. Result " + result.name());
                            switch (result) {
                                case DONE:
                                    return true;
                                case TRY_AGAIN:
                                    //Pairing completed - retry the write
                                    try {
                                        Log.i(logTag, "Pairing done - wait 500 ms before retry");
                                        CountDownLatch latch = new CountDownLatch(1);
                                        latch.await(500, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    continue;
                                default:
                                    return false;
                            }
                        }
                    }
                    catch (NullPointerException ex)
                    {
                        Log.e(logTag, "NullPointerException: Likely Moto E4 bug. " + ex.getMessage() + "\n");
                        ex.printStackTrace();
                        msg = "Internal Android Error in read characteristic. Delay disconnect";
                        try
                        {
                            CountDownLatch latch = new CountDownLatch(1);
                            // The latch is never counted down, so this is a fixed 10 s pause
                            // before the failure is logged and false is returned.
                            latch.await(10000, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException ex2)
                        {
                            ex2.printStackTrace();
                        }
                    }


                    break;
                } while (true);
                Log.e(logTag, msg) ;
                PhdManager2.logStatus(Logger.LogLevel.ERROR, msg) ;
            }
        }
        // Also reached for a null characteristic or a dropped link, clearing any pending latch
        // even though no write was started.
        session.singleTask = null;
        return false;
    }

}
