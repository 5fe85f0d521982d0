/*
 * Adapts one USB transport to the session library's Channel: outgoing data goes to the transport,
 * and incoming data is handed to a single session sink. A static lock makes sends and deliveries
 * take turns across all instances. Here connect opens nothing; it asks the monitor to drop its
 * transport.
 */
package com.valravik.manager;

import android.hardware.usb.UsbDevice;

import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.Session;

final class UsbNexus implements Channel {

    private final static Object LOCK = new Object();
    private final UsbDevice device;
    private final UsbTransport nexus;
    private final UsbDeviceMonitor manager;
    private Session sink;

    UsbNexus(UsbDevice parentDevice, UsbTransport n,
                    UsbDeviceMonitor usbManager) {
        device = parentDevice;
        manager = usbManager;
        nexus = n;
    }

    /**
     * Releases the USB transport held by the monitor.
     */
    @Override
    public void connect() {
        manager.disconnect();
    }

    @Override
    public String getName() {
        // Example: product 4660 and vendor 1 give the name "4660-1".
        return Integer.toString(device.getProductId()) + '-' + device.getVendorId();
    }

    @Override
    public String getDescription() {
        return device.getDeviceName();
    }

    @Override
    public void transmit(byte[] data, Quality quality, long time) {
        synchronized (LOCK) {
            nexus.writeData(data);
        }
    }

    /**
     * A sink can be set only once; clearSink must run before another can be attached.
     */
    void setSink(Session pState) {
        if (null != sink) {
            throw new IllegalStateException(toString() + " already connected to sink " + sink);
        }
        sink = pState;
    }

    void deliver(byte[] data, Quality quality) {
        if (null != sink) {
            synchronized (LOCK) {
                sink.process(data, quality);
            }
        }
    }

    /**
     * Resetting the session before dropping it means a detach leaves the session in its reset
     * state.
     */
    void clearSink() {
        if (null != sink) {
            sink.reset();
            sink = null;
        }
    }

    @Override
    public String toString() {
        return "USB Nexus Pid-Vid: " + getName();
    }
}
