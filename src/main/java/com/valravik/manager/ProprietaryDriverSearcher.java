/*
 * Periodically discovers installed services that answer the IProprietaryDeviceHandler intent,
 * binds one per package, and asks each driver which devices it supports. Each supported device
 * description adds a BLE scan filter and an entry in static lookup tables keyed by service UUID,
 * display-name substring or manufacturer-data hex, which findHandler later consults for a scanned
 * device. Callbacks registered on each driver feed status, log, MDS and metric events to
 * PhdManager2, with MDS objects cached per Bluetooth address so that later metrics can be
 * attached. When a package vanishes from a later query or its service disconnects, removeDriver
 * undoes its filters and table entries.
 */
package com.valravik.manager;

import android.bluetooth.le.ScanFilter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.Logger.LogLevel;
import com.valravik.manager.ConnectionListener.ConnectionState;
import com.valravik.proprietary.handler.IIntermediaryCallback;
import com.valravik.proprietary.handler.ILogCallback;
import com.valravik.proprietary.handler.IProprietaryDeviceHandler;
import com.valravik.proprietary.handler.IStatusEventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class ProprietaryDriverSearcher extends Thread
{
    private final static String TAG = ProprietaryDriverSearcher.class.getName();

    /**
     * Set by run and cleared by unbindAll; volatile so the loop sees the change, which it only
     * checks after each wait.
     */
    private volatile boolean running;

    /**
     * Static monitor guarding the static lookup tables and the MDS cache, shared by every instance
     * and by the binder callbacks.
     */
    private final static Object lock = new Object();

    /**
     * Most recent MDS per Bluetooth address; metrics for an address are only forwarded once its
     * MDS is here.
     */
    private final static HashMap<String, MdsIntermediary> mdsByAddress = new HashMap<String, MdsIntermediary>();

    private final PhdManager phdManager;

    private final Context context;

    /**
     * Components this searcher has started binding; also used as the monitor for changes to the
     * per-component maps.
     */
    private final ArrayList<ComponentName> boundComponents = new ArrayList<ComponentName>();

    /**
     * Device descriptions each bound driver reported, filled in onServiceConnected and read by
     * removeDriver and unbindAll.
     */
    private final HashMap<ComponentName, List<ProprietaryDriverPhdInfo>> infosByComponent = new HashMap<ComponentName, List<ProprietaryDriverPhdInfo>>();

    private final HashMap<ComponentName, ServiceConnection> connections = new HashMap<ComponentName, ServiceConnection>();

    private final long searchIntervalSeconds;

    /**
     * Maps each reported device description to the driver that supplied it; cleared with the other
     * static tables whenever a searcher is built.
     */
    private static final HashMap<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> handlersByInfo = new HashMap<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler>();

    static final HashMap<IProprietaryDeviceHandler, List<ProprietaryDriverPhdInfo>> infosByHandler = new HashMap<IProprietaryDeviceHandler, List<ProprietaryDriverPhdInfo>>();

    /**
     * Filled only for service UUIDs that PhdManager2 does not already know.
     */
    static final HashMap<UUID, IProprietaryDeviceHandler> handlersByUuid = new HashMap<UUID, IProprietaryDeviceHandler>();

    /**
     * Keyed by a label that findHandler matches as a substring of the device's display name;
     * driverNames keeps the order in which labels are tried.
     */
    static final HashMap<String, IProprietaryDeviceHandler> handlersByName = new HashMap<String, IProprietaryDeviceHandler>();

    static final List<String> driverNames = new ArrayList<String>();

    /**
     * Keyed by the description string, which findHandler compares with the advertised
     * manufacturer-data hex.
     */
    static final HashMap<String, IProprietaryDeviceHandler> handlersByManufacturer = new HashMap<String, IProprietaryDeviceHandler>();

    private final IStatusEventCallback.StatusEventCallbackStub statusCallback = new IStatusEventCallback.StatusEventCallbackStub()
    {

        @Override
        public void onStatusEvent(int status, PhdInformation device, String info)
        {
            // The driver reports state as an int; it is turned into a ConnectionState and queued
            // to PhdManager2 with the device and text.
            final ConnectionState connectionState = ConnectionState.fromValue(status);
            Log.i(TAG, "PROPRIETARY: onStatusEvent called with " + connectionState.name());
            PhdManager2.queueStatusEvent(connectionState, device, info);

        }

    };

    private final ILogCallback.LogCallbackStub logCallback = new ILogCallback.LogCallbackStub()
    {


        @Override
        public void onLog(int logLevel, String message)
        {
            // Mapped to LogLevel and forwarded to PhdManager2's status log.
            final LogLevel logLevelEnum = LogLevel.fromValue(logLevel);
            Log.i(TAG, "PROPRIETARY: onLogEvent called with " + message);
            PhdManager2.logStatus(logLevelEnum, message);


        }

    };

    private final IIntermediaryCallback.IntermediaryCallbackStub intermediaryCallback = new IIntermediaryCallback.IntermediaryCallbackStub()
    {

        @Override
        public void onMdsReceived(MdsIntermediary mds)
        {
            Log.i(TAG, "PROPRIETARY: onMdsIntermediary called for device with " + "address " + mds.getBluetoothAddress());
            // Stamps the MDS with the manager settings before it is cached.
            mds.setSource(PhdManager.getPhdSettings());
            synchronized (lock)
            {
                // Cached first so onMetricsReceived can find it; a later MDS for the same address
                // replaces it.
                mdsByAddress.put(mds.getBluetoothAddress(), mds);
            }

            List<PhdInformation> phdList = PhdManager2.getPhdList();
            for (PhdInformation device : phdList)
            {
                // Listed PHDs are matched by device name against the MDS Bluetooth address; only
                // the first match is updated.
                if (!device.getDeviceName().equals(mds.getBluetoothAddress())) continue;

                // When the MDS has no usable system id (null, empty or the all-zero string), one
                // is derived from the Bluetooth address and stored back on the MDS as well.
                if (mds.getSystemId() == null || mds.getSystemId().isEmpty() || mds.getSystemId().equals("0000000000000000"))
                {
                    String systemId = HexUtils.toEuiFromMac(mds.getBluetoothAddress());
                    mds.setSystemId(systemId);
                }
                device.setModelNumber(mds.getSerialNumber());
                device.setManufacturerName(mds.getDeviceName());
                device.setSerialNumber(mds.getHardwareVersion());
                device.setFirmwareRevision(mds.getLocation());
                device.setHardwareRevision(mds.getModelName());
                device.setSoftwareRevision(mds.getDeviceDescription());
                device.setSystemId(mds.getSystemId());

                // Specializations are replaced rather than merged, so the PHD ends with exactly
                // the MDS's list.
                device.getSpecializations().clear();

                for (SpecializationStruct specialization : mds.getSpecializations())
                {
                    device.addSpecialization(specialization);
                }

                break;
            }
            // Handed on even when no listed PHD matched the address.
            PhdManager2.connectIntermediary(mds);
        }


        @Override
        public void onMetricsReceived(List<MetricIntermediary> metric, String bluetoothAddress)
        {
            Log.i(TAG, "PROPRIETARY: onMetricIntermediary called for address " + bluetoothAddress);
            MdsIntermediary mds;
            synchronized (lock)
            {
                // Looks up the MDS cached by onMdsReceived for this address.
                mds = mdsByAddress.get(bluetoothAddress);
            }
            if (mds != null)
            {
                for (MetricIntermediary m : metric)
                {
                    // Null entries are skipped when adding to the MDS, but the full list, nulls
                    // included, is still sent on.
                    if (m != null)
                    {
                        mds.addMetric(m);
                    }
                }
                PhdManager2.sendMetrics(metric, mds);

            }
            else
            {
                // Metrics arriving before their address's MDS are not kept; they are only logged
                // as an error.
                PhdManager2.logStatus(LogLevel.ERROR, "MDS for measurement has not been received!");
            }
        }

        @Override
        public void onMessage(String bluetoothAddress)
        {
            Log.i(TAG, "PROPRIETARY: onDisconnect called for address " + bluetoothAddress + " removing.");
            synchronized (lock)
            {
                // Disconnects and forgets the cached MDS in one locked step; if none was cached,
                // null is passed to disconnectIntermediary.
                MdsIntermediary mds = mdsByAddress.get(bluetoothAddress);
                PhdManager2.disconnectIntermediary(mds);
                mdsByAddress.remove(bluetoothAddress);
            }
        }
    };

    ProprietaryDriverSearcher(PhdManager phdManager, Context context, long searchIntervalSeconds)
    {
        this.phdManager = phdManager;
        this.context = context;
        this.searchIntervalSeconds = searchIntervalSeconds;
        // The lookup tables and MDS cache are static, so building a new searcher wipes whatever an
        // earlier instance registered.
        handlersByInfo.clear();
        infosByHandler.clear();
        mdsByAddress.clear();
        driverNames.clear();
        handlersByUuid.clear();
        handlersByName.clear();
        handlersByManufacturer.clear();
    }

    /**
     * Resolves the driver for a scanned PHD in order: for each advertised service UUID, a standard
     * UUID triggers a display-name match against driverNames, while a proprietary one is looked up
     * in handlersByUuid; then, if raw advertisement data exists, the manufacturer-data hex is
     * tried, then the name list again. Example: a device advertising only a standard UUID, whose
     * display name contains a registered label, is resolved in the first loop. Returns null when
     * nothing matches.
     */
    static IProprietaryDeviceHandler findHandler(PhdInformation phd)
    {
        for (UUID uuid : phd.getServiceUuids())
        {
            synchronized (lock)
            {
                if (PhdManager2.isKnownServiceUuid(uuid))
                {
                    for (String name : driverNames)
                    {
                        if (phd.getDisplayName() != null && phd.getDisplayName().contains(name))
                        {
                            Log.i(TAG, "Got proprietary driver via name since UUID is standard for device " + phd.getDisplayName());
                            return handlersByName.get(name);
                        }
                    }
                }
                else if (handlersByUuid.get(uuid) != null)
                {
                    Log.i(TAG, "Got proprietary driver via UUID for device " + phd.getDisplayName());
                    return handlersByUuid.get(uuid);
                }
            }
        }

        // The manufacturer and fallback name checks only run when raw advertisement bytes are
        // present; without them a name-only driver is matched only through a standard UUID above.
        if (phd.getRawData() != null)
        {
            AdvertisementParser parser = new AdvertisementParser(phd.getRawData());
            synchronized (lock)
            {
                if (parser.hasManufacturerData)
                {
                    IProprietaryDeviceHandler handler = handlersByManufacturer.get(parser.getManufacturerDataHex());
                    if (handler != null)
                    {
                        Log.i(TAG, "Got proprietary driver via manufacturer data for device " + phd.getDisplayName());
                        return handler;
                    }
                }

                for (String name : driverNames)
                {
                    if (phd.getDisplayName() != null && phd.getDisplayName().contains(name))
                    {
                        Log.i(TAG, "Got proprietary driver via name for device " + phd.getDisplayName());
                        return handlersByName.get(name);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the shared static map itself, so changes are seen by every holder.
     */
    static HashMap<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> getHandlersByInfo()
    {
        return handlersByInfo;
    }

    /**
     * Undoes what onServiceConnected registered for one component. For each description it tries,
     * in turn, the proprietary-UUID filter, the standard-UUID label, a manufacturer-data filter
     * matched against a listed PHD's advertisement, and finally an exact display-name match. Each
     * route removes the matching scan filter and table entries and remembers the PHD found; that
     * PHD, possibly null, goes to PhdManager.removeDevice.
     */
    private void removeDriver(ComponentName component)
    {
        List<ProprietaryDriverPhdInfo> infos = infosByComponent.get(component);
        // A component whose driver never reported its list has nothing to undo.
        if (infos == null)
        {
            return;
        }
        Log.i(TAG, "Proprietary Driver " + component.getPackageName() + " has been uninstalled. Deleting " + infos.size() + " PHD types");

        for (ProprietaryDriverPhdInfo info : infos)
        {
            PhdInformation device = null;
            ParcelUuid uuid = info.getServiceUuid();
            if (uuid != null)
            {
                UUID u = uuid.getUuid();
                Log.i(TAG, "UUID " + u.toString() + " being uninstalled");
                if (!PhdManager2.isKnownServiceUuid(u))
                {
                    ScanFilter scanFilter = new ScanFilter.Builder()
                            .setServiceUuid(uuid)
                            .build();
                    // Removal relies on ScanFilter equality, so the filter is rebuilt with the
                    // same builder calls used when it was added; the scanner then gets the reduced
                    // list.
                    phdManager.getScanFilters().remove(scanFilter);
                    phdManager.getBleScanner().setFilters(phdManager.getScanFilters());
                    synchronized (lock)
                    {
                        handlersByUuid.remove(u);
                        device = PhdManager2.findPhdByUuid(u);
                    }

                }
                else if (info.getLabel() != null && !info.getLabel().isEmpty())
                {
                    // Standard UUIDs got no scan filter, so only the name entries are dropped and
                    // the first PHD whose display name contains the label is chosen.
                    Log.i(TAG, "The supporting PHD contained name info " + info.getLabel() + " getting removed");
                    synchronized (lock)
                    {
                        driverNames.remove(info.getLabel());
                        handlersByName.remove(info.getLabel());
                        List<PhdInformation> phds = PhdManager2.getPhdList();
                        for (PhdInformation phd : phds)
                        {
                            if (phd.getDisplayName().contains(info.getLabel()))
                            {
                                device = phd;
                                break;
                            }
                        }
                    }
                }
            }
            // Manufacturer-data entries are found by comparing each listed PHD's advertised hex
            // and company id with the stored description and flags.
            if (device == null && info.getPayload() != null)
            {
                synchronized (lock)
                {
                    List<PhdInformation> phds = PhdManager2.getPhdList();
                    for (PhdInformation phd : phds)
                    {
                        AdvertisementParser parser = new AdvertisementParser(phd.getRawData());
                        if (parser.hasManufacturerData)
                        {
                            // The description is the same string that was used as the
                            // handlersByManufacturer key when the driver registered.
                            String hex = info.getDescription();
                            if (hex.equals(parser.getManufacturerDataHex()) && parser.getCompanyId() == info.getFlags())
                            {
                                ScanFilter scanFilter = new ScanFilter.Builder()
                                        .setManufacturerData(info.getFlags(), info.getPayload())
                                        .build();

                                phdManager.getScanFilters().remove(scanFilter);
                                phdManager.getBleScanner().setFilters(phdManager.getScanFilters());

                                Log.i(TAG, "The PHD " + phd.getDisplayName() + " with manufacturer data filter getting removed");
                                handlersByManufacturer.remove(info.getDescription());
                                device = phd;
                                break;
                            }
                        }
                    }
                }
            }
            // Last resort: a PHD whose display name equals the label exactly, matching the
            // device-name filter added for name-only drivers.
            if (device == null && info.getLabel() != null)
            {
                synchronized (lock)
                {
                    List<PhdInformation> phds = PhdManager2.getPhdList();
                    for (PhdInformation phd : phds)
                    {
                        if (info.getLabel().equals(phd.getDisplayName()))
                        {
                            ScanFilter scanFilter = new ScanFilter.Builder()
                                    .setDeviceName(info.getLabel())
                                    .build();

                            phdManager.getScanFilters().remove(scanFilter);
                            phdManager.getBleScanner().setFilters(phdManager.getScanFilters());

                            handlersByName.remove(info.getLabel());
                            driverNames.remove(info.getLabel());
                            device = phd;
                            break;
                        }
                    }
                }
            }
            // Called once per description, even when no PHD was found and device is still null.
            PhdManager.removeDevice(device);

            synchronized (lock)
            {
                // infosByHandler is keyed by handler, so the first pass removes the driver's whole
                // list and later passes find nothing there.
                infosByHandler.remove(handlersByInfo.get(info));
                handlersByInfo.remove(info);
            }
            infosByComponent.remove(component);
        }

    }

    /**
     * Stops the search loop after its current wait, resets each bound driver and unbinds its
     * service, then forgets all per-component state. Only a component's first description is used
     * to find its handler, since every description from one driver maps to the same handler.
     */
    void unbindAll()
    {
        running = false;
        synchronized (boundComponents)
        {
            Log.i(TAG, "Unbinding all the services. There are " + boundComponents.size() + " bound services.");
            for (ComponentName component : boundComponents)
            {
                try
                {
                    List<ProprietaryDriverPhdInfo> infoList = infosByComponent.get(component);
                    if (infoList != null && !infoList.isEmpty() && infoList.get(0) != null)
                    {
                        IProprietaryDeviceHandler handler;
                        synchronized (lock)
                        {
                            handler = handlersByInfo.get(infoList.get(0));
                        }
                        if (handler != null)
                        {
                            handler.reset();
                        }
                    }
                }
                catch (RemoteException e)
                {
                    // A driver whose reset fails is logged and still unbound.
                    e.printStackTrace();
                }
                ServiceConnection connection = connections.get(component);
                if (connection != null)
                {
                    context.unbindService(connection);
                }
            }
            // The static lookup tables are left as they are here.
            boundComponents.clear();
            infosByComponent.clear();
            connections.clear();
        }
    }

    /**
     * Each pass queries installed services for the driver intent, binds any whose package is not
     * yet bound, drops bound components whose package no longer appears, then waits
     * searchIntervalSeconds. Example: with drivers from packages A and B bound and a query
     * returning only A, B's component is removed and removeDriver runs for it.
     */
    @Override
    public void run()
    {
        running = true;
        while (running)
        {
            List<ResolveInfo> discoveredDrivers;
            PhdManager2.logStatus(LogLevel.INFO, "Searching for new proprietary drivers " + IProprietaryDeviceHandler.class.getName());
            Intent intent = new Intent(IProprietaryDeviceHandler.class.getName());
            PackageManager packageManager = context.getPackageManager();

            discoveredDrivers = packageManager.queryIntentServices(intent, 0);

            if (discoveredDrivers.size() > 0)
            {
                for (ResolveInfo info : discoveredDrivers)
                {
                    String packageName = info.serviceInfo.packageName;
                    Log.i(TAG, "Driver package name is: " + packageName);
                    // Uniqueness is by package only: a second service from an already bound
                    // package is ignored.
                    boolean packageNameUnique = true;
                    synchronized (boundComponents)
                    {
                        for (ComponentName componentName : boundComponents)
                        {
                            if (packageName.equals(componentName.getPackageName()))
                            {
                                packageNameUnique = false;
                                break;
                            }
                        }
                        if (packageNameUnique)
                        {
                            // The constructor binds the service and records itself, so no other
                            // reference is needed.
                            new DriverServiceConnection(info);
                        }
                    }
                }
            }

            // Check to see if any of the bound services could not be found in the new query.
            // If so this suggests the parent app has been uninstalled, so all the contained PHDs
            // need to be removed from the actively searched list of PHDs.

            synchronized (boundComponents)
            {
                for (Iterator<ComponentName> iterator = boundComponents.iterator(); iterator.hasNext(); )
                {
                    ComponentName boundComponent = iterator.next();
                    String existingPackageName = boundComponent.getPackageName();

                    // Make the unique package name assumption to return early
                    boolean componentFound = false;
                    for (ResolveInfo info : discoveredDrivers)
                    {
                        String packageName = info.serviceInfo.packageName;
                        if (existingPackageName.equals(packageName))
                        {
                            componentFound = true;
                            break;
                        }
                    }
                    if (!componentFound)
                    {
                        // Removed through the iterator so the loop over boundComponents stays
                        // valid.
                        iterator.remove();
                        removeDriver(boundComponent);
                    }
                }
            }

            try
            {
                // A fresh latch that nobody counts down, so this just waits out the interval
                // unless the thread is interrupted, which ends the loop.
                new CountDownLatch(1).await(searchIntervalSeconds, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Log.i(TAG, "Proprietary Driver search thread terminated by interrupt");
                break;
            }

        }
    }

    /**
     * One binding to a driver service. It records itself in boundComponents and connections as
     * soon as it is built, and on connection registers what the driver supports.
     */
    class DriverServiceConnection implements ServiceConnection
    {

        /**
         * Built from the service's package and class name; used as the key in the per-component
         * maps.
         */
        final ComponentName component;

        DriverServiceConnection(ResolveInfo handlerInfo)
        {
            Intent bindIntent = new Intent(new Intent(IProprietaryDeviceHandler.class.getName()));

            ServiceInfo serviceInfo = handlerInfo.serviceInfo;
            component = new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name);
            boundComponents.add(component);
            bindIntent.setComponent(component);
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected is called later by
            // the system.
            context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
            connections.put(component, this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the binder as the AIDL handler interface; every call below is a remote call
            // that may throw RemoteException.
            IProprietaryDeviceHandler handler = IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub.asInterface(service);

            try
            {
                String version = handler.query("0.1");
                Log.i(TAG, "Version of the Proprietary driver is " + version);

                List<ProprietaryDriverPhdInfo> phdInfoList = handler.getPhdInfoList();

                // A driver that returns no list is reported as bad and registers nothing, though
                // its binding is kept.
                if (phdInfoList == null)
                {
                    PhdManager2.queueStatusEvent(ConnectionState.PROPRIETARY_DRIVER_BAD, null, "");
                    Log.e(TAG, "PROPRIETARY Driver incorrectly implemented. Had no information about the driver");
                    return;
                }

                Log.i(TAG, "Driver supports " + phdInfoList.size() + " PHDs");
                synchronized (boundComponents)
                {
                    infosByComponent.put(component, phdInfoList);
                }

                // Each description is registered through the first route that applies. An unknown
                // service UUID becomes a UUID filter; a standard UUID with a label becomes a name
                // entry without a filter. Otherwise a manufacturer payload becomes a
                // manufacturer-data filter, and failing that a label becomes both a name entry and
                // a device-name filter.
                for (ProprietaryDriverPhdInfo info : phdInfoList)
                {
                    boolean handled = false;

                    ParcelUuid uuid = info.getServiceUuid();

                    ArrayList<Long> samples = info.getSamples();
                    // Only the first sample code is used, and only for logging.
                    Long mdcCode = samples != null && !samples.isEmpty() ? samples.get(0) : null;

                    if (uuid != null)
                    {
                        if (!PhdManager2.isKnownServiceUuid(uuid.getUuid()))
                        {
                            ScanFilter scanFilter = new ScanFilter.Builder()
                                    .setServiceUuid(uuid)
                                    .build();
                            phdManager.getScanFilters().add(scanFilter);
                            phdManager.getBleScanner().setFilters(phdManager.getScanFilters());

                            Log.i(TAG, "PROPRIETARY Driver for device with proprietary UUID: " + uuid.getUuid().toString() + " and MDC CODE " + mdcCode + " has been added");
                            synchronized (lock)
                            {
                                handlersByUuid.put(uuid.getUuid(), handler);
                            }
                            handled = true;

                        }
                        else if (info.getLabel() != null)
                        {
                            Log.i(TAG, "PROPRIETARY Driver for device with standard UUID with contained name '" + info.getLabel() + "' and MDC CODE " + mdcCode + " has been added");
                            synchronized (lock)
                            {
                                driverNames.add(info.getLabel());
                                handlersByName.put(info.getLabel(), handler);
                            }
                            handled = true;
                        }
                    }
                    if (!handled && info.getPayload() != null)
                    {
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setManufacturerData(info.getFlags(), info.getPayload())
                                .build();
                        phdManager.getScanFilters().add(scanFilter);
                        phdManager.getBleScanner().setFilters(phdManager.getScanFilters());
                        Log.i(TAG, "PROPRIETARY Driver for device with Manufacturer data: " + info.getDescription() + " and MDC CODE " + mdcCode + " has been added");
                        synchronized (lock)
                        {
                            handlersByManufacturer.put(info.getDescription(), handler);
                        }
                        handled = true;
                    }
                    if (!handled && info.getLabel() != null)
                    {
                        Log.i(TAG, "PROPRIETARY Driver for device with contained name '" + info.getLabel() + "' and MDC CODE " + mdcCode + " has been added");
                        synchronized (lock)
                        {
                            driverNames.add(info.getLabel());
                            handlersByName.put(info.getLabel(), handler);
                        }
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setDeviceName(info.getLabel())
                                .build();
                        phdManager.getScanFilters().add(scanFilter);
                        phdManager.getBleScanner().setFilters(phdManager.getScanFilters());
                    }
                    // Every description maps to this handler, whether or not any route applied.
                    synchronized (lock)
                    {
                        handlersByInfo.put(info, handler);
                    }
                }
                synchronized (lock)
                {
                    infosByHandler.put(handler, phdInfoList);
                }
                // Callbacks are registered only after every lookup entry for this driver exists.
                handler.registerStatusCallback(statusCallback);
                handler.registerIntermediaryCallback(intermediaryCallback);
                handler.registerLogCallback(logCallback);
                // The auto-delete setting is passed to the driver as its enabled flag.
                handler.setEnabled(PhdManager2.isAutoDeleteEnabled());
                PhdManager2.queueStatusEvent(ConnectionState.PROPRIETARY_DRIVER_INSTALLED, null, handler.getInfo());
            }
            catch (RemoteException e)
            {
                // A remote failure part way through leaves whatever entries were already added in
                // place.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleans up under the boundComponents monitor; unbinding only when this connection was
            // still recorded keeps this path and unbindAll from unbinding twice.
            Log.i(TAG, "Service " + component.getPackageName() + " has disconnected. Removing it.");
            synchronized (boundComponents)
            {
                removeDriver(component);
                boundComponents.remove(component);
                if (connections.remove(component) != null)
                {
                    context.unbindService(this);
                }
            }
            PhdManager2.queueStatusEvent(ConnectionState.PROPRIETARY_DRIVER_REMOVED, null, "");

        }

    }
}
