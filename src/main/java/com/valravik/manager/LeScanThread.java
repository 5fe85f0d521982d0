package com.valravik.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thread class to handle the scanning of BTLE and Bluetooth advertisements
 *
 */
public class LeScanThread extends Thread {

    private final static String TAG = LeScanThread.class.getName();

    // Sync object for various variables
    private static final Object LOCK = new Object();

    // The BluetoothAdapter is required for any and all Bluetooth activity.
    private final BluetoothAdapter bluetoothAdapter;

    // Advertisement scan filters and settings
    private List<ScanFilter> filters = null;
    private static ScanSettings scanSettings;

    // Handles the advertising callback for finding Continua devices
    private ContinuaScanCallback advertHandler;

    // BTLE advertisement scanner:
    private BluetoothLeScanner scanner;

    // Flag indicating the scan loop is running
    private volatile boolean running = false;

    // Time control
    private static int scanWindowMs = 5000;     // Classic discovery duration
    private static int btleScanMs = 10000;      // BTLE scan duration
    private static int batchDelayMs = 0;        // Report delay
    /**
     * Lets the constructor create the BTLE scanner and callback even when hasBleFeature reports
     * false.
     */
    static boolean btleAllowed = false;         // Overrides BTLE feature flag
    private static PhdManager.ScanMode scanMode = PhdManager.ScanMode.MEDIUM_SCAN;

    // Selects whether the scan filters are used
    private static boolean scanEnabled = true;

    /**
     * Constructor for the thread class
     *
     * @param context    Application context reference
     * @param btAdapter  Android Bluetooth Adapter
     */
    LeScanThread(Context context, BluetoothAdapter btAdapter) {
        bluetoothAdapter = btAdapter;
        // Without BLE support and without btleAllowed, scanner and advertHandler stay null, so
        // each cycle runs classic discovery only.
        if(PhdManager.hasBleFeature(context) || btleAllowed) {
            advertHandler = new ContinuaScanCallback(context, this);
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = resetSettings(context, batchDelayMs, scanMode, btAdapter);
        }
    }
    static int getScanWindowMs() {return scanWindowMs;}
    static int getBtleScanMs() {return btleScanMs;}

    /**
     * Replaced before every wait. pauseScanning, resumeScanning and stopScanning count down
     * whichever latch is current, under LOCK.
     */
    private ResultLatch pauseLatch = null;
    volatile private boolean paused =false;



