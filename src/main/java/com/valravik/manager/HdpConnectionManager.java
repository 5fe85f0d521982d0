/*
 * Connects a health-device agent stack to PhdManager2. The constructor builds one Nexus agent from
 * the configuration's sequence, and getConnectionCallback hands out the factory that opens a
 * Session for each accepted channel. Two maps link each Session to its PhdInformation, bound when
 * the session first leaves DISCONNECTED, and to its MdsIntermediary, stored after a GET response
 * is decoded. Observation scans are translated only once that intermediary exists, so the GET
 * response must come first. State changes are forwarded as status events, and leaving a session
 * ends its workaround thread and drops both map entries.
 */
package com.valravik.manager;

import android.os.Build;
import android.util.Log;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.TimeStruct;

import mds.metric.MetricDecoder;
import medical.phd.MetricTranslator;
import app.asn.Codec;
import app.asn.DeviceCodeTable;
import app.asn.EntryIterable;
import app.asn.SchemaProvider;
import app.asn.Visitor;
import app.agent.image.ConnectionState;
import app.agent.image.Nexus;
import d.b.c.a.session.Channel;
import d.b.c.a.session.Session;
import d.b.c.a.session.SessionFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HdpConnectionManager {
    private static final String logTag = "com.valravik.manager.i0";

    private final Nexus<?> agent;
    private final ObservationInfo config;
    /**
     * Both locks are static, so every instance shares them; mapLock guards the two maps and
     * measurementLock guards workaroundThread.
     */
    private static final Object mapLock = new Object();
    private static final Object measurementLock = new Object();
    /**
     * Plain HashMaps, touched only inside synchronized (mapLock) blocks below.
     */
    private final HashMap<Session, MdsIntermediary> mdsIntermediaries = new HashMap<>();
    private final HashMap<Session, PhdInformation> phdInformations = new HashMap<>();
    /**
     * At most one delayed disconnect thread exists at a time; it is set and cleared only while
     * measurementLock is held.
     */
    MotoDisconnectWorkaround workaroundThread = null;

    /**
     * Reads the agent field when a channel arrives, so the constructor has already assigned it.
     */
    private final SessionFactory connectionCallback = new SessionFactory() {
        @Override
        public Session createSession(Channel channel) {
            Log.i(logTag, "HH2: Accepting a connection from device with address " + channel.getName());
            return agent.createSession(channel);
        }
    };

    /**
     * Field initializers run before this body, so stateCallback and configurationCallback are
     * already built when passed to the agent.
     */
    public HdpConnectionManager(ObservationInfo config) {
        this.config = config;
        // The upper 24 bits of the sequence and its lower 40 bits are passed separately; configurationCallback keeps the agents' configurations.
        final Nexus<?> agent = new Nexus<>(
                (int) (0xFFFFFFL & (config.getSequence() >>> 40)),
                0xFFFFFFFFFFL & config.getSequence(),
                "Acme Example AHD",
                stateCallback,
                configurationCallback,
                null);
        this.agent = agent;
    }

    /**
     * Static switches on Nexus, so one flag sets both modes for every agent in the process.
     */
    static void configureLogging(boolean logVerbose) {
        Nexus.setStrictMode(logVerbose);
        Nexus.setExtended(logVerbose);
    }

    /**
     * Both methods build the same key from the array's contents plus the offset. For bytes {1, 2}
     * at offset 0 the key is "[1, 2]0", so a lookup succeeds only for equal bytes and the same
     * offset. Otherwise ConcurrentHashMap.get returns null.
     */
    final Codec configurationCallback = new Codec() {
        // The agents' configurations, wrapped by the stack, keyed by system id and config id.
        private final Map<String, byte[]> configurations = new ConcurrentHashMap<>();

        @Override
        public void encryptInPlace(final byte[] dst, final int off, final byte[] key) {
            Log.i(logTag, "HH2: Configuration received. Saving it");
            configurations.put(Arrays.toString(dst) + off, key);
        }

        @Override
        public byte[] transform(final byte[] src, final int off) {
            Log.d(logTag, "HH2: AARQ received. Check for stored configuration here");

            return configurations.get(Arrays.toString(src) + off);
        }
    };

    final Visitor stateCallback = new Visitor() {

        // Stays 0 until the first GET response; observation scans compare against it to tell a
        // stored measurement from a fresh one.
        long lastGetResponseTime = 0;

        // Always returns 0; the length check only decides whether to log.
        @Override
        public int visitRequest(final Session device, final SchemaProvider data) {
            if (data.getSchema().getLength() == DeviceCodeTable.CODE_18 || data.getSchema().getLength() == DeviceCodeTable.CODE_19) {
                Log.i(logTag, "HH2: mOXP wants to enable a scanner. Allowing that process.");
            }

            return 0;
        }

        @Override
        public void visitPair(final Session device, final ConnectionState oldState,
                              final ConnectionState newState) {
            final String myMessage =
                    "20601 state has changed from " + oldState.toString() + " to "
                            + newState.toString();
            Log.i(logTag, myMessage);

            // On association the first listed PhdInformation whose device name contains the
            // channel name is bound to the session. If none matches, nothing is stored and later
            // events for this session carry null information.
            if (oldState == ConnectionState.DISCONNECTED &&
                    newState == ConnectionState.UNASSOCIATED) {
                for (PhdInformation tmp : PhdManager2.getPhdList()) {
                    if (tmp.getDeviceName().contains(device.getChannel().getName())) {
                        synchronized (mapLock) {
                            phdInformations.put(device, tmp);
                        }

                        PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.CONNECTED, tmp, "");

                        break;
                    }
                }
            }

            // Any entry into OPERATING queues the ready event, with whatever information was
            // bound, possibly null.
            if (oldState != ConnectionState.OPERATING &&
                (newState == ConnectionState.OPERATING)) {
                PhdInformation readyInformation;
                synchronized (mapLock) {
                    readyInformation = phdInformations.get(device);
                }
                PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MEASUREMENT_TRANSFER_READY,
                        readyInformation, "");
            }

            if (newState == ConnectionState.DISCONNECTED ||
                    newState == ConnectionState.UNASSOCIATED) {
                // Skipping when the old state is DISCONNECTED keeps the DISCONNECTED to
                // UNASSOCIATED step from tearing down the entry the first branch just stored.
                if (oldState != ConnectionState.DISCONNECTED) {
                    // Remove assoc. data
                    synchronized (measurementLock) {
                        if (null != workaroundThread && workaroundThread.matchesDevice(device)) {
                            // Interrupting wakes the sleeping thread before it disconnects; its
                            // run method then returns without calling disconnect.
                            workaroundThread.interrupt();
                            workaroundThread = null;
                        }
                    }

                    MdsIntermediary closingIntermediary;
                    PhdInformation closingInformation;
                    // Values are read under the lock, and the manager is called outside it.
                    // Removal happens last, so the events still get the values read here. The
                    // intermediary may be null if no GET response was ever decoded.
                    synchronized (mapLock) {
                        closingIntermediary = mdsIntermediaries.get(device);
                        closingInformation = phdInformations.get(device);
                    }
                    PhdManager2.disconnectIntermediary(closingIntermediary);
                    PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.DISCONNECTED,
                            closingInformation, "");

                    synchronized (mapLock) {
                        mdsIntermediaries.remove(device);
                        phdInformations.remove(device);
                    }
                }
            }
        }

        @Override
        public int visitMetric(final Session device, final EntryIterable data) {
            try {
                // Observation scans carry measurements; GET responses carry the MDS attributes.
                if (!data.hasMore()) {
                    Log.i(logTag, "HH2: 11073 Observation Scan received");
                    // Holding measurementLock for the whole translation serializes scans with each
                    // other and with the workaround teardown in visitPair.
                    synchronized (measurementLock) {
                        MdsIntermediary mdsIntermediary = null;
                        synchronized (mapLock) {
                            mdsIntermediary = mdsIntermediaries.get(device);
                        }
                        // A scan that arrives before its GET response has been decoded is dropped
                        // here.
                        if(mdsIntermediary == null){
                            Log.e(logTag, "HH2: MDS intermediary was not initialized, cannot process measurement");
                            return 0;
                        }
                        List measurements = new MetricTranslator(device, data,
                                mdsIntermediary, TimeStruct.now()).translate();

                        PhdManager2.sendMetrics(measurements, mdsIntermediary);
                        Log.i(logTag, "HH2: There are " + measurements.size() + " new measurements from translator");

                        // The workaround starts only on matching handset models, only for a
                        // non-empty device name, and only when no workaround thread is already
                        // running.
                        if(measurements.size() > 0 &&
                                Build.MODEL.contains("Moto E") &&
                                workaroundThread == null &&
                                !mdsIntermediary.getDeviceName().isEmpty()) {
                            String deviceName = mdsIntermediary.getDeviceName();
                            boolean doIt = false;
                            // Default wait of 5000 ms; the second device-name match shortens it to
                            // 2000 ms.
                            int delay = 5000;

                            if(deviceName.contains("Nonin_Medical")) {
                                // A scan within 1000 ms of the last GET response is treated as a
                                // stored measurement. For example, a GET at t = 10000 ms and a
                                // scan at 10400 ms gives 400 < 1000, so it is skipped; a scan at
                                // 11500 ms starts the thread.
                                if(System.currentTimeMillis() - lastGetResponseTime < 1000) {
                                    Log.d(logTag, "Skip E4 Moto workaround for " + deviceName +
                                            " here; temp. stored measurement!");
                                } else {
                                    Log.d(logTag, "E4 Moto workaround for Nonin_Medical");
                                    doIt = true;
                                }
                            } else if(deviceName.contains("UA-767PBT-C")) {
                            	if (System.currentTimeMillis() - lastGetResponseTime < 1000) 
                            	{
                                    Log.d(logTag, "Skip E4 Moto workaround for " + deviceName + " here; temp. stored measurement!");
								} 
                            	else 
                            	{
                                    Log.d(logTag,
                                            "E4 Moto workaround for " + deviceName);
                                    doIt = true;
                                    delay = 2000;
								}
                            } else {
                                Log.d(logTag, "Skip E4 Moto workaround for " + deviceName);
                            }

                            if (doIt) {
                                Log.i(logTag, "Starting workaround for Moto E4 blocking of HDP device" +
                                        " disconnects");
                                workaroundThread = new MotoDisconnectWorkaround(device, delay);
                                workaroundThread.start();
                            }
                        }
                    }
                } else {
                    // The timestamp is set before decoding, so it is updated even if decoding
                    // later fails.
                    lastGetResponseTime = System.currentTimeMillis();
                    Log.i(logTag, "GET response received");
                    PhdInformation phdInformation = null;
                    MdsIntermediary mdsIntermediary = null;
                    synchronized (mapLock) {
                        phdInformation = phdInformations.get(device);
                    }
                    try {
                        PhdInformation.TransportType transportType = PhdInformation.TransportType.HDP;
                        // The channel name picks the transport: a ':' means HDP and also passes
                        // the channel's name and description to the decoder, a '.' means TCP, and
                        // anything else means USB. A name with both characters counts as HDP
                        // because ':' is tested first.
                        if (device.getChannel().getName().contains(":")) {
                            mdsIntermediary = new MetricDecoder(data,
                                    agent.getCalendar(device), config)
                                    .withDeviceKey(device.getChannel().getName())
                                    .withDeviceLabel(device.getChannel().getDescription())
                                    .getMds();
                        }else if(device.getChannel().getName().contains(".")) { // TCP/IP
                            transportType = PhdInformation.TransportType.TCP;
                        } else {
                            transportType = PhdInformation.TransportType.USB;
                        }
                        // For TCP and USB no intermediary was built above, so it is decoded here
                        // without key or label.
                        if(mdsIntermediary == null){
                            mdsIntermediary = new MetricDecoder(data,
                                    agent.getCalendar(device), config).getMds();
                        }
                        // With no PhdInformation bound at association, the details are not copied,
                        // but the event and the registration below still happen.
                        if(phdInformation != null){
                            phdInformation.setTransportType(transportType);
                            phdInformation.setModelNumber(mdsIntermediary.getSerialNumber());
                            phdInformation.setManufacturerName(mdsIntermediary.getDeviceName());
                            phdInformation.setSerialNumber(mdsIntermediary.getHardwareVersion());
                            phdInformation.setFirmwareRevision(mdsIntermediary.getLocation());
                            phdInformation.setHardwareRevision(mdsIntermediary.getModelName());
                            phdInformation.setSoftwareRevision(mdsIntermediary.getDeviceDescription());
                            phdInformation.setSystemId(mdsIntermediary.getSystemId());
                        }
                        PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.MDS_DONE, phdInformation, "");
                        PhdManager2.connectIntermediary(mdsIntermediary);
                        // Stored last, so later scans find the intermediary only after the
                        // MDS_DONE event has been queued and connectIntermediary has been called.
                        // If the decoder throws IllegalArgumentException, nothing is stored and
                        // scans for this session are dropped.
                        synchronized (mapLock) {
                            mdsIntermediaries.put(device, mdsIntermediary);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(logTag, "HH2: Creating the MdsIntermediary failed. Reason: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                Log.e(logTag, "HH2: " + e.toString());
                Log.e(logTag, Arrays.toString(e.getStackTrace()));
            }

            return 0;
        }
    };

    SessionFactory getConnectionCallback() {
        return connectionCallback;
    }

    /**
     * Sleeps for the given delay, then disconnects the session's channel itself.
     */
    static class MotoDisconnectWorkaround extends Thread{
        private final Session device;
        private final int delayMillis;

        public MotoDisconnectWorkaround(Session device, int delayMillis) {
            this.device = device;
            this.delayMillis = delayMillis;
        }

        public boolean matchesDevice(Session deviceCheck){
            // Compares only hash codes, not the sessions' equality.
            return device.hashCode() == deviceCheck.hashCode();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delayMillis);

                Log.i(logTag, "HH2: Invoking workaround HDP disconnect for the Moto E4");
                // The cast succeeds only when the session's channel is an HdpConnection.
                final HdpConnection connection = (HdpConnection) device.getChannel();
                connection.disconnect();
            } catch (InterruptedException e) {
                // Interruption comes from the teardown in visitPair; printing the trace and
                // returning skips the disconnect.
                e.printStackTrace();
            }

        }
    }
}
