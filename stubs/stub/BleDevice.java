/*
 * Stand-in for a Bluetooth Low Energy personal health device: a blood pressure
 * monitor, glucose meter, health thermometer, heart rate sensor, pulse oximeter or weight scale,
 * played on Robolectric's Bluetooth shadows inside a Robolectric test.
 *
 *   BleDevice bp = new BleDevice(BleDevice.Kind.BLOOD_PRESSURE, "C0:00:00:00:00:01", "BP Monitor");
 *   bp.measure("120", "80", "93", "72").advertise();
 *
 * advertise(): flags, the kind's service UUID and the name, as a ScanResult before the adapter's LE
 * scanner (ShadowBluetoothLeScanner): scans running now hear it at once, later scans when they
 * start. A connectGatt to its address (ShadowBluetoothDevice's connection interceptor) comes up
 * from the device's own thread; discovery (ShadowBluetoothGatt) offers the kind's service with its
 * measurement and feature characteristics (glucose also RACP 0x2A52), Device Information 0x180A,
 * Current Time 0x1805 where the table says so, and Generic Attribute 0x1801 with Service Changed.
 * Reads answer the values; a Current Time write sets the device clock (an hour slow until then);
 * CCC writes subscribe, until the link ends. measure(values) encodes one measurement in the
 * Bluetooth SIG format of the kind (value order in the table) and sends it once the gateway has
 * subscribed; a glucose meter stores it as a record instead, sent on an RACP "report all" before
 * the RACP response ("delete all" clears them). serviceChanged() indicates Service Changed
 * (0x2A05) for all handles.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BleDevice {

    /** One row per kind: service, measurement characteristic, indicated?, feature/type, its value, Current Time. */
    public enum Kind {
        BLOOD_PRESSURE(0x1810, 0x2A35, true, 0x2A49, new byte[]{0, 0}, true),        // systolic, diastolic, mean (mmHg), pulse
        GLUCOSE(0x1808, 0x2A18, false, 0x2A51, new byte[]{0, 0}, true),              // concentration (mg/dL, capillary, finger)
        THERMOMETER(0x1809, 0x2A1C, true, 0x2A1D, new byte[]{6}, false),             // temperature (Celsius); type: mouth
        HEART_RATE(0x180D, 0x2A37, false, 0x2A38, new byte[]{1}, false),             // heart rate (bpm); location: chest
        PULSE_OXIMETER(0x1822, 0x2A5E, true, 0x2A60, new byte[]{3, 0, 0, 0, 0, 0, 0}, false), // SpO2 (%), pulse rate (spot-check)
        WEIGHT_SCALE(0x181D, 0x2A9D, true, 0x2A9E, new byte[]{0, 0, 0, 0}, true);    // weight (kg, SI)

        final int service, measurement, feature;
        final boolean indicated, currentTime;
        final byte[] featureValue;

        Kind(int service, int measurement, boolean indicated, int feature, byte[] featureValue, boolean currentTime) {
            this.service = service;
            this.measurement = measurement;
            this.indicated = indicated;
            this.feature = feature;
            this.featureValue = featureValue;
            this.currentTime = currentTime;
        }
    }

    private static final int RACP = 0x2A52, CURRENT_TIME = 0x2A2B, SERVICE_CHANGED = 0x2A05, CCC = 0x2902;

    private final Kind kind;
    private final BluetoothDevice device;
    private final String name;
    private final ScheduledExecutorService radio;
    private final List<byte[]> pending = new ArrayList<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final AtomicInteger discoveries = new AtomicInteger();
    private volatile long clockOffset = -3_600_000L;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private int sequence;

    public BleDevice(Kind kind, String address, String name) {
        this.kind = kind;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BleDevice " + address);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** Takes one measurement; it is sent (or stored, glucose) as described at the top. */
    public synchronized BleDevice measure(String... values) {
        pending.add(encode(values));
        if (kind != Kind.GLUCOSE && subscribed.contains(uuid(kind.measurement))) radio.schedule(this::sendPending, 50, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Puts the advertisement before the LE scanner; see the top. */
    public BleDevice advertise() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2); ad.write(1); ad.write(6);
        ad.write(3); ad.write(3); u16(ad, kind.service);
        ad.write(n.length + 1); ad.write(9); ad.write(n, 0, n.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        return this;
    }

    /** Indicates Service Changed for the whole handle range. */
    public void serviceChanged() {
        radio.schedule(() -> send(uuid(0x1801), uuid(SERVICE_CHANGED), new byte[]{1, 0, (byte) 0xFF, (byte) 0xFF}), 50, TimeUnit.MILLISECONDS);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** GATT connections the gateway opened to this device. */
    public int connections() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    /** Service discoveries answered on the current connection. */
    public int discoveries() {
        return discoveries.get();
    }

    public boolean subscribed() {
        return subscribed.contains(uuid(kind.measurement));
    }

    /** Device clock minus the phone's clock. */
    public long clockOffsetMillis() {
        return clockOffset;
    }

    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        subscribed.clear();
        discoveries.set(0);
        BluetoothGattService own = service(kind.service);
        own.addCharacteristic(characteristic(kind.measurement, kind.indicated ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
        own.addCharacteristic(characteristic(kind.feature, BluetoothGattCharacteristic.PROPERTY_READ, kind.featureValue));
        if (kind == Kind.GLUCOSE) own.addCharacteristic(characteristic(RACP, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null));
        BluetoothGattService info = service(0x180A);
        String[] texts = {"Stand-in Health", kind.name(), device.getAddress().replace(":", ""), "1.0"};
        for (int i = 0; i < texts.length; i++) {
            info.addCharacteristic(characteristic(new int[]{0x2A29, 0x2A24, 0x2A25, 0x2A26}[i], BluetoothGattCharacteristic.PROPERTY_READ, texts[i].getBytes(StandardCharsets.UTF_8)));
        }
        BluetoothGattService attribute = service(0x1801);
        attribute.addCharacteristic(characteristic(SERVICE_CHANGED, BluetoothGattCharacteristic.PROPERTY_INDICATE, null));
        List<BluetoothGattService> services = new ArrayList<>(List.of(own, info, attribute));
        if (kind.currentTime) {
            BluetoothGattService time = service(0x1805);
            time.addCharacteristic(characteristic(CURRENT_TIME, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, currentTime()));
            services.add(time);
        }
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        gatt = newGatt;
        radio.schedule(() -> shadow.notifyConnection(device.getAddress()), 50, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattService service(int shortUuid) {
        return new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(int shortUuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid(CCC), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) c.setValue(value);
        return c;
    }

    private void send(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private synchronized void sendPending() {
        for (byte[] value : pending) send(uuid(kind.service), uuid(kind.measurement), value);
        pending.clear();
    }

    /** The RACP answers of a glucose meter: report all (records, then the response) and delete all. */
    private synchronized void racp(byte[] request) {
        if (!subscribed.contains(uuid(RACP))) return;   // the link has ended: no indications
        int op = request[0] & 0xFF;
        int result = op == 1 && request[1] == 1 ? (pending.isEmpty() ? 6 : 1) : op == 2 && request[1] == 1 ? 1 : 2;
        if (op == 1 && result == 1) for (byte[] record : pending) send(uuid(kind.service), uuid(kind.measurement), record);
        if (op == 2 && result == 1) pending.clear();
        send(uuid(kind.service), uuid(RACP), new byte[]{6, 0, (byte) op, (byte) result});
    }

    private Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    private byte[] currentTime() {
        Calendar c = clock();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        dateTime(o, c);
        o.write((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        o.write(0);
        o.write(0);
        return o.toByteArray();
    }

    private byte[] encode(String[] v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        switch (kind) {
            case BLOOD_PRESSURE: // flags: mmHg, time stamp, pulse rate
                o.write(0x06);
                for (int i = 0; i < 3; i++) sfloat(o, v[i], 0);
                dateTime(o, clock());
                sfloat(o, v[3], 0);
                break;
            case GLUCOSE: // flags: concentration in kg/L; sequence, base time, 1 mg/dL = 1e-5 kg/L, type 1 at 1
                o.write(0x02);
                u16(o, ++sequence);
                dateTime(o, clock());
                sfloat(o, v[0], -5);
                o.write(0x11);
                break;
            case THERMOMETER: { // flags: Celsius; FLOAT
                BigDecimal d = new BigDecimal(v[0]);
                int m = d.unscaledValue().intValueExact();
                o.write(0x00);
                u16(o, m);
                o.write((m >> 16) & 0xFF);
                o.write(-d.scale());
                break;
            }
            case HEART_RATE: // flags: 8-bit rate
                o.write(0x00);
                o.write(Integer.parseInt(v[0]));
                break;
            case PULSE_OXIMETER: // flags: none; SpO2, PR
                o.write(0x00);
                sfloat(o, v[0], 0);
                sfloat(o, v[1], 0);
                break;
            case WEIGHT_SCALE: // flags: SI; 0.005 kg steps
                o.write(0x00);
                u16(o, new BigDecimal(v[0]).divide(new BigDecimal("0.005")).intValueExact());
                break;
        }
        return o.toByteArray();
    }

    private static void sfloat(ByteArrayOutputStream o, String value, int exponentShift) {
        BigDecimal d = new BigDecimal(value);
        u16(o, ((exponentShift - d.scale()) & 0xF) << 12 | (d.unscaledValue().intValueExact() & 0xFFF));
    }

    private static void dateTime(ByteArrayOutputStream o, Calendar c) {
        u16(o, c.get(Calendar.YEAR));
        o.write(c.get(Calendar.MONTH) + 1);
        o.write(c.get(Calendar.DAY_OF_MONTH));
        o.write(c.get(Calendar.HOUR_OF_DAY));
        o.write(c.get(Calendar.MINUTE));
        o.write(c.get(Calendar.SECOND));
    }

    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    /** The gateway's callback as the link delivers to it; writes and discoveries are the device's to answer. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) subscribed.clear();   // a link's subscriptions end with it
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            discoveries.incrementAndGet();
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (c.getUuid().equals(uuid(CURRENT_TIME))) {
                Calendar set = Calendar.getInstance();
                set.clear();
                set.set((value[0] & 0xFF) | (value[1] & 0xFF) << 8, value[2] - 1, value[3], value[4], value[5], value[6]);
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            }
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(uuid(RACP))) radio.schedule(() -> racp(value), 100, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
            UUID c = d.getCharacteristic().getUuid();
            if (on) subscribed.add(c); else subscribed.remove(c);
            app.onDescriptorWrite(g, d, status);
            if (on && kind != Kind.GLUCOSE && c.equals(uuid(kind.measurement))) radio.schedule(BleDevice.this::sendPending, 50, TimeUnit.MILLISECONDS);
        }
    }
}