    /**
     * Waits while scanning is paused. Returns true when the scan loop has to terminate.
     */
    private boolean waitWhilePaused(int timeout) {
        // A timeout of zero or less waits until woken. A timed-out wait, a resume or an unknown
        // status all return false so the loop goes on scanning; only SCAN_TERMINATED returns true.
        PhdInformation info;
        boolean continueResume=false;
        try {
            do {
                continueResume = false;
                synchronized (LOCK) {
                    // A new latch each round, so the countdown that ended the previous wait is not
                    // seen again.
                    pauseLatch = new ResultLatch(1);
                }
                info = null;
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.SCANNING_PAUSED, info, "");
                // Set only after the new latch exists; pauseScanning polls this flag to know the
                // pause took hold.
                paused = true;
                boolean success;
                if (timeout > 0) {
                    Log.i(TAG, "Scan loop now being paused for " + timeout);
                    success = pauseLatch.await(timeout, TimeUnit.MILLISECONDS);
                } else {
                    Log.i(TAG, "Scan loop now being paused until wakeup");
                    pauseLatch.await();
                    success = true;
                }
                if (success) {
                    Log.i(TAG, "Pause was woken up");
                    // check results of the countdown; resume should have it set.
                    ResultLatch.LatchStatus status = pauseLatch.getStatus();
                    if (status == ResultLatch.LatchStatus.SCAN_RESUMED) {
                        Log.i(TAG, "Scan loop resumed.");
                    } else if (status == ResultLatch.LatchStatus.SCAN_PAUSED) {
                        Log.i(TAG, "Scan loop being re-paused.");
                        continueResume = true;
                        // update the timeout to pass the pause rate around.
                        timeout = pauseLatch.getResultCode();
                        // We go around again
                    } else if (status == ResultLatch.LatchStatus.SCAN_TERMINATED) {
                        Log.i(TAG, "Scan loop being terminated from scan pause.");
                        // Cleared before returning so isPaused and resumeScanning see the loop as
                        // no longer paused.
                        paused = false;
                        return true; // time to go
                    } else {
                        Log.i(TAG, "Scan loop being continued. Likely connection did not occur.");
                    }
                } else {
                    Log.i(TAG, "Scan loop being continued. Likely connection did not occur.");
                }
            } while (continueResume); // go around again
            paused = false;
        } catch (InterruptedException e) {
            Log.e(TAG, "Pause/Resume countdown interrupted. Reason " + e.getMessage());
        }
        Log.i(TAG, "Pause handler ended.");
        return false;
    }

    /**
     *
     * Builds the required scan settings for the scanner according to the desired application-level
     * settings.
     *
     * @param reportDelayMs
     * @param scanMode
     * @param callbackType
     * @param numOfMatches
     * @return
     */
    private static ScanSettings buildScanSettings(int reportDelayMs, int scanMode, int callbackType, int numOfMatches, BluetoothAdapter btAdapter) {
        // Bit mask of PHYs. It stays 0 below API 26, where setPhy is never called.
        int phy = 0;
        // check for the report delay. If the feature is not supported,  reset the
        // delay to 0
        if(!btAdapter.isOffloadedScanBatchingSupported()) {
            // A nonzero report delay is only requested when the adapter can batch results in
            // hardware.
            reportDelayMs = 0;
        }else {
            Log.d(TAG, "Batch scan supported");
        }

        if (Build.VERSION.SDK_INT >= 26) { // Oreo and above
            // See what the bluetooth adapter supports with PHYS
            if(btAdapter.isLeCodedPhySupported()) {
                Log.d(TAG, "LE coded PHYS supported");
                phy = BluetoothDevice.PHY_LE_CODED;
            }
            // 1M is added only when 2M is not supported; the coded bit, if set above, is kept.
            if(btAdapter.isLe2MPhySupported()) {
                Log.d(TAG, "LE 2Mbit PHYS supported");
                phy |= BluetoothDevice.PHY_LE_2M;
            }else {
                Log.d(TAG, "LE 1Mbit PHYS");
                phy |= BluetoothDevice.PHY_LE_1M;
            }
        }
        // Build the new scan settings
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(scanMode)
                .setReportDelay(reportDelayMs);

        // If we are running version 6.0 (API 23) or better
        if (Build.VERSION.SDK_INT >= 23) { // Marshmallow and above
            // setNumOfMatches and setCallbackType exist only from API 23.
            builder = builder.setNumOfMatches(numOfMatches)
                    .setCallbackType(callbackType);
        }

        if (Build.VERSION.SDK_INT >= 26) { // Oreo and above
            // Legacy mode limits the scan to legacy advertising packets.
            builder = builder.setLegacy(true)
                    .setPhy(phy);
        }
        ScanSettings settings = builder.build();

        return settings;
    }

    private void startBtleScan(List theFilters, ScanSettings settings){
        Log.v(TAG, "START NEW SCAN");
        scanner.startScan(theFilters, settings, advertHandler);
    }

    private void stopBtleScan(){
        Log.v(TAG, "STOP NEW SCAN");
        try {
            // Flushing after the stop delivers any results still held back by the report delay.
            scanner.stopScan(advertHandler);
            scanner.flushPendingScanResults(advertHandler);
        }catch (IllegalStateException e) {
            Log.e(TAG,"BluetoothAdapter is off " + e.getMessage());
            // Adapter is off: clearing running ends the scan loop at its next check.
            running = false;
        }
    }


    ContinuaScanCallback getAdvertHandler(){
        return advertHandler;
    }


    static void updateScanConfig(Context ctx, int reportDelayMs, PhdManager.ScanMode scanMode,
                                 BluetoothAdapter btAdapter){
        // Get lock
        synchronized (LOCK) {
            // Settings are rebuilt only when the delay or mode changes; a negative delay is stored
            // as 0.
            if(reportDelayMs != batchDelayMs || scanMode != LeScanThread.scanMode) {
                batchDelayMs = (reportDelayMs < 0) ? 0 : reportDelayMs;
                LeScanThread.scanMode = scanMode;
                scanSettings = resetSettings(ctx, batchDelayMs, scanMode, btAdapter);
            }
        }
    }

    static void setScanTimes(int desiredScanWindowMs, int desiredBtleScanMs) {
        Log.i(TAG, "Scan times are being set");
        // Get lock
        synchronized (LOCK) {

            // e.g. setScanTimes(200, -1) gives a 1000 ms discovery window and a 0 ms BTLE scan,
            // which is stopped as soon as it starts.
            scanWindowMs = (desiredScanWindowMs < 1000) ? 1000 : desiredScanWindowMs; // at least 1 second
            btleScanMs = (desiredBtleScanMs < 0) ? 0 : desiredBtleScanMs;
        }
    }

    /**
     * Returns null with neither the BLE feature nor btleAllowed. LOW_SCAN maps to low power,
     * MEDIUM_SCAN to balanced, and any other mode to low latency.
     */
    private static ScanSettings resetSettings(Context ctx, int reportDelayMs, PhdManager.ScanMode scanMode,
                                              BluetoothAdapter btAdapter) {
        if(PhdManager.hasBleFeature(ctx) || btleAllowed) { // BLE feature available or allowed
            Log.i(TAG, "Resetting the scanning operation with delay " + reportDelayMs + " ms and scan mode " + scanMode);
            // Configure scan settings
            int callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
            // Stays 0 below API 23, where buildScanSettings does not apply it.
            int matchMode = 0;
            int androidScanMode;
            if(Build.VERSION.SDK_INT >= 23) {
                matchMode = ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT;
            }

            switch(scanMode) {
                case LOW_SCAN:
                    androidScanMode =ScanSettings.SCAN_MODE_LOW_POWER;
                    break;
                case MEDIUM_SCAN:
                    androidScanMode =ScanSettings.SCAN_MODE_BALANCED;
                    break;
                default:
                    androidScanMode =ScanSettings.SCAN_MODE_LOW_LATENCY;
                    break;
            }

            ScanSettings settings = buildScanSettings(reportDelayMs, androidScanMode, callbackType, matchMode, btAdapter);
            return settings;
        }
        return null; // Not supported
    }

    /**
     * Enable/disable the use of the scan filters for BTLE scans
     * @param val
     */
    static void setScanEnabled(boolean val){
        synchronized (LOCK){
            scanEnabled = val;
        }
    }

    /**
     * Gentle utility to sleep some
     *
     * @param ms
     */
    private void sleepMs(int ms) {
        try {
            // A latch that is never counted down serves as a sleep; an interrupt only ends it
            // early.
            final CountDownLatch sleepLatch = new CountDownLatch(1);
            sleepLatch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    // have to be in synchronize(lock)
    /**
     *
     * If the scanner and the advertisement handler are available, the BTLE scan is kicked off
     * on the main thread and true is returned. Otherwise false is returned.
     *
     */
    private boolean startBtleScanIfReady() {
        List protectFilters = (scanEnabled) ? filters : null;
        final  ScanSettings settings = scanSettings;

        // Start scanning for BLE results if available and if we have a scanner to run the operation.
        if (scanner != null && advertHandler != null) {
            // Clear list of reported device - being safe we copy all for use in async thread
            advertHandler.clearScannedAddresses();
            final List finalProtectFilters = protectFilters;
            // Start and stop are both posted to the main looper, so they run there in posting
            // order.
            new Handler(Looper.getMainLooper()).post(() -> { startBtleScan(finalProtectFilters, settings); });
            return true;
        }
        Log.v(TAG, "Skipping BTLE scans; no advertisment handler or scanner!");
        return false;
    }

    private void stopBtleScanOnMain() {
        new Handler(Looper.getMainLooper()).post(() -> { stopBtleScan(); });
    }


    boolean isPaused() {
        return paused;
    }

    /**
     * Acts only while the loop runs. The current latch is marked SCAN_PAUSED with the timeout,
     * then paused is polled 20 times at 100 ms, about 2 s, before returning either way.
     */
    void pauseScanning(int timeout) {
        int timer = 0;
        if (running) {
            synchronized (LOCK) {
                if(pauseLatch != null) {
                    pauseLatch.setStatus(ResultLatch.LatchStatus.SCAN_PAUSED);
                    pauseLatch.setResultCode(timeout);
                    pauseLatch.countDown();
                }
            }
            while(!paused && timer++ < 20){
                sleepMs(100);
            }
        }
    }

    /**
     * Acts only while paused; waits up to about 2 s (20 × 100 ms) for the loop to clear paused.
     */
    void resumeScanning() {
        int timer = 0;
        if (running && paused) {
            synchronized (LOCK) {
                if(pauseLatch != null) {
                    pauseLatch.setStatus(ResultLatch.LatchStatus.SCAN_RESUMED);
                    pauseLatch.countDown();
                }
            }
            while(paused && timer++ < 20){
                sleepMs(100);
            }
        }
    }

    void setFilters(List<ScanFilter> theFilters) {
        synchronized (LOCK) {
            // Takes effect at the next BTLE scan window.
            filters = theFilters;
        }
    }

    @Override
    public void run() {
        // Each cycle runs classic discovery for the scan window, then a BTLE scan for the BTLE
        // time, until stopped or the adapter goes off.
        running = true;
        while (running) {
            int theBtleScanMs, theWindowScanMs;
            synchronized (LOCK) {
                // Times are copied once per cycle, so setScanTimes applies from the next cycle.
                theBtleScanMs = btleScanMs;
                theWindowScanMs = scanWindowMs;
            }
            try {
                synchronized (LOCK) {
                    // A fresh latch per phase, so a countdown from the previous phase cannot end
                    // this wait at once.
                    pauseLatch = new ResultLatch(1);
                }
                // Protect against async toggling on
                if (!bluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                    return;
                }
                // Kick-off top-level
                if (bluetoothAdapter.isDiscovering()) {
                    // Cancelling first makes startDiscovery begin a full new window.
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
                ResultLatch.LatchStatus status = null;
                PhdInformation info = null;
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.CLASSIC_SCAN_STARTED, info, "");

                // True only when pause, resume or stop counted the latch down before the window
                // elapsed. Discovery is cancelled on both paths.
                if (pauseLatch.await(theWindowScanMs, TimeUnit.MILLISECONDS)) {
                    bluetoothAdapter.cancelDiscovery();

                    // Check results of the countdown.
                    status = pauseLatch.getStatus();
                    if (status == ResultLatch.LatchStatus.SCAN_TERMINATED) {
                        break;
                    } else if (status == ResultLatch.LatchStatus.SCAN_PAUSED) {
                        // After a pause ends without termination, the cycle moves on to the BTLE
                        // phase.
                        if (waitWhilePaused(pauseLatch.getResultCode())) {
                            break;
                        }
                    }
                } else {
                    // Protect against async toggling on
                    if(!bluetoothAdapter.isEnabled()){
                        Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                        return;
                    }
                    bluetoothAdapter.cancelDiscovery();
                }

                // Attempt to initiate BTLE ops
                boolean btleScanStarted= false;
                synchronized (LOCK) {
                    // Replacing the latch and starting the scan under one LOCK hold means a pause
                    // either hits the new latch or waits until the start is posted.
                    pauseLatch = new ResultLatch(1);
                    btleScanStarted= startBtleScanIfReady();
                }
                if (btleScanStarted == false) {
                    // Without a scanner the loop goes straight back to classic discovery.
                    continue;
                }
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.BTLE_SCAN_STARTED, info, "");
                if (pauseLatch.await(theBtleScanMs, TimeUnit.MILLISECONDS)) {
                    // As discovery above, the BTLE scan is stopped on every early end.
                    stopBtleScanOnMain();
                    // Check results of the countdown.
                    status = pauseLatch.getStatus();
                    if (status == ResultLatch.LatchStatus.SCAN_TERMINATED) {
                        break;
                    } else if (status == ResultLatch.LatchStatus.SCAN_PAUSED) {
                        if (waitWhilePaused(pauseLatch.getResultCode())) {
                            break;
                        }
                    }
                }
                // We are timed out. Stop the scanner---checking for async down event.
                else if(bluetoothAdapter.isEnabled()){
                    // Window elapsed: the stop is posted only while the adapter is still on.
                    stopBtleScanOnMain();
                }
                else{
                    Log.e(TAG, "Spontaneous BluetoothAdapter shutdown - have to quit");
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt ends only the current cycle; the loop continues while running is
                // true.
                e.printStackTrace();
            }
        }
        running = false;
        Log.e(TAG, "Scanner cycle stopped");
    }

    // Only start the thread when the scan loop is not already running
    @Override
    public synchronized void start(){
        // super.start() is only called while running is false.
        if(!running) {
            super.start();
        }
    }

    void stopScanning() {
        int timer = 0;
        if (running) {
            // Cleared first so the loop exits at its next check even if no latch is waiting. The
            // SCAN_TERMINATED countdown then ends the current wait at once.
            running = false;
            synchronized (LOCK) {
                if(pauseLatch != null) {
                    pauseLatch.setStatus(ResultLatch.LatchStatus.SCAN_TERMINATED);
                    pauseLatch.countDown();
                }
            }
            while(running && timer++ < 20){
                sleepMs(100);
            }
            // Stop the BTLE scan and the classic discovery
            stopBtleScanOnMain();
            bluetoothAdapter.cancelDiscovery();
        }
    }

}
