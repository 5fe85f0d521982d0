/*
 * Turns one MDS intermediary into HL7 v2 PCD-01 message strings, one per person that the resolver
 * assigns the metrics to. generateMessages builds the shared header OBX list and the extra
 * segments, groups each metric's OBX segments into containers keyed by Resolution, and then
 * stitches a message for each key. The containers map, the buffered UAC text and the message
 * counter are instance state carried between these steps. buildUac must be called before
 * generateMessages for its segment to appear, and the buffered UAC is cleared once messages are
 * built.
 */
package app.hl7.data;

import android.util.Log;

import app.lookup.CachedResolver;
import app.lookup.Resolution;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.TimeStruct;
import fhir.model.FhirCodes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Used to build collections of HL7v2 messages.
 */
public class Pcd01MessageBuilder {
    /**
     * Segments from the ObservationBuilder, set by buildMessages and written after the header OBX
     * list in every message of that call.
     */
    private List<ObxSegment> extraSegments;
    /**
     * Groups OBX segments per person; keys are matched through Resolution's equals and hashCode,
     * so metrics that resolve to equal Resolutions share one message.
     */
    private final HashMap<Resolution, ArrayList<ObxSegment>> containers;
    private String uacSegment;
    /**
     * Next message control ID; it goes up by one for each message built, so IDs run on across
     * calls on the same instance.
     */
    private int messageCounter;
    private static final String logTag = "d.b.i.i";

    /**
     * Static, so all builder instances share this one monitor around the containers map.
     */
    private static final Object lock = new Object();

    public Pcd01MessageBuilder(int messageCounter) {
        containers = new HashMap<>();
        uacSegment = "";
        this.messageCounter = messageCounter;
    }

    private void addToContainer(MetricIntermediary metric, CachedResolver resolver, long systemId, MdsIntermediary source) {
        synchronized (lock) {
            // The system ID is passed back as lowercase hex with no leading zeros, so a source ID
            // of "00FF" is looked up as "ff".
            final Resolution idx = resolver.resolve(Long.toHexString(systemId), null, metric.getMaxCode());
            // A null or empty resolution falls back to one shared "U" key, so every unresolved
            // metric lands in the same message.
            Resolution k = idx == null || idx.isEmpty() ? new Resolution(
                new Resolution.Code(FhirCodes.v2Table0004Urls[0], "U", "U"), null, null) : idx;

            ArrayList<ObxSegment> container;
            if (!containers.containsKey(k)) {
                Log.i(logTag, "Generating a new OBX container for new person " + k.getCode().getCode());
                container = new ArrayList<>();
                containers.put(k, container);
            }

            Log.i(logTag, "Returning the OBX container for person " + k.getCode().getCode());
            // Fetched again after the put, so both the new and the existing case end with the list
            // stored in the map.
            container = containers.get(k);

            final MetricObxBuilder obxBuilder = new MetricObxBuilder(metric);
            // A fresh MetricObxBuilder per metric, because that builder keeps its own segment
            // buffer and would repeat earlier segments if reused.
            container.addAll(obxBuilder.buildSegments(source));
        }
    }

    /**
     * Joins the integers with "~", so [3, 7] gives "3~7" and an empty list gives "".
     */
    private static String joinIntegers(List<Integer> container) {
        final StringBuilder sb = new StringBuilder();

        int i = 0;
        if (container.isEmpty()) {
            return sb.toString();
        }
        else {
            do {
                sb.append(container.get(i).intValue());
                sb.append("~"); // HL7:V2 repetition separator
                i++;
            }
            while (i < container.size());
        }
        return sb.substring(0, sb.length() - 1); // remove final delimiter
    }

    /**
     * Writes each service as its ordinal and wire name joined by "^", with services separated by
     * "~"; no services gives "".
     */
    private static String joinCodes(ObservationInfo source) {
        final StringBuilder sb = new StringBuilder();

        final List<ObservationInfo.ServiceType> codes = source.getServices();
        for (int i = 0; i < codes.size(); i++) {
            sb.append(codes.get(i).ordinal());
            sb.append("^");
            sb.append(codes.get(i).getWireName());
            sb.append("~");
        }

        if (!codes.isEmpty()) {
            return sb.substring(0, sb.length() - 1); // remove final delimiter
        }
        else {
            return "";
        }
    }

