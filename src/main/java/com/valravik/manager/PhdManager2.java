/*
 * Holds the Bluetooth health-device manager's shared static state and the helpers around it. A
 * saved device list round-trips as compact JSON: toJson and saveToFile write it, and
 * loadPhdInformation reads it back, binds each entry to a BluetoothDevice and drops paired entries
 * that are no longer bonded. BLE scan results become PhdInformation records by mapping advertised
 * service UUIDs, or failing that manufacturer data, to specialization codes, using the fixed GATT
 * table and the proprietary driver registry. Status events are queued and delivered one at a time
 * on a lazily started background thread, while intermediary callbacks go straight to the
 * registered handler. Most setters and several readers synchronize on PhdManager.lock, the lock
 * the shared state relies on.
 */
package com.valravik.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.proprietary.handler.IProprietaryDeviceHandler;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.WriterConfig;
import com.valravik.manager.ConnectionListener.ConnectionState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class PhdManager2 {

    /**
     * Standard Bluetooth Serial Port Profile UUID; isKnownServiceUuid also accepts it as a known
     * service.
     */
    static final UUID serialPortServiceUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //SPP 128 bit UUID

    /**
     * Specialization codes the manager accepts; entries without a trailing comment carry no label
     * here.
     */
    static List<Long> supportedSpecializationIds = Arrays.asList(
            528425L,
            528388L, // Pulse Oximeter
            528391L, // Blood Pressure
            528401L, // Glucose
            528399L, // Weight scale
            528404L  // Body Composition
    );

    /**
     * Filled lazily by resetBluetoothAdapter from the default adapter, and reused by later calls.
     */
    static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Defaults to popup discovery until setDiscoveryMode replaces it.
     */
    private static PhdDiscoveryListener.DiscoveryMode discoveryMode = PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY;
    private static PhdDiscoveryListener discoveryCallback = null;
    private static Logger logListener = null;
    private static ConnectionListener eventListener = null;
    private static MdsEventListener intermediaryHandler;
    private static ObservationInfo intermediaryListener = null;
    /**
     * FIFO of pending status events, drained by the single consumer thread that queueStatusEvent
     * starts; the queue object also serves as the monitor guarding statusEventThread.
     */
    private static final BlockingQueue<StatusEvent> statusEventQueue = new LinkedBlockingQueue<>();
    /**
     * Cleared by the intermediary dispatch methods whenever no MdsEventListener is registered.
     */
    private static final BlockingQueue<?> intermediaryQueue = new LinkedBlockingQueue<>();
    /**
     * Null whenever no consumer is running; the consumer resets it to null on exit so the next
     * queued event starts a new one.
     */
    private static Thread statusEventThread = null;
    private static Thread metricsThread = null;
    private static boolean autoDeleteEnabled = true;
    private static boolean discoveryEnabled = true;
    private static boolean intermediaryEnabled = true;
    private static boolean proprietaryEnabled = true;
    private static boolean phdDiscoveryEnabled = true;
    private static boolean scanInProgress = false;
    /**
     * Must be assigned through setPhdList before the find and add methods run, since they iterate
     * it directly.
     */
    private static List<PhdInformation> phdList;
    /**
     * Replaced wholesale or cleared in place by setAllowedDeviceAddresses; addAllowedDeviceAddress
     * keeps it free of duplicates.
     */
    private static List<String> allowedDeviceAddresses = new ArrayList<>();

    private static final String LOG_TAG = "com.valravik.manager.i";

    /**
     * Rebuilds the device list written by toJson; null or empty input gives an empty list, and a
     * malformed string surfaces as IllegalArgumentException instead of ParseException.
     */
    @SuppressLint("MissingPermission")
    static List<PhdInformation> parsePhdInformationJson(String json) {
        List<PhdInformation> out = new ArrayList<>();

        try {
            if (json != null && !json.isEmpty()) {
                JsonValue ele = Json.parse(json);
                if (ele != null && ele.isObject()) {
                    JsonObject jsonObject = ele.asObject();
                    // Loop bounds come from the stored "entrySize" count rather than the array's
                    // own length, so the count and array written together by toJson must agree.
                    int size = jsonObject.getInt("entrySize", 0);
                    ele = jsonObject.get("entries");
                    if (ele != null && ele.isArray()) {
                        JsonArray jsonArray = ele.asArray();
                        for (int i = 0; i < size; i++) {
                            ele = jsonArray.get(i);
                            jsonObject = ele.asObject();
                            if (jsonObject != null) {
                                PhdInformation phdinfo = new PhdInformation();
                                phdinfo.setDeviceName(jsonObject.getString("address", ""));
                                phdinfo.setDisplayName(jsonObject.getString("name", ""));
                                // The transport is stored as an enum ordinal and matched back by
                                // comparison, so any value outside the known ordinals, or a
                                // missing key, falls to UNKNOWN.
                                int transportInt = jsonObject.getInt("transport", PhdInformation.TransportType.UNKNOWN.ordinal());
                                if (transportInt == PhdInformation.TransportType.BTLE.ordinal()) {
                                    phdinfo.setTransportType(PhdInformation.TransportType.BTLE);
                                } else if (transportInt == PhdInformation.TransportType.HDP.ordinal()) {
                                    phdinfo.setTransportType(PhdInformation.TransportType.HDP);
                                } else if (transportInt == PhdInformation.TransportType.SPP.ordinal()) {
                                    phdinfo.setTransportType(PhdInformation.TransportType.SPP);
                                } else if (transportInt == PhdInformation.TransportType.TCP.ordinal()) {
                                    phdinfo.setTransportType(PhdInformation.TransportType.TCP);
                                } else if (transportInt == PhdInformation.TransportType.USB.ordinal()) {
                                    phdinfo.setTransportType(PhdInformation.TransportType.USB);
                                } else {
                                    phdinfo.setTransportType(PhdInformation.TransportType.UNKNOWN);
                                }
                                phdinfo.setSerialNumber(jsonObject.getString("serialNumber", ""));
                                phdinfo.setHardwareRevision(jsonObject.getString("hwRevision", ""));
                                phdinfo.setSoftwareRevision(jsonObject.getString("swRevision", ""));
                                phdinfo.setFirmwareRevision(jsonObject.getString("fwRevision", ""));
                                phdinfo.setManufacturerName(jsonObject.getString("manufacturer", ""));
                                phdinfo.setModelNumber(jsonObject.getString("modelNumber", ""));
                                phdinfo.setSystemId(jsonObject.getString("systemId", ""));
                                // Specializations and services use the same pattern as entries: a
                                // stored count ("specSize", "uuidSize") drives how many array
                                // items are read.
                                int qty = jsonObject.getInt("specSize", 0);
                                if ((qty > 0) && (jsonObject.get("specializations").isArray())) {
                                    JsonArray entries = jsonObject.get("specializations").asArray();
                                    for (int k = 0; k < qty; k++) {
                                        ele = entries.get(k);
                                        JsonObject jsonSpec = ele.asObject();
                                        if (jsonSpec != null) {
                                            phdinfo.addSpecialization(
                                                    new SpecializationStruct(
                                                            jsonSpec.get("specialization").asLong(),
                                                            jsonSpec.get("version").asInt()
                                                    )
                                            );
                                        }
                                    }
                                }
                                qty = jsonObject.getInt("uuidSize", 0);
                                if ((qty > 0) && (jsonObject.get("services").isArray())) {
                                    JsonArray entries = jsonObject.get("services").asArray();
                                    for (int k = 0; k < qty; k++) {
                                        ele = entries.get(k);
                                        // Each service string must be a valid UUID;
                                        // UUID.fromString throws IllegalArgumentException
                                        // otherwise, which escapes this method.
                                        phdinfo.addServiceUuid(UUID.fromString(ele.asString()));
                                    }
                                }
                                phdinfo.setTimestamp(jsonObject.getLong("lastConnected", 0L));
                                phdinfo.setEnabled(jsonObject.getBoolean("pairedState", false));
                                // Pairing state is decoded from its ordinal in the same way as
                                // transport; unmatched values become UNKNOWN.
                                int pairableInt = jsonObject.getInt("pairable", PhdInformation.PairingState.UNKNOWN.ordinal());
                                if (pairableInt == PhdInformation.PairingState.PAIRABLE.ordinal()) {
                                    phdinfo.setPairingState(PhdInformation.PairingState.PAIRABLE);
                                } else if (pairableInt == PhdInformation.PairingState.UNPAIRABLE.ordinal()) {
                                    phdinfo.setPairingState(PhdInformation.PairingState.UNPAIRABLE);
                                } else {
                                    phdinfo.setPairingState(PhdInformation.PairingState.UNKNOWN);
                                }
                                // A missing "adData" key leaves raw data unset, matching toJson,
                                // which omits the key when raw data is null; an empty string
                                // yields an empty byte array.
                                String adData = jsonObject.getString("adData",null);
                                if (adData != null) {
                                    if (!adData.isEmpty()) {
                                        phdinfo.setRawData(HexUtils.hexToBytes(adData));
                                    } else {
                                        phdinfo.setRawData(new byte[0]);
                                    }
                                }
                                // Binds each entry to a BluetoothDevice before filtering, because
                                // removeUnbondedDevices compares these device objects with the
                                // bonded set.
                                resolveBondedDevice(phdinfo);
                                out.add(phdinfo);
                            }
                        }
                        // Filtering happens once, after every entry is built, and only when the
                        // "entries" array was present.
                        removeUnbondedDevices(out);
                    }
                }
            }
        }
        catch (ParseException je)
        {
            throw new IllegalArgumentException("Json parse exception; read string was corrupted " + je.getMessage());
        }
        return out;
    }

    /**
     * Serializes the list in the layout parsePhdInformationJson expects; null elements are skipped
     * and not counted, so "entrySize" always equals the number of objects written.
     */
    static String toJson(List<PhdInformation> phdList) {
        int qty = 0;
        JsonObject jsonObject = new JsonObject();
        JsonArray phdArray = new JsonArray();
        for (PhdInformation phdInfo : phdList) {
            if (phdInfo != null) {
                JsonObject phdinfoObj = new JsonObject();
                phdinfoObj.add("address", phdInfo.getDeviceName());
                phdinfoObj.add("name", phdInfo.getDisplayName());
                phdinfoObj.add("transport", phdInfo.getTransportType().ordinal());
                phdinfoObj.add("serialNumber", phdInfo.getSerialNumber());
                phdinfoObj.add("hwRevision", phdInfo.getHardwareRevision());
                phdinfoObj.add("swRevision", phdInfo.getSoftwareRevision());
                phdinfoObj.add("fwRevision", phdInfo.getFirmwareRevision());
                phdinfoObj.add("manufacturer", phdInfo.getManufacturerName());
                phdinfoObj.add("modelNumber", phdInfo.getModelNumber());
                phdinfoObj.add("systemId", phdInfo.getSystemId());
                phdinfoObj.add("specSize", phdInfo.getSpecializations().size());
                JsonArray specializations = new JsonArray();
                for (SpecializationStruct specializationStruct : phdInfo.getSpecializations()) {
                    JsonObject specObj = new JsonObject();
                    // The struct's getSeconds value is stored as "specialization" and getFraction
                    // as "version"; the parser feeds them back to the constructor in that order.
                    specObj.add("specialization", specializationStruct.getSeconds());
                    specObj.add("version", specializationStruct.getFraction());
                    specializations.add(specObj);
                }
                phdinfoObj.add("specializations", specializations);
                phdinfoObj.add("uuidSize", phdInfo.getServiceUuids().size());
                JsonArray uuids = new JsonArray();
                for (UUID uuid : phdInfo.getServiceUuids()) {
                    uuids.add(uuid.toString());
                }
                phdinfoObj.add("services", uuids);
                phdinfoObj.add("lastConnected", phdInfo.getTimestamp());
                phdinfoObj.add("pairedState", phdInfo.isEnabled());
                phdinfoObj.add("pairable", phdInfo.getPairingState().ordinal());
                if (phdInfo.getRawData() != null)
                {
                    // Raw advertisement bytes are written as one unseparated hex string, which
                    // HexUtils.hexToBytes turns back into bytes on load.
                    phdinfoObj.add("adData", HexUtils.toHexString(phdInfo.getRawData(),""));
                }
                qty++;
                phdArray.add(phdinfoObj);
            }
        }
        jsonObject.add("entrySize", qty);
        jsonObject.add("entries", phdArray);
        // MINIMAL writes compact JSON with no extra whitespace.
        return jsonObject.toString(WriterConfig.MINIMAL);
    }

    /**
     * Writes data as UTF-8 into the app's private files directory, replacing any previous
     * contents; returns true only after the write completes, false on a caught I/O failure.
     */
    static boolean writeStringToFile(Context context, String filename, String data) {
        try {
            File newFile = new File(context.getFilesDir(), filename);
            // Creating the file here only determines which debug message is logged; openFileOutput
            // below creates or truncates it anyway.
            if (newFile.createNewFile()) {
                Log.d(LOG_TAG, "File " + newFile.getName() + " created");
            } else {
                Log.d(LOG_TAG, "File " + newFile.getName() + " already exists.");
            }

            // MODE_PRIVATE overwrites rather than appends, so each save replaces the whole stored
            // list.
            try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found exception. Message " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO exception when writing file. Message " + e.getMessage());
        }
        return false;
    }

    /**
     * Convenience wrapper: serializes with toJson and writes through writeStringToFile, returning
     * its success flag.
     */
    static boolean saveToFile(Context context, String filename, List<PhdInformation> phdInfo) {
        return writeStringToFile(context, filename, PhdManager2.toJson(phdInfo));
    }

    /**
     * Reads the whole file as UTF-8 text, appending a newline after every line, including the last
     * one.
     */
    static String readStringFromFile(Context context, String filename) {
        String content = null;
        StringBuilder sb = null;
        try {
            File newFile = new File(context.getFilesDir(), filename);
            // A missing file is created empty first, so a first launch reads "" rather than
            // failing, and the parser then yields an empty list.
            if (newFile.createNewFile()) {
                Log.d(LOG_TAG, "File " + newFile.getName() + " created");
            } else {
                Log.d(LOG_TAG, "File " + newFile.getName() + " already exists.");
            }

            try (FileInputStream fis = context.openFileInput(filename);
                 InputStreamReader inputStreamReader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File " + filename + " not found exception. Message " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO exception when reading file " + filename + ". Message " + e.getMessage());
        } finally {
            // Runs even after an exception: returns null if reading failed before the builder
            // existed, or whatever was read up to the failure if it failed midway.
            if (sb != null) {
                content = sb.toString();
            }
        }
        return content;
    }

    // Returns a list of phdInformation with device fields initialised from getBondedDevices()
    static List<PhdInformation> loadPhdInformation(Context context, String filename) {
        // An empty or missing file gives an empty list; a corrupt file throws
        // IllegalArgumentException from the parser.
        String jsonStr = readStringFromFile(context, filename);
        return parsePhdInformationJson(jsonStr);
    }

    /**
     * Find a PhdInformation instance for a given device.
     *
     * @param device The BluetoothDevice to find the PhdInformation for
     * @return The found phdInformation instance, or null if not found.
     */
    static PhdInformation findPhdByDevice(BluetoothDevice device) {
        if (device != null) {
            for (PhdInformation info : phdList) {
                // Both address and name must match, but an entry with a null display name matches
                // on address alone; the first match in list order wins.
                if (info.getDeviceName().equals(device.getAddress()) && (null == info.getDisplayName() || info.getDisplayName().equals(device.getName()))) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in phdList whose advertised service UUIDs include the given one, or
     * null when there is none or uuid is null.
     */
    static PhdInformation findPhdByUuid(UUID uuid) {
        if (uuid != null) {
            for (PhdInformation info : phdList) {
                if (info.getServiceUuids().contains(uuid)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Remove any entries in the list that aren't in the definitive bonded device list
     *
     * @param entriesToFilter, a list of PhdInformation to remove unbonded devices from
     */
    private static void removeUnbondedDevices(List<PhdInformation> entriesToFilter) {
        // Only entries marked enabled, meaning restored as paired, are checked against the bond
        // list; disabled entries are kept even if the system has never bonded them.
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Iterator<PhdInformation> infoIterator = entriesToFilter.iterator();
        synchronized (PhdManager.lock) {
            while (infoIterator.hasNext()) {
                PhdInformation phdinfo = infoIterator.next();
                if (phdinfo.isEnabled() && !bondedDevices.contains(phdinfo.getDevice())) infoIterator.remove();
            }
        }
    }

    /**
     * Returns the live shared list, not a copy, so callers see and make changes directly.
     */
    static List<PhdInformation> getPhdList() {
        return phdList;
    }

    static void setLogListener(Logger logger) {
        synchronized (PhdManager.lock) {
            logListener = logger;
        }
    }

    /**
     * Enables the Bluetooth adapter, optionally disabling it first to reset it.
     */
    static void resetBluetoothAdapter(boolean forceReset) {
        // Adapter initialisation is lazy and happens only here, so other users of the field depend
        // on this having run.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        boolean isEnabled = false;
        try {
            // Forced reset: requests disable, polls every 500 ms until the adapter reports off,
            // then waits another second before re-enabling.
            if (forceReset) {
                logStatus(Logger.LogLevel.INFO,"Bluetooth Adapter being reset.");
                bluetoothAdapter.disable();
                while (bluetoothAdapter.isEnabled()) {
                    // The latch is never counted down, so await simply acts as a timed sleep of
                    // the given length.
                    new CountDownLatch(1).await(500, TimeUnit.MILLISECONDS);
                }
                new CountDownLatch(1).await(1000, TimeUnit.MILLISECONDS);
            }

            // Enables only if currently off; the success message is logged only when this call had
            // to enable it.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                while (!bluetoothAdapter.isEnabled()) {
                    new CountDownLatch(1).await(500, TimeUnit.MILLISECONDS);
                }
                isEnabled = true;
            }

            if (isEnabled) {
                logStatus(Logger.LogLevel.INFO,"Bluetooth Adapter now enabled.");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PhdInformation instance from a BLE scan result.
     * @param scanResult - the scanResult to add to the list of known devices
     */
    static PhdInformation fromScanResult(ScanResult scanResult) {
        // Throws for a null result or one without a scan record; otherwise always returns a BTLE
        // record bound to the scanned device.
        if (scanResult == null) {
            throw new IllegalArgumentException("Input ScanResult was null");
        }

        PhdInformation out = new PhdInformation();
        out.setDeviceName(scanResult.getDevice().getAddress());
        out.setDisplayName(scanResult.getDevice().getName());
        // An already bonded device is marked enabled and pairable right away; an unbonded one
        // keeps the record's defaults.
        if (scanResult.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            out.setEnabled(true);
            out.setPairingState(PhdInformation.PairingState.PAIRABLE);
        }

        if ((scanResult.getScanRecord() != null)) {
            // The device's cached name is preferred, and the scan record's advertised name is only
            // a fallback.
            if (out.getDisplayName() == null) {
                out.setDisplayName(scanResult.getScanRecord().getDeviceName());
            }
            long specId = -1L;
            if (scanResult.getScanRecord().getServiceUuids() != null) {
                // Every advertised UUID that maps to a specialization adds both the UUID and the
                // code, so one device can gain several entries.
                for (ParcelUuid ownUuid : scanResult.getScanRecord().getServiceUuids()) {
                    specId = getSpecializationIdForUuid(ownUuid.getUuid(), false, scanResult.getScanRecord().getServiceData());
                    if (specId != -1L) {
                        out.addServiceUuid(ownUuid.getUuid());
                        out.addSpecialization(new SpecializationStruct(specId));
                    }
                }
            }
            // specId holds the result for the last advertised UUID only, so this fallback runs
            // when none were advertised or the last one mapped to nothing.
            if (specId == -1L) {
                AdvertisementParser parser = new AdvertisementParser(scanResult.getScanRecord().getBytes());
                if (parser.hasManufacturerData) {
                    // The manufacturer data, as hex, is the registry key; within that handler's
                    // infos, the first whose description equals the same hex supplies its first
                    // sample code.
                    IProprietaryDeviceHandler handler = ProprietaryDriverSearcher.handlersByManufacturer.get(parser.getManufacturerDataHex());
                    if (null != handler) {
                        List<ProprietaryDriverPhdInfo> phdInfo = ProprietaryDriverSearcher.infosByHandler.get(handler);
                        if (null != phdInfo) {
                            for (ProprietaryDriverPhdInfo p_info : phdInfo) {
                                if (parser.getManufacturerDataHex().equals(p_info.getDescription())) {
                                    long code = p_info.getSamples().get(0);
                                    out.addSpecialization(new SpecializationStruct(code));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The full advertisement is kept as raw data, which toJson later persists as "adData".
            out.setRawData(scanResult.getScanRecord().getBytes());
            out.setDevice(scanResult.getDevice());
            out.setTransportType(PhdInformation.TransportType.BTLE);
            return out;
        }
        else {
            throw new IllegalArgumentException("ScanResult does not contain UUID or ScanRecord");
        }
    }

    /**
     * Maps a service UUID to a specialization code, returning -1 when nothing matches; the fixed
     * GATT table is checked first, then the proprietary driver registry unless
     * excludeProprietaryDrivers is set.
     */
    private static long getSpecializationIdForUuid(UUID inputUuid, boolean excludeProprietaryDrivers, Map<ParcelUuid, byte[]> serviceData) {
        long specId = -1L;
        if (inputUuid.equals(GattUuid.AndProprietaryBloodPressure.uuid))
            specId = 528391L;  // 0x81007
        else if (inputUuid.equals(GattUuid.BloodPressure.uuid))
            specId = 528391L;  // 0x81007
        else if (inputUuid.equals(GattUuid.AndProprietaryWeightScale.uuid))
            specId = 528399L;  // 0x8100f
        else if (inputUuid.equals(GattUuid.WeightScale.uuid))
            specId = 528399L;  // 0x8100f
        else if (inputUuid.equals(GattUuid.HeartRate.uuid))
            specId = 0x81006;
        else if (inputUuid.equals(GattUuid.HealthThermometer.uuid))
            specId = 0x81008;
        else if (inputUuid.equals(GattUuid.Glucose.uuid))
            specId = 0x81011;
        else if (inputUuid.equals(GattUuid.BodyComposition.uuid))
            specId = 0x81014;
        else if (inputUuid.equals(GattUuid.PulseOxService.uuid))
            specId = 0x81004;
        else if (inputUuid.equals(GattUuid.NoninProprietaryPulseOx.uuid))
            specId = 0x81004;
        else if (excludeProprietaryDrivers) {
            specId = -1L;
        } else {
            // The handler registered for the UUID is looked up, and its first info with the same
            // service UUID decides the code.
            IProprietaryDeviceHandler handler = ProprietaryDriverSearcher.handlersByUuid.get(inputUuid);
            if (null != handler) {
                List<ProprietaryDriverPhdInfo> phdInfo = ProprietaryDriverSearcher.infosByHandler.get(handler);
                if (null != phdInfo) {
                    for (ProprietaryDriverPhdInfo p_info : phdInfo) {
                        if (inputUuid.equals(p_info.getServiceUuid().getUuid())) {
                            if (inputUuid.equals(GattUuid.GhsService.uuid)) {
                                // GHS devices carry the specialization code in their service data
                                byte[] data = serviceData.get(new ParcelUuid(inputUuid));
                                if (data != null) {
                                    // The code is 0x80000 plus a 16-bit value taken from the first
                                    // two service-data bytes, low byte first. For example, bytes
                                    // {0x04, 0x10} give 0x04 + 0x1000, so specId = 0x81004.
                                    long subCode0 = data[0] & 0xFFL;
                                    // Masking with 0xFF00 removes the sign bits Java adds when a
                                    // byte of 0x80 or above is shifted.
                                    long subCode1 = (data[1] << 8) & 0xFF00L;
                                    specId = 0x80000L + subCode0 + subCode1;
                                    break;
                                }
                            } else {
                                // Non-GHS proprietary drivers supply their code as the first
                                // sample in the info.
                                specId = p_info.getSamples().get(0);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return specId;
    }

    /**
     * Immutable record of one queued status change, delivered to ConnectionListener.onStateChanged
     * as type, device and message.
     */
    private static class StatusEvent {
        final PhdInformation information;
        final ConnectionState eventType;
        final String message;

        StatusEvent(ConnectionState eventType, PhdInformation information, String message) {
            this.information = information;
            this.eventType = eventType;
            this.message = message;
        }
    }

    /**
     * Binds phdinfo to the bonded device with the same address and name, or else to a device built
     * from the stored address alone.
     */
    @SuppressLint("MissingPermission")
    private static void resolveBondedDevice(PhdInformation phdinfo)
    {
        Set<BluetoothDevice> bondSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        boolean found = false;
        for (BluetoothDevice device : bondSet) {
            // The display name must match as well as the address; the parser supplies "" when the
            // name key is absent.
            if (phdinfo.getDeviceName().equals(device.getAddress()) && phdinfo.getDisplayName().equals(device.getName())) {
                phdinfo.setDevice(device);
                found = true;
                break;
            }
        }
        if (!found)
        {
            // The address with colons removed is decoded as hex, for example "00:11:22:33:44:55"
            // becomes the six bytes 00 11 22 33 44 55, and passed to getRemoteDevice.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HexUtils.hexToBytes(phdinfo.getDeviceName().replace(":","")));
            phdinfo.setDevice(device);
        }
    }

    /**
     * True only for the six standard GATT health services listed and the serial port UUID;
     * proprietary UUIDs and body composition are not included, though getSpecializationIdForUuid
     * maps some of them.
     */
    static boolean isKnownServiceUuid(UUID uuid) {
        return uuid.equals(GattUuid.BloodPressure.uuid) ||
                uuid.equals(GattUuid.Glucose.uuid) ||
                uuid.equals(GattUuid.HealthThermometer.uuid) ||
                uuid.equals(GattUuid.HeartRate.uuid) ||
                uuid.equals(GattUuid.PulseOxService.uuid) ||
                uuid.equals(GattUuid.WeightScale.uuid) ||
                uuid.equals(serialPortServiceUuid);
    }

    /**
     * The handler is read once into a local, so a concurrent setIntermediaryHandler cannot change
     * it between the null check and the call; with no handler, pending intermediary data is
     * discarded.
     */
    static void sendMetrics(final List<MetricIntermediary> metricList, final MdsIntermediary deviceInfo) {
        MdsEventListener handler = intermediaryHandler;
        if (null != handler) {
            try {
                handler.onDataReceived(metricList, deviceInfo);
            } catch (InterruptedException ignore) {
                Log.i(LOG_TAG, "Intermediary metrics interrupted");
            }
        } else {
            intermediaryQueue.clear();
        }
    }

    /**
     * Notifies the handler that the intermediary device was released, using the same snapshot and
     * discard pattern as sendMetrics.
     */
    static void disconnectIntermediary(final MdsIntermediary info) {
        MdsEventListener handler = intermediaryHandler;
        if (null != handler) {
            try {
                handler.onReleased(info);
            } catch (InterruptedException ignore) {
                Log.i(LOG_TAG, "Intermediary Disconnect interrupted");
            }
        } else {
            intermediaryQueue.clear();
        }
    }

    /**
     * Notifies the handler that the intermediary device associated, using the same snapshot and
     * discard pattern as sendMetrics.
     */
    static void connectIntermediary(final MdsIntermediary info) {
        MdsEventListener handler = intermediaryHandler;
        if (null != handler) {
            try {
                handler.onAssociated(info);
            } catch (InterruptedException ignore) {
                Log.i(LOG_TAG, "Intermediary metrics interrupted");
            }
        } else {
            intermediaryQueue.clear();
        }
    }

    /**
     * Events are dropped, and the backlog is cleared, while no ConnectionListener is set;
     * otherwise the event is enqueued and a consumer thread is started if none is running.
     */
    static void queueStatusEvent(ConnectionState eventType, PhdInformation phdinfo, String message) {
        if (eventListener != null) {
            // Holding the queue's monitor makes the check-and-start of the thread atomic with the
            // thread's own exit block, so at most one consumer exists and no event is enqueued
            // between its exit and its reset.
            synchronized (statusEventQueue) {
            statusEventQueue.add(new StatusEvent(eventType, phdinfo, message));
            if (null == statusEventThread) {
                statusEventThread = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // take blocks until an event arrives, so events reach the listener
                                // one at a time in the order they were queued.
                                StatusEvent event = statusEventQueue.take();
                                synchronized (PhdManager.lock) {
                                    // The listener is re-read under PhdManager.lock on every
                                    // event; once it is cleared, the thread exits and later events
                                    // restart it.
                                    if (eventListener != null) {
                                        eventListener.onStateChanged(
                                                event.eventType,
                                                event.information,
                                                event.message
                                        );
                                    } else break;
                                }
                            } catch (InterruptedException e) {
                                // stopStatusEventThread interrupts the blocked take to end the
                                // loop.
                                break;
                            }
                        }
                        Log.i(LOG_TAG, "Status Event Thread terminated");
                        // Exiting clears any undelivered events and frees the slot so
                        // queueStatusEvent can start a new consumer.
                        synchronized (statusEventQueue) {
                            statusEventThread = null;
                            statusEventQueue.clear();
                        }
                    }
                };
                statusEventThread.start();
            }
            }
        } else {
            statusEventQueue.clear();
        }
    }

    static ObservationInfo getIntermediaryListener() {
        return intermediaryListener;
    }

    /**
     * Written without the shared lock, unlike most setters here.
     */
    static void setScanInProgress(boolean status) {
        scanInProgress = status;
    }

    static boolean isScanInProgress() { return scanInProgress; }

    static PhdDiscoveryListener getDiscoveryCallback() {
        return discoveryCallback;
    }

    public static boolean isPhdDiscoveryEnabled() {
        return phdDiscoveryEnabled;
    }

    static PhdDiscoveryListener.DiscoveryMode getDiscoveryMode() {
        return discoveryMode;
    }

    /**
     * Read under PhdManager.lock because setAutoDeleteEnabled also writes it under that lock.
     */
    static boolean isAutoDeleteEnabled() {
        synchronized (PhdManager.lock) {
            return autoDeleteEnabled;
        }
    }

    static boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    static boolean isIntermediaryEnabled() {
        return intermediaryEnabled;
    }

    static boolean isProprietaryEnabled() {
        return proprietaryEnabled;
    }

    static MdsEventListener getIntermediaryHandler() {
        return intermediaryHandler;
    }

    static void setIntermediaryListener(ObservationInfo intermediaryListener) {
        synchronized (PhdManager.lock) {
            PhdManager2.intermediaryListener = intermediaryListener;
        }
    }

    static void setEventListener(ConnectionListener eventListener) {
        synchronized (PhdManager.lock) {
            PhdManager2.eventListener = eventListener;
        }
    }

    /**
     * The logger is copied under the lock and called outside it, so a slow logger never holds
     * PhdManager.lock; messages are silently dropped while none is set.
     */
    static void logStatus(Logger.LogLevel level, String message) {
        Logger logger;
        synchronized (PhdManager.lock) {
            logger = logListener;
        }
        if (logger != null)
        {
            logger.log(level, message);
        }
    }

    /**
     * Stores the flag, then pushes it to every registered proprietary driver handler through
     * setEnabled.
     */
    static void setAutoDeleteEnabled(boolean enabled) {
        synchronized (PhdManager.lock) {
            autoDeleteEnabled = enabled;
        }
        Map<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> driverInfo = ProprietaryDriverSearcher.getHandlersByInfo();
        if (!driverInfo.isEmpty()) {
            for (Map.Entry<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> entry : driverInfo.entrySet()) {
                try {
                    Log.d(LOG_TAG, "Proprietary driver " + entry.getKey().toString() + " auto delete after upload being set to " + enabled);
                    // A RemoteException from one handler is logged and the loop continues, so the
                    // remaining drivers still receive the setting.
                    entry.getValue().setEnabled(enabled);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Problem setting the auto delete stored data option on the proprietary driver " + entry.getKey().toString() + " Remote exception reason " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    static void setDiscoveryEnabled(boolean discoveryEnabled) {
        synchronized (PhdManager.lock) {
            PhdManager2.discoveryEnabled = discoveryEnabled;
        }
    }

    static void setIntermediaryEnabled(boolean intermediaryEnabled) {
        synchronized (PhdManager.lock) {
            PhdManager2.intermediaryEnabled = intermediaryEnabled;
        }
    }

    static void setProprietaryEnabled(boolean proprietaryEnabled) {
        synchronized (PhdManager.lock) {
            PhdManager2.proprietaryEnabled = proprietaryEnabled;
        }
    }

    public static void setPhdDiscoveryEnabled(boolean enabled) {
        synchronized (PhdManager.lock) {
            phdDiscoveryEnabled = enabled;
        }
    }

    static void setIntermediaryHandler(MdsEventListener intermediaryHandler) {
        synchronized (PhdManager.lock) {
            PhdManager2.intermediaryHandler = intermediaryHandler;
        }
    }

    static void setDiscoveryCallback(PhdDiscoveryListener discoveryCallback) {
        synchronized (PhdManager.lock) {
            PhdManager2.discoveryCallback = discoveryCallback;
        }
    }

    static void setDiscoveryMode(PhdDiscoveryListener.DiscoveryMode discoveryMode) {
        synchronized (PhdManager.lock) {
            PhdManager2.discoveryMode = discoveryMode;
        }
    }

    /**
     * A non-null list is adopted by reference, so the caller's later edits show through; null
     * clears the current list in place instead.
     */
    static void setAllowedDeviceAddresses(List<String> allowedDeviceAddresses) {
        synchronized (PhdManager.lock) {
            if (allowedDeviceAddresses != null) {
                PhdManager2.allowedDeviceAddresses = allowedDeviceAddresses;
            } else {
                PhdManager2.allowedDeviceAddresses.clear();
            }
        }
    }

    /**
     * Ignores null or empty addresses and ones already present, so the list never holds
     * duplicates.
     */
    static void addAllowedDeviceAddress(String address) {
        if (address != null && !address.isEmpty()) {
            synchronized (PhdManager.lock) {
                if (!allowedDeviceAddresses.contains(address)) {
                    allowedDeviceAddresses.add(address);
                }
            }
        }
    }

    /**
     * Duplicate detection relies on PhdInformation.equals through contains; null is ignored.
     */
    static void addPhdInformation(PhdInformation phdInformation) {
        if (phdInformation != null) {
            synchronized (PhdManager.lock) {
                if (!phdList.contains(phdInformation)) {
                    phdList.add(phdInformation);
                }
            }
        }
    }

    /**
     * Returns the live list, so callers can see later additions made through
     * addAllowedDeviceAddress.
     */
    static List<String> getAllowedDeviceAddresses() {
        return allowedDeviceAddresses;
    }

    /**
     * Interrupts the metrics thread and blocks until it has exited; does nothing if none is
     * recorded.
     */
    static void stopMetricsThread() {
        Thread thread = metricsThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    static void stopStatusEventThread() {
        // The interrupt makes the consumer's take throw, so it clears the queue and resets its
        // slot; join then waits for that cleanup to finish.
        Thread thread = statusEventThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adopts the list by reference; the find, add and parse-free lookups all read this same
     * object.
     */
    static void setPhdList(List<PhdInformation> list) {
        phdList = list;
    }

    /**
     * True if any of the device's service UUIDs maps to a code through the fixed GATT table alone,
     * with proprietary drivers excluded; an empty UUID list gives false.
     */
    static boolean hasSupportedService(PhdInformation phdInformation) {
        if (phdInformation == null) {
            throw new IllegalArgumentException("PhdInformation was null");
        }
        for (UUID uuid : phdInformation.getServiceUuids()) {
            if (getSpecializationIdForUuid(uuid, true, null) != -1L) {
                return true;
            }
        }
        return false;
    }
}
