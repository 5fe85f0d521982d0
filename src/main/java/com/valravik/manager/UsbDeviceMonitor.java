/*
 * Watches for USB health devices through a broadcast receiver registered in the constructor, and
 * opens one bulk transport at a time. On attach with permission, or on a granted permission, the
 * device is checked for a class-15 interface and its bulk IN and OUT endpoints are bundled.
 * connectTransport wraps the bundle in a UsbTransport and a UsbNexus channel, asks the session
 * factory for a session and starts reading. A detach of the active device, or a call to
 * disconnect, stops reading and clears the volatile transport field so another device can connect.
 */
package com.valravik.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;

// USB related monitor and connection routines.
public class UsbDeviceMonitor {

    private static final String TAG = UsbDeviceMonitor.class.getName();
    private final Context context;
    /**
     * The same custom action is used in the receiver's filter and in the permission request, so
     * the user's answer comes back to this receiver.
     */
    private final String permissionAction = "com.lampreynetworks.ahd.oxp.transport.USB_PERMISSION";
    private SessionFactory accepter = null; // Accepts new sessions with USB nexus
    /**
     * Non-null while a transport is active; connectTransport refuses any other device until this
     * is cleared.
     */
    private volatile UsbTransport nexus = null;
    private volatile UsbDevice nexusDevice = null; // Device of the active transport
    /**
     * The lock is static, so permission results are handled one at a time across all monitor
     * instances.
     */
    private static final Object LOCK = new Object();


    // Registers the broadcast receiver for USB attach, detach
    // and permission events.
    public UsbDeviceMonitor(Context context1) {
        context = context1;
        // Monitors USB attach/detach events
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(permissionAction);
        // Instance field initializers run before the constructor body, so receiver is already
        // assigned here even though it is declared further down.
        context.registerReceiver(receiver, filter);
    }

