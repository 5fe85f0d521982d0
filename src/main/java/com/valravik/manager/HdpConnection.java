/*
 * Adapts one HDP device link to the session layer's Channel interface. Outgoing data goes through
 * the owning ApduTransport to the device, and incoming data is handed to at most one attached
 * Session sink. A sink must be attached with connectSink before deliverToSink has any effect.
 * disconnect tells the adapter to drop and report the device, then resets and detaches the sink.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothDevice;

import d.b.c.a.session.Channel;
import d.b.c.a.session.Quality;
import d.b.c.a.session.Session;

import java.io.IOException;

public final class HdpConnection implements Channel
{

    private Session sink;

    private final AndroidHdpAdapter listener;

    private final ChannelKey device;
    
    private final ApduTransport owner;

    HdpConnection(ApduTransport owner,
            ChannelKey connection,
            AndroidHdpAdapter listener)
    {
        this.listener = listener;
        this.owner = owner;
        this.device = connection;
    }

    @Override
    public void connect()
    {
        if (listener != null)
        {
            if (device != null && device.device != null)
                listener.disconnectDevice(device.device);
        }
    }

    @Override
    public String getName()
    {
        if (listener != null)
        {
            if (device != null && device.device != null)
                return device.device.getAddress();
        }

        return null;
    }

    @Override
    public String getDescription()
    {
        return device.device.getName();
    }

    @Override
    public void transmit(byte[] buffer, Quality quality, long timeout)
            throws IOException
    {
            // Sends the whole buffer to the device; quality and timeout are not used here.
            owner.sendApdu(device.device, buffer);
    }

    void connectSink(Session connectedSink)
    {
        // Only one sink per connection: attaching a second one without disconnectSink in between
        // throws.
        if (sink != null)
            throw new IllegalStateException(this.toString()
                    + " already connected to sink " + sink);
        sink = connectedSink;
    }

    void deliverToSink(byte[] buffer, Quality quality)
    {
        // Data arriving before a sink is attached, or after it is detached, is silently dropped.
        if (sink != null)
            sink.process(buffer, quality);
    }

    public void disconnect()
    {
        if (listener != null)
        {
            if (device != null && device.device != null)
            {
                listener.disconnectDevice(device.device);
                listener.onDeviceDisconnected(device.device);
                disconnectSink();
            }
        }
    }

    ApduTransport getOwner()
    {
        return owner;
    }

    void disconnectSink()
    {
        if (sink != null)
        {
            // The old session is reset before this connection forgets it, and a new sink can then
            // be attached.
            sink.reset();
            sink = null;
        }
    }

    @Override
    public String toString()
    {
        return "HDP Nexus: " + device;
    }

}
