package app.hl7.data;

/**
 * Observation Request (OBR) segment.
 */
public class ObrSegment {

    protected ObrSegment(String id) {
        observationId = id;
    }

    private String observationId = "";
    private String timestamp = "";
    private String extra = "";

    // builds an OBR segment as a string representation
    protected String toSegment(int setId) {
        StringBuilder segment = new StringBuilder();

        // OBR-2: placer order id
        // OBR-3: filler order id
        // OBR-4: universal service id

        segment.append("OBR|");
        // OBR-1 is the set ID; the same observation ID fills both OBR-2 and OBR-3.
        segment.append(setId);
        segment.append("|");
        segment.append(observationId);
        segment.append("|");
        segment.append(observationId);
        segment.append("|182777000^monitoring of patient^SNOMED-CT");

        // OBR-5: priority, OBR-6: requested data/time
        // OBR-7: observation date/time
        segment.append("|||");
        // The OBR-7 position is always written, even when the timestamp is empty. OBR-8 is added
        // only when extra is non-empty; otherwise the segment ends at OBR-7.
        segment.append(timestamp);

        // optional OBR-8 value
        if (extra != null && !extra.isEmpty()) {
            segment.append("|");
            segment.append(extra);
        }
        segment.append("\r"); // carriage return

        return segment.toString();
    }

    protected void setExtra(String d) {
        extra = d;
    }

    protected void setTimestamp(String ts) {
        // OBR-7: formatted date/time string
        timestamp = ts;
    }
}
