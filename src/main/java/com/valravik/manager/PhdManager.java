/*
 * Runs the personal-health-device side of the app: it checks for a Bluetooth adapter, loads the
 * saved device list, listens for Bluetooth broadcasts and starts discovery for BLE, classic HDP
 * and USB links. The constructor does its set-up in a fixed order and ends in initialize, which
 * starts a ProprietaryDriverSearcher thread, registers HDP where the platform allows it and starts
 * an LeScanThread with service filters built from GattUuid. Most static methods only pass settings
 * to, or read them from, PhdManager2 and LeScanThread, so those values are process-wide rather
 * than per instance. close stops the threads, saves the device list back to the same file and
 * unregisters the USB monitor, HDP client and broadcast receiver.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import com.valravik.intermediary.ObservationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhdManager
{
    private static final String TAG = "com.valravik.manager.f";
    /**
     * Passed to each ProprietaryDriverSearcher that initialize creates; nothing in this class
     * changes it.
     */
    private static int scanTimeout = 60;

    private UsbDeviceMonitor usbHost;
    private AndroidHdpAdapter hdpClient;
    private BluetoothStateReceiver bluetoothReceiver = null;
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    private ProprietaryDriverSearcher scanThread;
    private LeScanThread bleScanner = null;
    private HdpConnectionManager hdpHelper;

    /**
     * Static so that one adapter, fetched on first construction, is shared by every instance and
     * by static methods such as scan and getBluetoothAddress; it stays null until a PhdManager is
     * constructed.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Package-visible monitor taken by removeDevice, isRegistered and clearCache; Java monitors
     * are reentrant, so removeDevice can call isRegistered while already holding it.
     */
    final static Object lock = new Object();

    private final Context appContext;
    private final boolean hdpEnabled;
    /**
     * Unlike the other transport flags this one is static, so each constructor overwrites it and
     * isSppEnabled reports the value from the most recently built manager.
     */
    private static boolean sppEnabled;
    private final boolean btleEnabled;
    
    public static void removeDevice(PhdInformation phd) {
        // A null argument does nothing. For an enabled device the bond is removed first under the
        // lock, then the device is disconnected, then it is dropped from the shared list under the
        // lock again.
        if(phd !=null)
        {
            synchronized (lock) {
                if (phd.isEnabled()) {
                    // Called for its side effect: isRegistered removes the device's bond, and its
                    // boolean result is not used here.
                    PhdManager.isRegistered(phd);
                }
            }
            // Not under the lock: the shutdown waits for the device's set-up thread, which takes it
            ContinuaScanCallback.disconnectDevice(phd.getDevice());
            synchronized (lock) {
                PhdManager2.getPhdList().remove(phd);
            }
        }
    }

    public static void startScanning(){
       PhdManager2.resetBluetoothAdapter(true);
    }


    /**
     * One checkbox value sets both PhdManager2's auto-delete flag and HdpConnectionManager's
     * logging setting.
     */
    public static void setLoggingEnabled(boolean isChecked) {
        PhdManager2.setAutoDeleteEnabled(isChecked);
        HdpConnectionManager.configureLogging(isChecked);
    }


    public static void setEventListener(Logger l) {
        PhdManager2.setLogListener(l);
    }

    public static void scan(Context context, int scanInterval, ScanMode scanMode) {
      // Hands over the static adapter, which is null if no PhdManager has been constructed yet.
      LeScanThread.updateScanConfig(context, scanInterval, scanMode, bluetoothAdapter);
    }


    public static void setAutoReconnect(boolean isChecked) {
        PhdManager2.setPhdDiscoveryEnabled(isChecked);
    }


    public static void setDataHandler(PhdDiscoveryListener phdDataCallback) {
        PhdManager2.setDiscoveryCallback(phdDataCallback);
    }


    public static void setDataListener(PhdDiscoveryListener.DiscoveryMode phdMode) {
        PhdManager2.setDiscoveryMode(phdMode);
    }

    public static void setRetryEnabled(boolean isChecked) {
        PhdManager2.setDiscoveryEnabled(isChecked);
    }


    public static void setAutoSave(boolean isChecked) {
        PhdManager2.setProprietaryEnabled(isChecked);
    }


    public static void setSaveEnabled(boolean saveEnabled) {
        PhdManager2.setIntermediaryEnabled(saveEnabled);
    }


    public static void setVerbose(boolean verbose) {
        PhdManager2.setScanInProgress(verbose);
    }

    public static void setConfig(MdsEventListener callback) {
        PhdManager2.setIntermediaryHandler(callback);
    }


    public static void setCallback(ObservationInfo testMode) {
        PhdManager2.setIntermediaryListener(testMode);
    }

    public static void setScanWindow(int scanTime, int scanDelayTime) {
        LeScanThread.setScanTimes(scanTime, scanDelayTime);
    }


    public static void setDeviceFilter(ConnectionListener logListener) {
        PhdManager2.setEventListener(logListener);
    }

    public static void setScanEnabled(boolean enabled) {
        LeScanThread.setScanEnabled(enabled);
    }


    public static void setAllowedNames(List<String> names) {
        PhdManager2.setAllowedDeviceAddresses(names);
    }
    
    private void initUsb(Context context) {
        // USB PHDC sessions run on the 20601 manager, which exists only with HDP on.
        if (hdpHelper == null) return;
        if (UsbDeviceMonitor.hasUsbHost(context)) {
            usbHost = new UsbDeviceMonitor(context);
            Log.i(TAG, "USB PHDC started");
            PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "USB PHDC started");
            usbHost.setAccepter(hdpHelper.getConnectionCallback());
        } else {
            PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "Platform does not support USB in host mode");
        }
    }

    /**
     * Passed unchanged through scan() to LeScanThread.updateScanConfig; its constants carry no
     * values of their own.
     */
    public enum ScanMode {
        TURBO_SCAN,
        MEDIUM_SCAN,
        LOW_SCAN
    }

    /**
     * Removes the device's bond through BluetoothStateReceiver under the lock and returns that
     * call's result; phd must be non-null since its device is read without a check.
     */
    public static boolean isRegistered(PhdInformation phd) {
        boolean result = false;

        synchronized (lock) {
            result = BluetoothStateReceiver.removeBond(phd.getDevice());
        }
        return result;
    }


    public static void addAllowedName(String name) {
        PhdManager2.addAllowedDeviceAddress(name);
    }

    public static boolean hasBleFeature(Context context) {
        if (context.getPackageManager() != null) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            return false;
        }
    }

    public static boolean hasBluetoothFeature(Context context) {
        if (context.getPackageManager() != null) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        } else {
            return false;
        }
    }

    public static boolean hasUsbHostFeature(Context context) {
        if (context.getPackageManager() != null) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } else {
            return false;
        }
    }

    public static void clearCache() {
        synchronized (lock) {
            ContinuaScanCallback.clearPendingDevices();
        }
    }

    public static int getScanInterval() {
        return LeScanThread.getScanWindowMs();
    }

    public static int getScanCount() {
        return LeScanThread.getBtleScanMs();
    }

    public static PhdDiscoveryListener getDataHandler() {
        return PhdManager2.getDiscoveryCallback();
    }

    public static PhdDiscoveryListener.DiscoveryMode getDataListener() {
        return PhdManager2.getDiscoveryMode();
    }

    /**
     * Reads the PhdManager2 flag that setAutoReconnect writes.
     */
    public static boolean isConnected(){
        return PhdManager2.isPhdDiscoveryEnabled();
    }

    /** The pulse-oximeter fast filter that setRetryEnabled sets. */
    public static boolean isRetryEnabled(){
        return PhdManager2.isDiscoveryEnabled();
    }

    /**
     * Reads the intermediary flag that setSaveEnabled writes.
     */
    public static boolean isScanning(){
        return PhdManager2.isIntermediaryEnabled();
    }

    /**
     * Reads the proprietary flag that setAutoSave writes.
     */
    public static boolean isReady(){
        return PhdManager2.isProprietaryEnabled();
    }

    public static List<PhdInformation> getKnownDevices() {
        // An unmodifiable view, not a copy: callers cannot change it, but it shows later changes
        // made through PhdManager2.
        return Collections.unmodifiableList(PhdManager2.getPhdList());
    }

    public static String getBluetoothAddress(Context context) {
        String macAddress;

        // From API 23 the adapter no longer reports the real address, so the secure setting is
        // read instead; the fixed placeholder address becomes null, and a missing setting is
        // already null.
        if (Build.VERSION.SDK_INT >= 23) {
            macAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            if (macAddress != null && macAddress.equals("02:00:00:00:00:00")) {
                macAddress = null;
            }
        } else {
            // Before API 23 the adapter is asked directly, which needs a PhdManager to have been
            // constructed first.
            if (bluetoothAdapter == null) {
                return null;
            }
            macAddress = bluetoothAdapter.getAddress();
        }
        return macAddress;
    }

    /**
     * Returns the listener set by setCallback; the constructor hands the value current at that
     * moment to HdpConnectionManager.
     */
    public static ObservationInfo getPhdSettings() {
        return PhdManager2.getIntermediaryListener();
    }

    public static List<String> getAllowedNames() {
        return PhdManager2.getAllowedDeviceAddresses();
    }

    /**
     * Reads the scan-in-progress flag that setVerbose writes.
     */
    public static boolean hasPendingWork() {
        return PhdManager2.isScanInProgress();
    }

    private static List<ScanFilter> buildServiceFilters() {
        List<ScanFilter> list = new ArrayList<>();

        // One builder is reused; each build() captures the service UUID set just before it, so the
        // ten filters each match one service and an advertisement passes if it matches any of
        // them.
        ScanFilter.Builder builder = new ScanFilter.Builder();

        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.BloodPressure.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.HealthThermometer.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.PulseOxService.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.WeightScale.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.HeartRate.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.AndProprietaryWeightScale.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.NoninProprietaryPulseOx.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.ContinuousGlucose.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.Glucose.uuid)).build());
        list.add(builder.setServiceUuid(new ParcelUuid(GattUuid.AndProprietaryBloodPressure.uuid)).build());

        return list;
    }

    private void registerReceiver(Context context) {
        // Registers at most once; close unregisters the receiver and clears the field.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateReceiver(this);

            IntentFilter filter = new IntentFilter();

            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.EXTRA_DEVICE);
            filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            filter.addAction("android.bluetooth.device.extra.PAIRING_VARIANT");
            filter.addAction("android.bluetooth.device.extra.PAIRING_VARIANT_PIN");

            context.registerReceiver(bluetoothReceiver, filter);
        }
    }

    public void stopScan() {
        if (bleScanner != null) {
            bleScanner.resumeScanning();
        }
    }

    /**
     * Order matters: the proprietary search thread is unbound, interrupted and joined before the
     * PhdManager2 threads stop and the device list is saved, and the BLE scanner goes last, after
     * which bleScanner is null.
     */
    void stopAll() {
        if (scanThread != null) {
            scanThread.unbindAll();
            scanThread.interrupt();

            try {
                // Waits for the search thread to end; if this wait is interrupted the exception is
                // printed and shutdown carries on.
                scanThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PhdManager2.stopStatusEventThread();
        PhdManager2.stopMetricsThread();

        // Saved under the same file name the constructor loads from, so known devices carry over
        // to the next manager; a failed save is only logged.
        if (!PhdManager2.saveToFile(appContext, "phdInfoFile", PhdManager2.getPhdList())) {
            PhdManager2.logStatus(Logger.LogLevel.ERROR, "Unable to save PhdInformation to a file");
        }

        if (bleScanner != null) {
            bleScanner.stopScanning();
            bleScanner.getAdvertHandler().disconnectAll();
            bleScanner = null;
        }
    }

    public PhdManager(final Context context,
               boolean hdp,
               boolean spp,
               boolean btle) {

        // Only the first construction asks the platform for the default adapter; later ones reuse
        // it.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // No adapter means IllegalArgumentException before any instance field is set; otherwise
        // the adapter is also shared with PhdManager2.
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("Bluetooth not supported on this device");
        } else {
            PhdManager2.bluetoothAdapter = bluetoothAdapter;
        }

        if (!hdp && !spp && !btle) {
            throw new IllegalArgumentException("Nothing to do. Hdp, Spp, and Btle are all turned off.");
        }
        appContext = context;
        hdpEnabled = hdp;
        sppEnabled = spp;
        btleEnabled = btle;

        // hdpHelper must exist before initUsb, which returns early without it, and before
        // initialize, which hands its connection callback to the HDP adapter.
        if(hdpEnabled) {
            hdpHelper = new HdpConnectionManager(getPhdSettings());
        }

        initUsb(context);

        // Restores the device list that stopAll saved under this file name, before the receiver
        // and threads start.
        List<PhdInformation> phdInformationArrayList = PhdManager2.loadPhdInformation(context, "phdInfoFile");
        PhdManager2.setPhdList(phdInformationArrayList);
        registerReceiver(context);

        initialize();
    }

    boolean isHdpEnabled() {
        return hdpEnabled;
    }

    static boolean isSppEnabled() {
        return sppEnabled;
    }

    /**
     * stopAll runs first so threads stop and the list is saved before the USB monitor, HDP client
     * and receiver are released; a failed HDP close is printed and ignored.
     */
    public void close() {
        stopAll();

        if (usbHost != null) {
            usbHost.unregister();
        }

        if (hdpClient != null) {
            try {
                hdpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothReceiver != null) {
            appContext.unregisterReceiver(bluetoothReceiver);
        }
        // Cleared so a second close skips unregisterReceiver, which Android rejects for a receiver
        // that is not registered.
        bluetoothReceiver = null;
    }

    /**
     * Throws for a transport this manager was built without; every other known transport, SPP and
     * HDP included, goes to the scanner's advert handler, and UNKNOWN is ignored. The scanner must
     * exist, so this is for use between construction and stopAll.
     */
    public void connect(BluetoothDevice bluetoothDevice, PhdInformation device) {
        if (device.getTransportType() == PhdInformation.TransportType.BTLE && !btleEnabled) {
            throw new IllegalArgumentException("PHD is BTLE and BTLE is not supported");
        } else if (device.getTransportType() == PhdInformation.TransportType.SPP && !sppEnabled) {
            throw new IllegalArgumentException("SPP is not supported");
        } else if (device.getTransportType() == PhdInformation.TransportType.HDP && !hdpEnabled) {
            throw new IllegalArgumentException("HDP is not supported");

        } else {
            if (device.getTransportType() != PhdInformation.TransportType.UNKNOWN) {
                bleScanner.getAdvertHandler().handleDiscoveredDevice(bluetoothDevice, device);
            }
        }
    }

    /**
     * hdpClient exists only when initialize() registered HDP. That needs hdpEnabled, a non-empty
     * PhdManager2.supportedSpecializationIds and an API level below 29.
     */
    public void connectHdp(PhdInformation device) {
        if (!hdpEnabled) {
            throw new IllegalArgumentException("HDP is not supported");
        }
        if (device.getTransportType() != PhdInformation.TransportType.HDP) {
            throw new IllegalArgumentException("Not an HDP device!");
        }
        // With no HDP client the request is dropped without error.
        if (hdpClient != null) {
            hdpClient.connectToDevice(device.getDevice());
        }
    }

    /**
     * The user's accept of a discovered device (the popup): the same as connect.
     */
    public void acceptDevice(BluetoothDevice bluetoothDevice, PhdInformation device) {
        connect(bluetoothDevice, device);
    }

    /**
     * Stops the scan loop while the adapter goes off.
     */
    void onBluetoothTurningOff() {
        if (bleScanner != null) {
            bleScanner.stopScanning();
        }
    }

    /**
     * A stopped LeScanThread cannot run again, so a new one is made and started as initialize does.
     */
    void onBluetoothTurnedOn() {
        onBluetoothTurningOff();
        bleScanner = new LeScanThread(appContext, bluetoothAdapter);
        // Reuses the filter list built once by initialize, which stays empty if the platform
        // lacked the BLE feature.
        bleScanner.setFilters(scanFilters);
        bleScanner.start();
    }

    LeScanThread getBleScanner() {
        return bleScanner;
    }

    /**
     * Returns the live list, not a copy, so changes reach the next scanner built in
     * onBluetoothTurnedOn.
     */
    List<ScanFilter> getScanFilters() {
        return scanFilters;
    }

    /**
     * The scanner is created first but started only at the end, after setFilters, so scanning
     * begins with the filters in place; without the BLE feature it starts without setFilters being
     * called.
     */
    void initialize() {
        boolean btleAvailable = PhdManager.hasBleFeature(appContext);

        bleScanner = new LeScanThread(appContext, bluetoothAdapter);
        scanThread = new ProprietaryDriverSearcher(this, appContext, scanTimeout);
        scanThread.start();

        if (hdpEnabled) {
            boolean hdpAvailable = false;
            List<Long> specializations = PhdManager2.supportedSpecializationIds;

            // HDP is tried only when PhdManager2 lists at least one specialization and the API
            // level is below 29; otherwise a status is logged, or, with no specializations,
            // nothing happens at all.
            if (specializations != null && !specializations.isEmpty()) {
                hdpAvailable = true;
            }

            if (hdpAvailable) {
                if (Build.VERSION.SDK_INT < 29) {
                    hdpClient = new AndroidHdpAdapter(appContext, hdpHelper.getConnectionCallback(), bluetoothAdapter);
                    if (hdpClient.requestProfileProxy()) {
                        hdpClient.setSpecializationsAndRegister(PhdManager2.supportedSpecializationIds);
                    } else {
                        PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "HDP not supported on this device");
                    }
                }else{
                    PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "HDP not supported Android 10+");
                }
            }
        }

        if (btleAvailable) {

            // The ten service filters from buildServiceFilters, plus one manufacturer-data filter
            // built below.
            scanFilters.addAll(PhdManager.buildServiceFilters());

            ScanFilter.Builder builder = new ScanFilter.Builder();

            int manufacturerId = 0x102;
            byte[] manufacturerData = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] manufacturerDataMask = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

            scanFilters.add(builder.setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask).build());

            bleScanner.setFilters(scanFilters);
        }

        bleScanner.start();
    }

    /**
     * Passes the period to the scanner's pauseScanning, and does nothing once stopAll has cleared
     * the scanner.
     */
    public void setScanLimit(int scanPeriodInMilliseconds) {
        if(bleScanner != null){
            bleScanner.pauseScanning(scanPeriodInMilliseconds);
        }
    }
}
