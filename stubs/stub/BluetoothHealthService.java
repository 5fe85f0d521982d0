/*
 * Stand-in for Android's Bluetooth Health (HDP) service below Android 10, for a
 * Robolectric test: a shadow of the profile proxy android.bluetooth.BluetoothHealth, of
 * BluetoothHealthAppConfiguration (its data type) and of BluetoothAdapter's profile proxy calls for
 * the HEALTH profile (the rest stays Robolectric's ShadowBluetoothAdapter). List all three in the
 * test's @Config(shadows = ...); reset() between tests.
 *  - getProfileProxy(HEALTH) answers true; the proxy connects later on the main looper, as the
 *    platform's does once its service is bound; closeProfileProxy leaves the registrations with the
 *    service;
 *  - registerSinkAppConfiguration(name, dataType, callback) registers a sink application; the
 *    result comes through the callback, on the service's own thread as one-way Binder calls do
 *    (what the callback throws is logged);
 *  - connect(device, dataType, toDevice): the device opens a data channel to the sink registered for
 *    its data type: CONNECTING, then CONNECTED with the channel's ParcelFileDescriptor, one end of a
 *    Unix socket pair; the other end is the device's (Channel: what it sends the app reads, what
 *    the app writes goes to toDevice APDU by APDU);
 *  - getConnectionState(device): connected while one of its channels is open;
 *  - disconnectChannel, or the device closing the channel: DISCONNECTING (when asked), DISCONNECTED.
 * On Android a FileOutputStream made on the channel's descriptor does not own it: the app's closing
 * it after each write leaves the channel open. On the JVM it would close the descriptor, and no JVM
 * API dups a socket's descriptor; so the descriptor handed out is the socket's own, with the JVM's
 * "closed" flag of it set (through sun.misc.Unsafe) so that closing a stream made on it leaves it
 * open, as on Android; closing the ParcelFileDescriptor closes the socket.
 */
package stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothHealth.class)
public class BluetoothHealthService {

    /** The registered sink applications, the latest last. */
    private static final List<Map.Entry<BluetoothHealthAppConfiguration, BluetoothHealthCallback>> sinks =
            new CopyOnWriteArrayList<>();
    private static final List<Channel> channels = new CopyOnWriteArrayList<>();
    private static final AtomicInteger lastChannelId = new AtomicInteger();
    private static ExecutorService binder = newBinder();