    // Create a new bulk USB connection with same handler.
    private void connectTransport(UsbEndpointBundle b) {

        // A second device is ignored, with no log entry, while one transport is active.
        if (nexus != null) {
            return;
        }
        // If the factory returns null, the channel's connect calls back into disconnect. That
        // stops the transport and clears nexus, so a later attach can try again, while nexusDevice
        // keeps this device.
        nexusDevice = b.getDevice();
        nexus = new UsbTransport(b, context);
        UsbNexus usbNexus = new UsbNexus(b.getDevice(), nexus, this);
        // The factory receives the channel wrapper, not the transport, so the session reaches the
        // device only through UsbNexus.
        Session pState = accepter.createSession(usbNexus); // Receiving state
        if (pState == null) {
            PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT,
                    "accepter rejected the new nexus");
            usbNexus.connect();
            return;
        }
        // The sink is attached before reading starts; deliver drops data while no sink is set.
        usbNexus.setSink(pState);
        nexus.startReading(usbNexus);
    }

    // Determines is a device is a USB class health device and provides
    // a reference to the struct which contains such a device.
    static UsbSelection findHealthInterface(UsbDevice device) {
        // From Lollipop on, interfaces are searched per configuration and the configuration found
        // is kept. Older versions list only the device's own interfaces and leave the
        // configuration unset. In both cases the first matching interface wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int j = 0; j < device.getConfigurationCount(); j++) {
                UsbConfiguration cn = device.getConfiguration(j);
                for (int k = 0; k < cn.getInterfaceCount(); k++) {
                    UsbInterface iFace = cn.getInterface(k);
                    // 15 is the personal healthcare interface class
                    if (iFace.getInterfaceClass() == 15) {
                        UsbSelection holder = new UsbSelection();
                        holder.setConfiguration(cn);
                        holder.setInterface(iFace);
                        return holder;
                    }
                }
            }
        } else {
            for (int k = 0; k < device.getInterfaceCount(); k++) {
                UsbInterface iFace = device.getInterface(k);
                if (iFace.getInterfaceClass() == 15) {
                    UsbSelection holder = new UsbSelection();
                    holder.setInterface(iFace);
                    return holder;
                }
            }
        }
        return null;
    }

    // Finds the bulk IN and OUT endpoints of the health interface.
    // Returns null if the device is not a health device or the
    // endpoints are missing.
    private UsbEndpointBundle buildTransport(UsbDevice device) {
        UsbSelection iFace = findHealthInterface(device);
        if (iFace != null) {
            UsbConfiguration config = iFace.getConfiguration();
            UsbInterface iface = iFace.getInterface();
            UsbEndpoint epIn = null;
            UsbEndpoint epOut = null;

            // Endpoints that are not bulk are logged and skipped. Until both directions are found,
            // a later bulk endpoint in the same direction replaces an earlier one; the loop stops
            // as soon as both are present.
            for (int i = 0; i < iface.getEndpointCount(); i++) {
                UsbEndpoint ep = iface.getEndpoint(i);
                PhdManager2.logStatus(Logger.LogLevel.INFO,
                        "Got endpoint of type " + ep.getType());
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    PhdManager2.logStatus(Logger.LogLevel.INFO,
                            "Endpoint of type bulk transfer");
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        epIn = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = ep;
                    }
                    if (epIn != null && epOut != null) {
                        PhdManager2.logStatus(Logger.LogLevel.INFO,
                                "Endpoints IN and OUT found!");
                        break;
                    }
                }
            }

            // A bundle is built only when both directions were found; its constructor takes the
            // OUT endpoint before the IN endpoint.
            if (epIn != null && epOut != null) {
                // One bulk OUT endpoint to send data and one bulk IN endpoint to receive it.
                return new UsbEndpointBundle(device, config, iface, epOut, epIn);
            } else {
                PhdManager2.logStatus(Logger.LogLevel.TOAST_LONG,
                        "Endpoints IN and OUT not found");
            }
        } else {
            PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT,
                    "Device is not a health device");
        }
        return null;
    }

    /**
     * No handler is passed at registration, so the platform delivers these broadcasts on the main
     * thread; only the permission branch takes LOCK.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only devices with a health device class interface are handled.
                if (device != null) {
                    // Non-health devices are dropped before any permission request, so they never
                    // prompt the user.
                    UsbSelection iFace = findHealthInterface(device);
                    if (iFace == null) {
                        PhdManager2.logStatus(Logger.LogLevel.TOAST_LONG,
                                "USB device connected is not a health device. " +
                                        "Will ignore.\n  name " + device.getDeviceName());
                        return;
                    }
                    Log.i(TAG, "USB device connected");
                    String manufacturer = device.getManufacturerName();
                    PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT,
                            "USB device connected" +
                                    "\n  class " + device.getDeviceClass() +
                                    "\n  name " + iFace.getInterface().getInterfaceClass() +
                                    "\n  manufacturer " + manufacturer);
                    // When permission is missing, ensurePermission starts a request and returns
                    // false. The connection then happens in the permission branch once the user
                    // grants it.
                    if (ensurePermission(device)) {
                        // Permission already granted, so connect right away.
                        UsbEndpointBundle b = buildTransport(device);
                        if (b != null) {
                            connectTransport(b);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                PhdManager2.logStatus(Logger.LogLevel.TOAST_SHORT, "USB health device disconnected");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // Only a detach of the connected device stops the active transport.
                    UsbTransport active = nexus;
                    // The transport is copied into a local first, so the sink-clearing thread can
                    // still reach it after nexus is set to null.
                    if (active != null && device.equals(nexusDevice)) {
                        try {
                            active.stopReading();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        nexus = null;
                        // The sink is reset on a new thread so the receiver returns without
                        // waiting on the session; nexusDevice is left as it was.
                        new Thread(() -> active.getCallback().clearSink()).start();
                    }
                }
            } else if (permissionAction.equals(action)) {
                synchronized (LOCK) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbSelection iFace = findHealthInterface(dev);
                    // Both a granted permission and a health interface are needed; either one
                    // failing produces the same message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && iFace != null) {
                        UsbEndpointBundle b = buildTransport(dev);
                        if (b != null) {
                            connectTransport(b);
                        }
                    } else {
                        PhdManager2.logStatus(Logger.LogLevel.TOAST_LONG,
                                "User did not give permission or it is not a health device.");
                    }
                }
            }
        }
    };

    // Whether the device supports USB host mode.
    public static boolean hasUsbHost(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Undoes the constructor's registration; the platform throws IllegalArgumentException if the
     * receiver is no longer registered.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Unlike the detach path, this leaves the session's sink in place and nexusDevice set; it only
     * stops reading and frees the slot for a new transport.
     */
    void disconnect() {
        UsbTransport active = nexus;
        if (active != null) {
            try {
                active.stopReading();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nexus = null;
        }
    }

    /**
     * Returns true when permission is already held or when no UsbManager is available. Otherwise
     * it asks the user and returns false, and the answer arrives later as a permissionAction
     * broadcast.
     */
    public boolean ensurePermission(UsbDevice device) {
        UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mgr != null) {
            if (!mgr.hasPermission(device)) {
                // The intent carries only the custom action; the USB manager adds the device and
                // the granted flag that the receiver reads.
                PendingIntent permIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent(permissionAction),
                        0);
                mgr.requestPermission(device, permIntent);
                // Permission not granted yet
                return false;
            }
        }
        return true;
    }

    /**
     * Must be called before any device connects, because connectTransport uses the factory without
     * a null check.
     */
    public void setAccepter(SessionFactory sf) {
        accepter = sf;
    }
}
