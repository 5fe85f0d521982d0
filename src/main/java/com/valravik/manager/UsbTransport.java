package com.valravik.manager;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import d.b.c.a.session.Quality;

/**
 * USB transport that exchanges APDUs with a PHD over bulk endpoints.
 *
 */
class UsbTransport {

    // for LOGCATs
    private final static String TAG = "com.valravik.manager.u0";

    // Bulk transfer timeout in milliseconds
    static final private int TIMEOUT = 10000;

    /**
     * The endpoints and their max packet sizes are fixed for the life of the transport.
     */
    private final UsbEndpointBundle endpoints;
    private final int readMaxPacket;
    private final int writeMaxPacket;

    /**
     * Opened by ReadThread, so writeData needs startReading's thread to have run first.
     */
    private volatile UsbDeviceConnection connection = null;

    private ReadThread readThread = null;

    private UsbNexus callback = null;

    final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    /**
     * Constructor that stores off the most frequently referenced device elements and determines the
     * size of the input and output data buffers.
     *
     * @param bundle   manages the downstream USB objects
     * @param theCtx   Android application context
     */
    UsbTransport(UsbEndpointBundle bundle, Context theCtx) {

        context = theCtx;
        /*
         * Make a copy of the parameters for the other methods in this
         * class to use because they are frequently accessed
         */
        this.endpoints = bundle;

        /*
         * These parts of the communication are so consistently referenced
         * that they are worth separating out here instead of in the
         * UsbEndpointBundle object.
         */
        readMaxPacket = bundle.getReadEndpoint().getMaxPacketSize();
        writeMaxPacket = bundle.getWriteEndpoint().getMaxPacketSize();
    }

    UsbNexus getCallback() {return callback;}

    /**
     * Convenience method to get messages onto the GUI thread.
     */
    private void postToast(String what) {
        Log.i(TAG, "Message to GUI: " + what);
        Message msg = Message.obtain();
        msg.obj = what;
        // A Toast must be shown on the main thread, hence the post.
        uiHandler.post(new ToastRunnable(what, context));
    }

    static class ToastRunnable implements Runnable{
        final Context context;
        final String message;

        ToastRunnable(String message, Context context) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send an amount of data that may be larger than the USB package size.  If the data
     * size is larger than the maximum package size, it will be sent in a series of packets
     * of the maximum size with a last short packet to finish.
     *
     * @param bytes  APDU data to be sent
     */
    void writeData(byte[] bytes) {
        // Sent in chunks of at most writeMaxPacket, e.g. 150 bytes with a 64-byte max go as 64, 64
        // and 22. A failed chunk is reported and the rest is still sent.
        byte[] bytesToSend = bytes;
        int bytesRemaining = bytesToSend.length;

        while (bytesRemaining > 0) {
            int ret;
            int packetSize = Math.min(bytesRemaining, writeMaxPacket);

            Log.d(TAG, "Data size to send "+packetSize+" Maximum Out size "+writeMaxPacket+
                    " APDU length " + bytesToSend.length);

            ret = connection.bulkTransfer(endpoints.getWriteEndpoint(),
                    bytesToSend, packetSize, TIMEOUT);

            if (ret < 0) {
                postToast("Read failed. Error " + ret);
            }

            bytesRemaining -= packetSize;
            if (bytesRemaining > 0 ){

                // This bulkTransfer call sends from index 0, so the unsent tail is copied to a new
                // array each round.
                byte[] rest = new byte[bytesRemaining];
                System.arraycopy(bytesToSend, packetSize, rest, 0, bytesRemaining);
                bytesToSend = rest;
            }
        }
    }

    /**
     * Starts the thread that reads incoming data and passes it to the callback.
     */
    void startReading(UsbNexus cb) {
        callback = cb;
        readThread = new ReadThread(endpoints);
        readThread.start();
    }

    /**
     * Releases the interface, stops the read thread and closes the connection.
     */
    void stopReading() throws InterruptedException {
        // The read loop checks its flag only between transfers, so join can wait up to TIMEOUT (10
        // s). The connection is closed only if the thread was still running.
        if (readThread != null) {
            UsbDeviceConnection conn = connection;
            if (conn != null) {
                conn.releaseInterface(endpoints.getUsbInterface());
            }
            if (readThread.isRunning()) {
                Log.i(TAG, "Stopping read thread.");
                readThread.stopRunning();
                Log.i(TAG, "Waiting for thread to finish.");
                readThread.join();
                Log.i(TAG, "Thread done.");
                readThread = null;
                UsbDeviceConnection conn1 = connection;
                if (conn1 != null) {
                    conn1.close();
                }
            }
        }
    }

    private class ReadThread extends Thread {
        final UsbEndpointBundle endpoints;
        /**
         * Points at this thread while active; null means stop.
         */
        volatile ReadThread running;

        ReadThread(UsbEndpointBundle theEndpoints) {
            endpoints = theEndpoints;
            running = this;
        }

        boolean isRunning() {return null != running;}

        void stopRunning() {running = null;}

        @Override
        public void run() {
            // Get the UsbManager and open the connection to the device
            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                running = null;
                return;
            }
            connection = usbManager.openDevice(endpoints.getDevice());
            if (connection == null) {
                running = null;
                return;
            }
            // force=true disconnects a kernel driver holding the interface.
            connection.claimInterface(endpoints.getUsbInterface(), true);
            int ret = 0;
            byte[] apdu = null;
            // Each bulk read gets at most one max-size packet.
            byte[] readBuf = new byte[readMaxPacket];
            while (running != null) {
                ret = connection.bulkTransfer(endpoints.getReadEndpoint(), readBuf, readBuf.length, TIMEOUT);
                Log.d(TAG, "Data size read "+ret+" Maximum in size "+readMaxPacket);

                if (ret < 0) {
                    // -1 is not reported; other negative codes are shown as a toast.
                    if (ret < -1) {
                        postToast("Read failed. Error " + ret);
                    }
                    SystemClock.sleep(50);
                    // Drop any partially received APDU
                    apdu = null;
                    continue;
                }

                if (apdu == null) {
                    // A zero-length read with nothing pending is ignored. One that follows full
                    // packets ends that APDU below, e.g. a 128-byte APDU with a 64-byte max
                    // arrives as 64, 64, 0.
                    if (ret == 0) {
                        continue;
                    }
                    apdu = new byte[ret];
                    System.arraycopy(readBuf, 0, apdu, 0, ret);
                } else {
                    byte[] combined = new byte[apdu.length + ret];
                    System.arraycopy(apdu, 0, combined, 0, apdu.length);
                    System.arraycopy(readBuf, 0, combined, apdu.length, ret);
                    apdu = combined;
                }

                // A short packet ends the APDU; send it back
                if (ret < readMaxPacket) {
                    // callback is set by startReading before the thread starts.
                    callback.deliver(apdu, Quality.MEDIUM_BEST);
                    apdu = null;
                }
            }
        }
    }
}
