package stub;

/*
 * Stand-in for a personal health device that speaks IEEE 11073-20601 as an agent, over
 * any byte channel (an HDP channel, USB PHDC bulk transfers): it plays a blood-pressure monitor
 * (IEEE 11073-10407, standard configuration 0x02BC) or a weigh scale (10415, 0x05DC).
 *  - associate() sends the AARQ (protocol version 1, MDER, agent, its system id and config id);
 *  - receive(apdu) takes an APDU from the manager: an AARE "accepted-unknown-config" makes it send
 *    its configuration report, an AARE "accepted" means the manager knew the configuration (none is
 *    sent); it answers a GET of the MDS (system type, model, system id, configuration id,
 *    production specification, time info with the set-clock capability, its clock) and the
 *    Set-Time action, answers an RLRQ with an RLRE and goes unassociated on an ABRT;
 *  - measure(values) sends a fixed-format observation scan with the values it is given (blood
 *    pressure: systolic, diastolic, mean mmHg and pulse bpm; scale: body mass in kg) stamped with
 *    its clock (set by the manager); measureAt(time, values) one it stored earlier;
 *  - send(bytes) puts any bytes on the channel (e.g. an APDU type the manager does not know).
 * APDUs are written with the project's MDER encoder (d.b.c.a.mder) and app.asn types and read with
 * app.asn.TagChoice.
 */

import app.asn.ChoiceIdentifier;
import app.asn.Component;
import app.asn.CountField;
import app.asn.DataBlock;
import app.asn.DeviceCode;
import app.asn.Envelope;
import app.asn.ExtendedRecord;
import app.asn.Int32;
import app.asn.IntValue;
import app.asn.MarkedBlock;
import app.asn.OctetString;
import app.asn.Pair;
import app.asn.SmallValue;
import app.asn.TagChoice;
import app.asn.TagValue2;
import app.asn.Tagged;
import app.asn.Version;
import app.asn.Wrapper;
import app.asn.BaseRecord;
import app.asn.DigestWrapper;
import app.attribute.AttributeFactories;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.Consumer;

public final class Agent20601 {

    /** The device played: specialization, standard configuration id, its objects. */
    public enum Kind {
        BLOOD_PRESSURE(0x1007, 0x02BC, "BP-700"),
        WEIGH_SCALE(0x100F, 0x05DC, "WS-300");

        final int specialization;
        final int configId;
        final String model;

        Kind(int specialization, int configId, String model) {
            this.specialization = specialization;
            this.configId = configId;
            this.model = model;
        }
    }

    /** The channel towards the manager. */
    public interface Link {
        void send(byte[] apdu) throws IOException;
    }

    public enum State { UNASSOCIATED, ASSOCIATING, CONFIGURING, OPERATING }

    public static final String MANUFACTURER = "Stand-in Medical";
    public static final String SERIAL = "SN-0042";
    public static final String HW_REVISION = "HW-3";

    private final Kind kind;
    private final byte[] systemId;
    private final Link link;
    private State state = State.UNASSOCIATED;
    private int invokeId;
    private int scanReportNo;
    private Calendar clock = Calendar.getInstance();
    private long clockSetAt = System.currentTimeMillis();

    public volatile int configReportsSent;
    public volatile int getsAnswered;
    public volatile int abortsReceived;
    public volatile int aareResult = -1;
    public volatile Calendar timeSet;

    public Agent20601(Kind kind, byte[] systemId, Link link) {
        this.kind = kind;
        this.systemId = systemId.clone();
        this.link = link;
    }

