/*
 * Mutable holder for a USB configuration and interface; both start null, each is set
 * independently, and setters accept any value, null included.
 */
package com.valravik.manager;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbInterface;

/**
 * Holds a selected USB configuration and interface.
 */
class UsbSelection {

    private UsbConfiguration configuration = null;
    private UsbInterface usbInterface = null;

    UsbConfiguration getConfiguration() {
        return configuration;
    }


    UsbInterface getInterface() {
        return usbInterface;
    }


    void setConfiguration(UsbConfiguration theConfiguration) {
        configuration = theConfiguration;
    }


    void setInterface(UsbInterface theInterface) {
        usbInterface = theInterface;
    }
}
