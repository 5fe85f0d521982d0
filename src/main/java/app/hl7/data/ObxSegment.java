package app.hl7.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable container to hold the contents of an individual OBX segment.
 */
public class ObxSegment {
    /**
     * repeating segments open or extend a compound group in nextSubId, and counted ones extend a
     * fifth sub-ID component. When both are true, counted wins.
     */
    protected ObxSegment(boolean repeat, boolean subsequent, ValueType type) {
        repeating = repeat;
        counted = subsequent;

        // value type is left empty for ValueType.None
        if (type != ValueType.None) valueType = type.toString();
    }

    protected static String escape(String s) {
        if (s == null || s.isEmpty()) return "";

        // Backslash must be replaced first. Otherwise the backslashes added by later replacements
        // would be escaped again, e.g. "a|b" would become "a\E\F\E\b" instead of "a\F\b".
        s = s.replace("\\", "\\E\\"); // escape character (order of operations matters here)
        s = s.replace("|", "\\F\\"); // field delimiter
        s = s.replace("^", "\\S\\"); // component delimiter
        s = s.replace("&", "\\T\\"); // subcomponent delimiter
        s = s.replace("~", "\\R\\"); // repetition delimiter
        s = s.replace("\r", "\\X0D\\"); // segment terminator
        s = s.replace("\n", "\\X0A\\"); // line feed

        return s;
    }

    // private fields defined for this segment
    private String valueType = "";
    private String observationId = "";
    private String value = "";
    private String subId = "";
    /**
     * Written as OBX-8, separate from value in OBX-5.
     */
    private String values = ""; // tilde-delimited repeated values

    private String resultStatus = "R";
    private String dateTime = "";
    private String altCode = "";
    private String note = "";

    // sub-ID assigned during output stage
    private String subSequence = "";

    private int sequenceNumber = -1;
    private List<Integer> repeatIds = null;

    // sub-ID sequence indicators
    private final boolean repeating;
    private final boolean counted;

    /**
     * Appends a provided String as a tilde-delimited on the current repetition value, or creates
     * it if one does not currently exist.
     * @param s String to append; null or empty is ignored
     */
    protected void appendValue(String s) {
        if (s == null || s.isEmpty()) return;

        if (values.isEmpty()) {
            values = s;
        }
        else {
            values += "~" + s;
        }
    }

    protected void addRepeatId(int i) {
        if (repeatIds == null) {
            repeatIds = new ArrayList<>();
        }
        repeatIds.add(i);
    }

    /**
     * Produces the OBX-4 sub-ID and advances the shared counters, so segments must be passed in
     * output order. Fresh counters (-1, -1) give "0", and a call with only total at -1 gives "1".
     * After that the form is count.0.index.total, plus .start for counted segments; repeating
     * non-NM segments stop after index. E.g. after "0", a plain segment has count 0 and total 1,
     * and a counted one then adds start 1.
     */
    private String nextSubId(Counters accumulator) {
        if (accumulator.count == -1 && accumulator.total == -1) {
            accumulator.count = 0;
            accumulator.total = 0;
            return "0";
        }
        else if (accumulator.total == -1) {
            accumulator.count = 1;
            accumulator.total = 0;
            return "1";
        }

        if (counted) {
            accumulator.start++;
        }
        else if (repeating) {
            // A non-NM repeating segment opens a group. The outer total is saved in flags on first
            // entry, total restarts at 0, and index takes the next capacity value.
            if (!valueType.equals(ValueType.NM.toString())) {
                if (!accumulator.active) {
                    accumulator.active = true;
                    accumulator.flags = accumulator.total;
                }
                accumulator.total = 0;
                accumulator.index = ++accumulator.capacity;
            }
            else {
                accumulator.total++;
            }
        }
        else {
            // The first plain segment after a group restores the outer run: the group's index is
            // kept as capacity, index returns to 0, and total continues from the saved value plus
            // one.
            if (accumulator.active) {
                accumulator.capacity = accumulator.index;
                accumulator.index = 0;

                accumulator.total = ++accumulator.flags;

                accumulator.active = false;
            }
            else {
                accumulator.total++;
            }
        }

        String f = "";
        f += accumulator.count;
        f += ".0.";
        f += accumulator.index;

        if (!counted && repeating && !valueType.equals(ValueType.NM.toString())) return f;

        f += ".";
        f += accumulator.total;

        if (counted) {
            f += ".";
            f += accumulator.start;
        }
        else {
            // A non-counted segment resets start, so each counted run numbers from 1.
            accumulator.start = 0;
        }
        return f;
    }

    /**
     * Formats an identifier as a Bluetooth SIG scoped EUI-48 field.
     * @param mdcCode identifier
     * @return HL7v2 field
     */
    protected String formatEui48(String mdcCode) {
        if (mdcCode == null) mdcCode = "";

        return mdcCode + "^Bluetooth SIG^" + mdcCode + "^EUI-48";
    }

    /**
     * Formats an identifier as an EUI-64 field.
     * @param mdcCode identifier
     * @return HL7v2 field
     */
    protected String formatEui64(String mdcCode) {
        if (mdcCode == null) mdcCode = "";

        return mdcCode + "^^" + mdcCode + "^EUI-64";
    }

    /**
     * Builds the segment text and records its sub-ID, which getSubId returns afterwards; before
     * this call getSubId is empty. id is written as OBX-1.
     */
    protected String toObx(Counters accumulator, long id) {
        subSequence = nextSubId(accumulator);

        // OBX-1 set ID, OBX-2 value type, OBX-3 observation identifier, OBX-4 sub-ID,
        // OBX-5 value, OBX-6 units, OBX-8 abnormal flags, OBX-11 result status,
        // OBX-14 date/time, OBX-18 equipment identifier, OBX-20 note
        String f;

        // subId lands in OBX-6 and values in OBX-8; OBX-7, 9 and 10 stay empty.
        f = "OBX|" + (id) + "|" + valueType + "|" + observationId + "|" + subSequence + "|" + value + "|" + subId +
                "||" + values + "|||" + resultStatus;

        // Trailing fields are cut after the last non-empty one. A note or alt code forces the
        // empty positions before it, so OBX-14, 18 and 20 keep their places.
        if (!note.isEmpty()) {
            f += "|||" + dateTime + "||||" + altCode + "||" + note +"\r";
        }
        else if (!altCode.isEmpty()) {
            f += "|||" + dateTime + "||||" + altCode + "\r";
        }
        else {
            if (!dateTime.isEmpty()) {
                f += "|||" + dateTime + "\r";
            }
            else {
                f += "\r";
            }
        }

        return f;
    }

    // setters and getters
    protected int getSequenceNumber() {
        return sequenceNumber;
    }

    protected String getDateTime() {
        return dateTime;
    }

    protected String getSubId() {
        return subSequence;
    }

    protected List<Integer> getRepeatIds() {
        return repeatIds;
    }

    protected void setSequenceNumber(int id) {
        sequenceNumber = id;
    }

    protected void setResultStatus(String code) {
        resultStatus = (code == null ? "" : code); // OBX 11
    }

    protected void setDateTime(String datetime) {
        dateTime = (datetime == null ? "" : datetime); // OBX 14
    }

    protected void setAltCode(String str) {
        altCode = str; // OBX 18
    }

    protected void setNote(String str) {
        note = str; // OBX 20
    }

    protected void setObservationId(String str) {
        observationId = (str == null ? "" : str); // OBX 3
    }

    protected void setValue(String str) {
        value = (str == null ? "" : str); // OBX 5
    }

    protected void setSubId(String str) {
        subId = (str == null ? "" : str); // OBX 6
    }
}