    /** The agent's clock; the manager sets it with the Set-Time action. */
    private void setClock(Calendar clock) {
        this.clock = (Calendar) clock.clone();
        clockSetAt = System.currentTimeMillis();
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized void associate() throws IOException {
        MderEncoder e = new MderEncoder();
        e.writeUInt16(0xE200);
        Span apdu = e.beginNested();
        e.writeUInt32(0x80000000L);                 // assoc-version 1
        e.writeUInt16(1);                           // data-proto-list: one proposal
        Span list = e.beginNested();
        new ChoiceIdentifier(new ExtendedRecord(    // data-proto-id 20601, PhdAssociationInformation
                new CountField(0x80000000), new IntValue(0xA000), new Int32(0x80000000), new Version(0),
                new Int32(0x00800000), new OctetString(systemId), new SmallValue(kind.configId),
                new DataBlock(new IntValue(0x0001), new BaseRecord(1), new BaseRecord(0)),
                new Component())).encode(e);
        e.endNested(list);
        e.endNested(apdu);
        state = State.ASSOCIATING;
        link.send(e.toByteArray());
    }

    public synchronized void receive(byte[] bytes) throws IOException {
        TagChoice apdu = new TagChoice(new MderDecoder(bytes));
        if (apdu.body instanceof Pair) {
            aareResult = ((Pair) apdu.body).first.value;
            if (aareResult == 0) {
                state = State.OPERATING;
            } else if (aareResult == 3) {
                state = State.CONFIGURING;
                sendConfigReport();
            } else {
                state = State.UNASSOCIATED;
            }
        } else if (apdu.body instanceof Tagged) {
            abortsReceived++;
            state = State.UNASSOCIATED;
        } else if (apdu.body instanceof DigestWrapper) {
            link.send(encode(new TagChoice(new Wrapper(new TagValue2(0)))));
            state = State.UNASSOCIATED;
        } else if (apdu.body instanceof MarkedBlock) {
            receivePrst(bytes);
        }
    }

    /** The data APDU: invoke id and choice, then the choice's own fields. */
    private void receivePrst(byte[] bytes) throws IOException {
        MderDecoder d = new MderDecoder(bytes);
        d.readUInt16();                             // 0xE700
        d.readUInt16();
        d.readUInt16();
        int invoke = d.readUInt16();
        int choice = d.readUInt16();
        d.readUInt16();
        int handle = d.readUInt16();
        switch (choice) {
            case 0x0103:                            // roiv-cmip-get
                getsAnswered++;
                sendPrst(invoke, 0x0203, e -> {
                    e.writeUInt16(handle);
                    mdsAttributes(e);
                });
                break;
            case 0x0107: {                          // roiv-cmip-confirmed-action
                int action = d.readUInt16();
                d.readUInt16();
                if (action == 0x0C17) {             // MDC_ACT_SET_TIME
                    byte[] dateTime = d.readBytes(8);
                    setClock(AttributeFactories.toCalendar(new app.asn.EightFieldGroup(new MderDecoder(dateTime))));
                    timeSet = (Calendar) clock.clone();
                }
                sendPrst(invoke, 0x0207, e -> {
                    e.writeUInt16(handle);
                    e.writeUInt16(action);
                    e.writeUInt16(0);
                });
                break;
            }
            case 0x0201: {                          // rors-cmip-confirmed-event-report
                d.readUInt32();
                int eventType = d.readUInt16();
                d.readUInt16();
                if (eventType == 0x0D1C && state == State.CONFIGURING) {
                    d.readUInt16();
                    state = d.readUInt16() == 0 ? State.OPERATING : State.UNASSOCIATED;
                }
                break;
            }
            default:
                break;
        }
    }

    /** Sends a fixed-format scan report with the given values (see the header), stamped now. */
    public synchronized void measure(Number... values) throws IOException {
        measureAt(now(), values);
    }

    private Calendar now() {
        Calendar now = (Calendar) clock.clone();
        now.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - clockSetAt));
        return now;
    }

    /** The same for a reading the device took (and stored) at the given time of its clock. */
    public synchronized void measureAt(Calendar time, Number... values) throws IOException {
        final int report = scanReportNo++;
        sendEventReport(0x0D1D, e -> {
            e.writeUInt16(0xF000);                  // data-req-id: agent-initiated
            e.writeUInt16(report);
            boolean bp = kind == Kind.BLOOD_PRESSURE;
            e.writeUInt16(bp ? 2 : 1);
            Span scans = e.beginNested();
            e.writeUInt16(1);
            Span first = e.beginNested();
            if (bp) {
                e.writeUInt16(3);                   // compound basic value: systolic, diastolic, mean
                Span compound = e.beginNested();
                for (int i = 0; i < 3; i++) {
                    e.writeUInt16(sfloat(values[i]));
                }
                e.endNested(compound);
            } else {
                e.writeUInt32(mderFloat(values[0]));
            }
            AttributeFactories.toDateTime(time).encode(e);
            e.endNested(first);
            if (bp) {
                e.writeUInt16(2);
                Span second = e.beginNested();
                e.writeUInt16(sfloat(values[3]));
                AttributeFactories.toDateTime(time).encode(e);
                e.endNested(second);
            }
            e.endNested(scans);
        });
    }

    public void send(byte[] raw) throws IOException {
        link.send(raw);
    }

    private void sendConfigReport() throws IOException {
        configReportsSent++;
        sendEventReport(0x0D1C, e -> {
            e.writeUInt16(kind.configId);
            boolean bp = kind == Kind.BLOOD_PRESSURE;
            e.writeUInt16(bp ? 2 : 1);
            Span objects = e.beginNested();
            if (bp) {
                numeric(e, 1, 0x4A04, 0x0F20, 0x0A75, 10,
                        ava(0x0A73, x -> { x.writeUInt8(3); x.writeUInt8(3); }),         // compound, 3 values
                        ava(0x0A76, x -> {                                             // MDC_ATTR_ID_PHYSIO_LIST
                            x.writeUInt16(3);
                            Span ids = x.beginNested();
                            x.writeUInt16(0x4A05);
                            x.writeUInt16(0x4A06);
                            x.writeUInt16(0x4A07);
                            x.endNested(ids);
                        }));
                numeric(e, 2, 0x482A, 0x0AA0, 0x0A4C, 2);
            } else {
                numeric(e, 1, 0xE140, 0x06C3, 0x0A56, 4);
            }
            e.endNested(objects);
        });
    }

    /** A numeric object: type (partition SCADA), spec small, unit, value map (value, abs time stamp). */
    private static void numeric(MderEncoder e, int handle, int type, int unit, int valueId, int valueLength,
                                Envelope... more) {
        e.writeUInt16(6);                           // MDC_MOC_VMO_METRIC_NU
        e.writeUInt16(handle);
        e.writeUInt16(4 + more.length);
        Span attributes = e.beginNested();
        ava(0x092F, x -> { x.writeUInt16(2); x.writeUInt16(type); }).encode(e);
        ava(0x0A46, x -> x.writeUInt16(0xF040)).encode(e);
        ava(0x0996, x -> x.writeUInt16(unit)).encode(e);
        ava(0x0A55, x -> {
            x.writeUInt16(2);
            Span map = x.beginNested();
            x.writeUInt16(valueId);
            x.writeUInt16(valueLength);
            x.writeUInt16(0x0990);                  // MDC_ATTR_TIME_STAMP_ABS
            x.writeUInt16(8);
            x.endNested(map);
        }).encode(e);
        for (Envelope m : more) {
            m.encode(e);
        }
        e.endNested(attributes);
    }

    private void mdsAttributes(MderEncoder e) {
        e.writeUInt16(7);
        Span list = e.beginNested();
        ava(0x0A5A, x -> {                          // system type spec list
            x.writeUInt16(1);
            Span types = x.beginNested();
            x.writeUInt16(kind.specialization);
            x.writeUInt16(1);
            x.endNested(types);
        }).encode(e);
        ava(0x0928, x -> {                          // system model: manufacturer, model number
            x.writeLengthPrefixed(MANUFACTURER.getBytes(StandardCharsets.US_ASCII));
            x.writeLengthPrefixed(kind.model.getBytes(StandardCharsets.US_ASCII));
        }).encode(e);
        new Envelope(new DeviceCode(0x0984), new OctetString(systemId)).encode(e);
        ava(0x0A44, x -> x.writeUInt16(kind.configId)).encode(e);
        ava(0x092D, x -> {                          // production specification
            x.writeUInt16(2);
            Span specs = x.beginNested();
            x.writeUInt16(1);                       // serial-number
            x.writeUInt16(0);
            x.writeLengthPrefixed(SERIAL.getBytes(StandardCharsets.US_ASCII));
            x.writeUInt16(3);                       // hw-revision
            x.writeUInt16(0);
            x.writeLengthPrefixed(HW_REVISION.getBytes(StandardCharsets.US_ASCII));
            x.endNested(specs);
        }).encode(e);
        ava(0x0A45, x -> {                          // MDS time info: real-time clock, set-clock, set me
            x.writeUInt16(0xC010);
            x.writeUInt16(0);
            x.writeUInt32(0);
            x.writeUInt16(100);
            x.writeUInt16(0);
            x.writeUInt32(0);
        }).encode(e);
        ava(0x0987, x -> AttributeFactories.toDateTime(now()).encode(x)).encode(e);
        e.endNested(list);
    }

    private void sendEventReport(int eventType, Consumer<MderEncoder> info) throws IOException {
        sendPrst(invokeId++, 0x0101, e -> {         // roiv-cmip-confirmed-event-report
            e.writeUInt16(0);                       // the MDS
            e.writeUInt32(0xFFFFFFFFL);             // event time: none
            e.writeUInt16(eventType);
            Span body = e.beginNested();
            info.accept(e);
            e.endNested(body);
        });
    }

    private void sendPrst(int invoke, int choice, Consumer<MderEncoder> body) throws IOException {
        MderEncoder e = new MderEncoder();
        e.writeUInt16(0xE700);
        Span apdu = e.beginNested();
        Span data = e.beginNested();
        e.writeUInt16(invoke);
        e.writeUInt16(choice);
        Span message = e.beginNested();
        body.accept(e);
        e.endNested(message);
        e.endNested(data);
        e.endNested(apdu);
        link.send(e.toByteArray());
    }

    private static Envelope ava(int id, Consumer<MderEncoder> value) {
        MderEncoder x = new MderEncoder();
        value.accept(x);
        return new Envelope(new DeviceCode(id), x.toByteArray());
    }

    private static byte[] encode(TagChoice apdu) {
        MderEncoder e = new MderEncoder();
        apdu.encode(e);
        return e.toByteArray();
    }

    /** SFLOAT: 4-bit exponent, 12-bit mantissa. */
    static int sfloat(Number value) {
        BigDecimal d = new BigDecimal(value.toString()).stripTrailingZeros();
        d = d.scale() < 0 ? d.setScale(0) : d;
        return ((-d.scale() & 0xF) << 12) | (d.unscaledValue().intValue() & 0x0FFF);
    }

    /** FLOAT: 8-bit exponent, 24-bit mantissa. */
    static long mderFloat(Number value) {
        BigDecimal d = new BigDecimal(value.toString()).stripTrailingZeros();
        d = d.scale() < 0 ? d.setScale(0) : d;
        return (((long) -d.scale() & 0xFF) << 24) | (d.unscaledValue().intValue() & 0xFFFFFF);
    }
}