    private static ExecutorService newBinder() {
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "BluetoothHealth binder");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** A one-way Binder call to the app: what it throws is logged, as Binder does. */
    private static void call(Runnable callback) {
        binder.execute(() -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                Log.w("Binder", "Caught a RuntimeException from the binder stub implementation.", e);
            }
        });
    }

    /** A new service for the next test: no registrations, no channels. */
    public static void reset() {
        binder.shutdownNow();
        for (Channel channel : channels) channel.closeEnds();
        channels.clear();
        sinks.clear();
        binder = newBinder();
    }

    @Implementation
    protected boolean registerSinkAppConfiguration(String name, int dataType, BluetoothHealthCallback callback) {
        BluetoothHealthAppConfiguration config = ReflectionHelpers.callConstructor(BluetoothHealthAppConfiguration.class);
        ((Configuration) Shadow.extract(config)).dataType = dataType;
        sinks.add(Map.entry(config, callback));
        call(() -> callback.onHealthAppConfigurationStatusChange(config, BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS));
        return true;
    }

    @Implementation
    protected int getConnectionState(BluetoothDevice device) {
        return channels.stream().anyMatch(c -> c.device.equals(device)) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Implementation
    protected boolean disconnectChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int channelId) {
        for (Channel channel : channels) {
            if (channel.device.equals(device) && channel.config == config && channel.id == channelId) {
                channel.end(true);
                return true;
            }
        }
        return false;
    }

    /** The device opens a data channel to the sink registered for its data type, once there is one (up to 15 s). */
    public static Channel connect(BluetoothDevice device, int dataType, Agent20601.Link toDevice)
            throws IOException, InterruptedException {
        Map.Entry<BluetoothHealthAppConfiguration, BluetoothHealthCallback> sink = null;
        for (long end = System.nanoTime() + 15_000_000_000L; sink == null; Thread.sleep(20)) {
            for (Map.Entry<BluetoothHealthAppConfiguration, BluetoothHealthCallback> s : sinks) {
                if (s.getKey().getDataType() == dataType) sink = s;
            }
            if (sink == null && System.nanoTime() > end) throw new IllegalStateException("no sink for data type " + dataType);
        }
        Channel channel = new Channel(device, sink.getKey(), sink.getValue(), toDevice);
        channels.add(channel);
        channel.changeState(BluetoothHealth.STATE_CHANNEL_DISCONNECTED, BluetoothHealth.STATE_CHANNEL_CONNECTING, null);
        channel.changeState(BluetoothHealth.STATE_CHANNEL_CONNECTING, BluetoothHealth.STATE_CHANNEL_CONNECTED, channel.descriptor);
        return channel;
    }

    /** An open HDP data channel; this side is the device's. */
    public static final class Channel implements Agent20601.Link {
        final BluetoothDevice device;
        final BluetoothHealthAppConfiguration config;
        final int id = lastChannelId.incrementAndGet();
        private final BluetoothHealthCallback callback;
        private final SocketChannel deviceEnd;
        private final SocketChannel appEnd;
        final ParcelFileDescriptor descriptor;

        Channel(BluetoothDevice device, BluetoothHealthAppConfiguration config, BluetoothHealthCallback callback,
                Agent20601.Link toDevice) throws IOException {
            this.device = device;
            this.config = config;
            this.callback = callback;
            Path path = Files.createTempDirectory("hdp").resolve("channel");
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
                deviceEnd = server.accept();
            } finally {
                Files.delete(path);
                Files.delete(path.getParent());
            }
            descriptor = new AppDescriptor(appEnd);
            Thread reader = new Thread(() -> {
                DataInputStream in = new DataInputStream(Channels.newInputStream(deviceEnd));
                try {
                    while (true) {
                        int choice = in.readUnsignedShort();
                        int length = in.readUnsignedShort();
                        ByteBuffer apdu = ByteBuffer.allocate(4 + length).putShort((short) choice).putShort((short) length);
                        in.readFully(apdu.array(), 4, length);
                        toDevice.send(apdu.array());
                    }
                } catch (IOException e) {
                    // the channel is closed
                }
            }, "HDP device " + device.getAddress());
            reader.setDaemon(true);
            reader.start();
        }

        /** The device sends bytes on the channel. */
        @Override
        public void send(byte[] bytes) throws IOException {
            deviceEnd.write(ByteBuffer.wrap(bytes));
        }

        /** The device closes the channel. */
        public void close() {
            end(false);
        }

        void end(boolean asked) {
            if (!channels.remove(this)) return;
            closeEnds();
            if (asked) changeState(BluetoothHealth.STATE_CHANNEL_CONNECTED, BluetoothHealth.STATE_CHANNEL_DISCONNECTING, null);
            changeState(asked ? BluetoothHealth.STATE_CHANNEL_DISCONNECTING : BluetoothHealth.STATE_CHANNEL_CONNECTED,
                    BluetoothHealth.STATE_CHANNEL_DISCONNECTED, null);
        }

        void closeEnds() {
            try {
                deviceEnd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        void changeState(int from, int to, ParcelFileDescriptor fd) {
            call(() -> callback.onHealthChannelStateChange(config, device, from, to, fd, id));
        }
    }

    /** The app's end of a channel, as Android hands it out: a stream made on it does not own it. */
    private static final class AppDescriptor extends ParcelFileDescriptor {
        private final SocketChannel end;
        private final FileDescriptor fd;

        AppDescriptor(SocketChannel end) {
            super((ParcelFileDescriptor) null);
            this.end = end;
            try {
                Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                Method offset = unsafe.getClass().getMethod("objectFieldOffset", Field.class);
                fd = (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                        .invoke(unsafe, end, offset.invoke(unsafe, end.getClass().getDeclaredField("fd")));
                unsafe.getClass().getMethod("putBoolean", Object.class, long.class, boolean.class)
                        .invoke(unsafe, fd, offset.invoke(unsafe, FileDescriptor.class.getDeclaredField("closed")), true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            end.close();
        }
    }

    /** A sink application's configuration: its data type. */
    @Implements(BluetoothHealthAppConfiguration.class)
    public static class Configuration {
        int dataType;

        @Implementation
        protected int getDataType() {
            return dataType;
        }
    }

    /** The adapter's HEALTH profile proxy: the service connects after getProfileProxy returns. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
            if (profile != BluetoothProfile.HEALTH) return super.getProfileProxy(context, listener, profile);
            BluetoothHealth proxy = ReflectionHelpers.callConstructor(BluetoothHealth.class);
            new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(profile, proxy));
            return true;
        }

        @Implementation
        @Override
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEALTH) super.closeProfileProxy(profile, proxy);
        }
    }
}
