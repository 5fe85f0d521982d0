/*
 * Holds the USB device, its configuration, its interface and a write and read endpoint so they can
 * be passed around as one unit; every field is final and fixed at construction.
 */
package com.valravik.manager;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Manages the downstream objects for USB communications
 *
 */
public class UsbEndpointBundle {
    private final UsbDevice device;
    private final UsbConfiguration configuration;
    private final UsbInterface usbInterface;
    /**
     * The two endpoints are told apart only by constructor argument order, so swapping those
     * arguments swaps the directions used for sending and receiving.
     */
    private final UsbEndpoint writeEndpoint;
    private final UsbEndpoint readEndpoint;

    /**
     * The constructor for the USB endpoint manager
     *
     * @param theDevice
     * @param theConfiguration
     * @param theInterface
     * @param theWriteEndpoint
     * @param theReadEndpoint
     */
    UsbEndpointBundle(UsbDevice theDevice, UsbConfiguration theConfiguration,
                      UsbInterface theInterface, UsbEndpoint theWriteEndpoint,
                      UsbEndpoint theReadEndpoint) {
        this.device = theDevice;
        this.configuration = theConfiguration;
        this.usbInterface = theInterface;
        this.writeEndpoint = theWriteEndpoint;
        this.readEndpoint = theReadEndpoint;
    }

    UsbDevice getDevice() {
        return device;
    }

    /**
     * Getters return the objects exactly as passed in, so a null argument comes back as null.
     */
    UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    UsbEndpoint getWriteEndpoint() {
        return writeEndpoint;
    }

    UsbInterface getUsbInterface() {
        return usbInterface;
    }
}
