/*
 * Turns a Bluetooth device found by discovery into a PhdInformation and sends it down one
 * connection path. createInformation maps the classic device class of a health device to a
 * specialization code for an HDP entry, and specializationOf reads that code back. The connect
 * helpers each handle one kind of device. A fixed model name or a proprietary SPP driver name
 * passes the device to the BLE scanner's advert handler, while the whitelist path connects
 * directly through the manager. Each helper keeps a PhdInformation supplied by the caller and
 * builds a new one only when it gets null.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.proprietary.handler.IProprietaryDeviceHandler;

import java.util.List;

class DeviceDiscovery {
    private static final String TAG = DeviceDiscovery.class.getName();

    /**
     * Only the six health classes listed get a non-zero code; every other class keeps 0. The
     * device's BluetoothClass must not be null, because getDeviceClass is called on it without a
     * check.
     */
    static PhdInformation createInformation(BluetoothDevice device) {
        BluetoothClass btClass = device.getBluetoothClass();
        long specialization = 0L;

        switch (btClass.getDeviceClass()) {
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                specialization = 528391L;
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                specialization = 528392L;
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                specialization = 528399L;
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                specialization = 528401L;
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                specialization = 528388L;
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                specialization = 528390L;
                break;
            default:
                // Unspecialized equipment
                break;
        }
        // The transport is HDP whatever the class. The address is used as the device name and the
        // platform's name as the display name.
        return new PhdInformation().setTransportType(PhdInformation.TransportType.HDP)
                .setDeviceName(device.getAddress()).setDisplayName(device.getName())
                .setDevice(device).addSpecialization(new SpecializationStruct(specialization));
    }

    /**
     * The specialization createInformation gives the device, or 0 for an unspecialized class
     * (PhdInformation drops a specialization of 0).
     */
    static long specializationOf(BluetoothDevice device) {
        // The code is read back as the first entry's getSeconds value; an empty list means an
        // unspecialized class.
        List<SpecializationStruct> specializations = createInformation(device).getSpecializations();
        return specializations.isEmpty() ? 0L : specializations.get(0).getSeconds();
    }

    static void connectAndProprietaryScale(BluetoothDevice device,
                                           PhdInformation information,
                                           PhdManager manager) {
        String deviceName = device.getName();
        // The match is a substring test, so any name containing the model string qualifies; for
        // every other name this method does nothing.
        if (deviceName.contains("A&D_UC-352")) {
            // Here we check the name and if it is the A&D UC-352 and there is no device
            // information, we create one
            PhdInformation d = information;
            // Information passed in by the caller is forwarded unchanged. Only when there is none
            // is a synthetic one built, with fixed raw advertisement data, the proprietary scale's
            // service UUID and a composed specialization. It has no transport type and no device
            // object set.
            if (null == d) {
                d = new PhdInformation()
                        .setRawData(new byte[]{0x02,0x01,0x04,0x11,0x06,(byte)0x8B,0x7D,0x29,
                                (byte)0x78,(byte)0xFF,0x00,(byte)0xCB,(byte)0x80,(byte)0xFF,0x1E,
                                (byte)0xE4,0x1F,0x00,0x41,0x43,0x23,0x05,0x12,0x50,
                                0x00,(byte)0xA0,0x00,(byte)0x02,0x0A,0x00,0x15,0x09,0x41,0x26,0x44,0x5F,
                                0x55,0x43,0x2D,0x33,0x35,0x32,0x42,0x4C,0x45,0x5F,0x45,0x36,0x30,0x42,0x33,0x42})
                        .setDeviceName(device.getAddress())
                        .setDisplayName(device.getName())
                        .addServiceUuid(GattUuid.AndProprietaryWeightScale.uuid)
                        .addSpecialization(new SpecializationStruct(MetricFormatter.compose(8,
                                0x100f)));
                // The discovered classic device is treated as the A&D proprietary weight
                // scale, so the service uuid of that scale is added to the information.
                Log.d(TAG,"Connecting to A&D proprietary weight scale from classic discovery");
            }
            // Connecting is left to the advert handler; this method never calls the manager's
            // connect itself.
            manager.getBleScanner().getAdvertHandler().onDeviceFound(device, d);
        }
    }

    /**
     * Returns true only when SPP is enabled, the name contains a known driver name, that driver
     * has a handler, and one of the handler's infos has format version 2. In that case the device
     * goes to the advert handler. Every other case returns false, including a handler that has no
     * version-2 info.
     */
    static boolean connectProprietarySpp(BluetoothDevice device,
                                         PhdInformation information,
                                         PhdManager manager) {
        if (manager.isSppEnabled()) {
            for (String driverName : ProprietaryDriverSearcher.driverNames) {
                if (device.getName().contains(driverName)) {
                    IProprietaryDeviceHandler iProprietaryDeviceHandler =
                            ProprietaryDriverSearcher.handlersByName.get(driverName);
                    if (null != iProprietaryDeviceHandler) {
                        List<ProprietaryDriverPhdInfo> proprietaryDriverPhdInfos =
                                ProprietaryDriverSearcher.infosByHandler.get(iProprietaryDeviceHandler);
                        if (null != proprietaryDriverPhdInfos) {
                            for (ProprietaryDriverPhdInfo info : proprietaryDriverPhdInfos) {
                                // The first version-2 info in the list is the one used; its first
                                // sample becomes the specialization of a newly built entry.
                                if (info.getFormatVersion() == 2) {
                                    Log.i(TAG, "Found a supported proprietary SPP device: " +
                                            device.getName());
                                    PhdInformation d = information;
                                    // A new entry is built only when the caller passed none; it is
                                    // marked SPP and carries the serial port service UUID and the
                                    // device object.
                                    if (null == d) {
                                        d = new PhdInformation();
                                        d.setTransportType(PhdInformation.TransportType.SPP);
                                        d.setDisplayName(device.getName());
                                        d.setDeviceName(device.getAddress());
                                        d.addServiceUuid(PhdManager2.serialPortServiceUuid);
                                        d.addSpecialization(new SpecializationStruct(
                                                info.getSamples().get(0)));
                                        d.setDevice(device);
                                    }
                                    manager.getBleScanner().getAdvertHandler()
                                            .onDeviceFound(device, d);
                                    return true;
                                }
                            }
                        }
                    }
                    // Only the first matching driver name is tried
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Membership is checked by address, not by name. The log texts assume the caller has already
     * found the whitelist non-empty; this method checks only whether the address is in it. With no
     * information given, a minimal one is built whose transport is BTLE for LE-only devices and
     * UNKNOWN otherwise, dual-mode devices included.
     */
    static void connectWhitelisted(BluetoothDevice device, PhdInformation information,
                                          PhdManager manager) {
        if (!PhdManager.getAllowedNames().contains(device.getAddress())) {
            Log.d(TAG, "Whitelist exists, is not empty, but it does not contain this device. Ignore.");
        } else {
            Log.d(TAG, "Whitelist exists, is not empty, and contains this device. Connect.");
            manager.connect(device, (information == null) ?
                new PhdInformation().setDisplayName(device.getName())
                    .setTransportType(device.getType() == BluetoothDevice.DEVICE_TYPE_LE ?
                            PhdInformation.TransportType.BTLE : PhdInformation.TransportType.UNKNOWN)
                    .setDeviceName(device.getAddress()) : information);
        }
    }
}