    private static ObxSegment buildAuthBodySegment() {
        final ObxSegment authBody = new ObxSegment(false, false, ValueType.CWE);
        authBody.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2682));
        authBody.setValue("2^auth-body-continua");

        return authBody;
    }

    /**
     * Stitches the final HL7 v2 message together.
     * @param segments List of OBX segments generated from the metrics of one person.
     */
    private String buildPcd01Message(List<ObxSegment> segments, Resolution container, ArrayList<ObxSegment> metadata, String filler) {
        final StringBuilder sb = new StringBuilder();

        Log.i(logTag, "Creating a PCD-01 message for person " + container.getCode().getCode() + " PCD-01 messages.");

        final Hl7MessageBuilder msgHeader = new Hl7MessageBuilder(filler);

        final TimeStruct ts = TimeStruct.fromCalendar(Calendar.getInstance());
        // Cuts the current time to 14 before normalizing, for the MSH timestamp.
        ts.truncateTo(14);
        msgHeader.setTimestamp(ts.getNormalized());

        msgHeader.setMessageControlId(Integer.toString(messageCounter));
        messageCounter++;

        sb.append(msgHeader.toMessage());

        // check UAC segment value -- may be empty
        if (uacSegment != null && !uacSegment.isEmpty()) {
            sb.append(uacSegment);
        }

        // PID and OBR segments
        final PidSegment pdi = new PidSegment(container);
        sb.append(pdi.toSegment());

        CodedValue codes = new CodedValue("EXAMPLE_AHD", "EXAMPLE AHD", filler);
        final ObrSegment order = new ObrSegment(codes.format());

        // append timestamp and extra fields as needed
        if (!segments.isEmpty()) {
            // OBR-7 takes the date-time of the first metric segment, and stays empty if that
            // segment has none.
            if (!segments.get(0).getDateTime().isEmpty()) {
                order.setTimestamp(segments.get(0).getDateTime());
            }
            // OBR-8 is set to the current time only when the person has more than one segment.
            if (segments.size() > 1) {
                order.setExtra(TimeStruct.now().getNormalized());
            }
        }
        sb.append(order.toSegment(1)); // set-ID of 1

        final Counters accumulator = new Counters();
        // With count and total both at -1, nextSubId gives the first metadata segment sub-ID "0"
        // and sets both counters to 0.
        accumulator.count = -1;
        accumulator.total = -1;

        long setId = 1L;

        // ObservationInfo metadata
        for (ObxSegment element : metadata) {
            sb.append(element.toObx(accumulator, setId));
            setId++;
        }

        // Resetting total to -1 makes the first extra segment get sub-ID "1" and starts a new
        // count of 1 for what follows.
        accumulator.count = 1;
        accumulator.total = -1;

        // Set IDs run on from the metadata segments, so OBX-1 counts up through all three lists
        // without restarting.
        for (ObxSegment element : extraSegments) {
            sb.append(element.toObx(accumulator, setId));
            setId++;
        }

        List<Integer> sampleValues = new ArrayList<>();

        for (ObxSegment element : segments) {
            // resolve referenced segments to their sub-IDs
            sampleValues.add(element.getSequenceNumber());
            if (element.getRepeatIds() != null) {
                String strValue = "";
                for (int rxId : element.getRepeatIds()) {
                    // lastIndexOf picks the latest segment so far with that sequence number; its
                    // sub-ID is only set once toObx has written it, so references resolve to
                    // segments that come before this one.
                    final int id = sampleValues.lastIndexOf(rxId);
                    if (id != -1) {
                        strValue += segments.get(id).getSubId() + "^";
                    }
                }
                // If no reference is found the value set by MetricObxBuilder stays as it is.
                if (!strValue.isEmpty()) {
                    strValue = strValue.substring(0, strValue.length() - 1); // remove trailing delimiter
                    element.setValue(strValue);
                }
            }

            // Written after the value is filled in, since toObx formats OBX-5 from it and assigns
            // this segment's own sub-ID.
            sb.append(element.toObx(accumulator, setId));
            setId++;
        }

        return sb.toString();
    }

    /**
     * Builds the metadata OBX list shared by every message in one call; when abbreviate is true
     * only the handle segment is returned.
     */
    private ArrayList<ObxSegment> buildHeaderSegments(boolean abbreviate, ObservationInfo source) {
        final ArrayList<ObxSegment> extras = new ArrayList<>();
        {
            final ObxSegment handle = new ObxSegment(false, false, ValueType.None);
            handle.setObservationId(ObservationFormatter.encodeCodeSystem(8, 7693));
            // The handle segment has no value type and only an EUI-64 alternate code in OBX-18,
            // with result status X.
            handle.setResultStatus("X");

            final String ehi = handle.formatEui64(source.getHandleHex());
            handle.setAltCode(ehi); // EUI-64 encoded handle
            extras.add(handle);

            if (abbreviate) return extras; // handle definition only
        }

        // An auth-body segment comes before each of the name, mode and services groups, so a full
        // list has three of them.
        extras.add(buildAuthBodySegment());

        // The second constructor argument is true here, so these segments take the counted branch
        // in nextSubId and get a trailing counter in their sub-ID.
        final ObxSegment obsName = new ObxSegment(false, true,ValueType.ST);
        obsName.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8064));
        obsName.setValue(ObxSegment.escape(source.getTitle()));
        extras.add(obsName);

        final ObxSegment obsType = new ObxSegment(false, true,ValueType.NM);
        obsType.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8065));
        obsType.setValue(joinIntegers(source.getCodes()));
        extras.add(obsType);

        extras.add(buildAuthBodySegment());

        final ObxSegment obsMode = new ObxSegment(false, true,ValueType.CWE);
        obsMode.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8066));

        // When no mode is set the segment is still added with an empty value.
        if (source.isModeSet()) {
            // 1 if the 0x8000 bit is set, otherwise 0
            obsMode.setValue((source.getMode() & 0x8000) == 0x8000 ? "1^unregulated(0)" : "0^unregulated(0)");
        }
        extras.add(obsMode);

        extras.add(buildAuthBodySegment());

        final ObxSegment obsServices = new ObxSegment(false, true,ValueType.CWE);
        obsServices.setObservationId(ObservationFormatter.encodeCodeSystem(8, 8067));
        obsServices.setValue(joinCodes(source));
        extras.add(obsServices);

        final ObxSegment obsNomenclature = new ObxSegment(false, false, ValueType.CWE);
        obsNomenclature.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2684));
        obsNomenclature.setValue(ObservationFormatter.encodeMdc(source.getNomenclatureCode()));
        extras.add(obsNomenclature);

        // The interval segment is left out for a zero interval or when the low 16 bits of the
        // nomenclature code are 0x1F00; for example, a code of 0x00081F00 skips it.
        if (source.getInterval() != 0L && (source.getNomenclatureCode() & 0xFFFFL) != 0x1F00L) {
            final ObxSegment obsInterval = new ObxSegment(false, false, ValueType.NM);
            obsInterval.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2685));
            obsInterval.setValue(String.valueOf(source.getInterval()));
            obsInterval.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
            extras.add(obsInterval);
        }

        return extras;
    }

    private List<String> buildMessages(CachedResolver resolver, MdsIntermediary source, boolean flag) {
        final List<MetricIntermediary> list = source.getMetrics();
        final List<String> queue = new ArrayList<>();

        // This early return leaves any buffered UAC in place for the next call.
        if (list == null || list.isEmpty()) {
            Log.i(logTag, "Input fields are null or empty.");
            return queue;
        }

        final List<MetricIntermediary> intermediaries = source.getMetricsCopy();

        Log.i(logTag, source.getSystemId());

        // BigInteger longValue keeps only the low 64 bits, so a hex ID longer than 16 digits loses
        // its upper digits.
        final long systemId = new BigInteger(source.getSystemId(), 16).longValue();

        final ArrayList<ObxSegment> publicSegments = buildHeaderSegments(flag, source.getSource());

        final ObservationBuilder builder = new ObservationBuilder(source);

        // A true flag picks the basic segment set and the abbreviated header to match.
        extraSegments = (flag ? builder.buildBasic() : builder.buildFull());
        if (extraSegments == null) {
            uacSegment = "";
            return queue;
        }

        synchronized (lock) {
            // Cleared at the start of each call so earlier calls' segments do not carry into these
            // messages.
            containers.clear();
        }

        for (MetricIntermediary m : intermediaries) {
            addToContainer(m, resolver, systemId, source);
        }

        final Set<Resolution> k;
        synchronized (lock) {
            k = containers.keySet();
        }
        Log.i(logTag, "There are " + k.size() + " PCD-01 messages.");

        // build a message for each group of OBX segments
        for (Resolution idx : k) {
            if (idx != null) {
                synchronized (lock) {
                    queue.add(buildPcd01Message(containers.get(idx), idx, publicSegments, source.getSource().getHandleHex()));
                }
            }
        }

        // Clearing the UAC here means a segment from buildUac goes into the messages of one call
        // only.
        uacSegment = "";
        return queue;
    }

    /**
     * Generates a list of HL7 v2 messages from the provided intermediary object.
     * @param resolver Resolver used to map system IDs to persons.
     * @param message MDS intermediary message, from which datapoints are extracted.
     * @param flag Boolean value denoting whether a smaller set of segments should be written.
     * @return A list of messages, one per person; empty if the source contains no metrics.
     */
    public List<String> generateMessages(CachedResolver resolver, MdsIntermediary message, boolean flag) {
        return buildMessages(resolver, message, flag);
    }

    /**
     * Constructs the string representation of the UAC HL7 v2 segment, and buffers it until a
     * subsequent call to the {@link Pcd01MessageBuilder#generateMessages(CachedResolver, MdsIntermediary, boolean)}
     * method.
     */
    public void buildUac(Attachment.MediaType mediaType, Attachment.BiometricKind kind, Attachment.Encoding encoding, boolean independent, int count) {
        final Attachment attachment = new Attachment(mediaType, kind, encoding, independent, count);
        // Kept as a finished segment string, ending in a carriage return, and added right after
        // the message header.
        uacSegment = "UAC|EXAMPLE_AUTH|" + attachment.describe() + "\r";
    }
}
