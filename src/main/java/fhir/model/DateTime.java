package fhir.model;

import com.valravik.intermediary.TimeStruct;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.Json;

public class DateTime {
    private TimeStruct value;
    private boolean negativeZeroOffset = false ;
    /**
     * Set only by setValue; isEmpty does not recompute it.
     */
    private boolean empty;

    public DateTime() {
        empty = true;
    }

    public static DateTime parse(String isoDateTime) {
        DateTime result = new DateTime();
        // Blank input or a parse error leaves the result empty rather than throwing.
        if (JsonUtil.nullIfBlank(isoDateTime) != null) {
            try {
                result.setValue(TimeStruct.parseIso(isoDateTime));
                // The flag follows the input text and overrides the one setValue just derived.
                result.negativeZeroOffset = isoDateTime.contains("-00:00");
            } catch (IllegalArgumentException e) {
                // do nothing;
            }
        }
        return result;
    }

    public JsonValue buildElement() {
        String v = format();
        return Json.value(v);
    }

    public String getValue() {
        return format();
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Get the ISO representation of the DateTime stored
     * @return The Iso string representation of this datetime,
     *    blank if the datetime is empty.
     */
    public String format() {
        if (!empty) {
            String v = value.getIso();
            // A value ending in "+00:00" comes out ending in "-00:00" when the flag is set.
            return negativeZeroOffset?v.replace("+00:00", "-00:00"):v;
        }
        // An empty DateTime formats as an empty string, not null.
        return "";
    }

    /**
     * Set the datetime to the TimeStruct.  If the time struct is null, the DateTime object
     * is marked empty.  If the ISO form of the time struct contains a "-00:00" offset, the
     * DateTime keeps showing the negative zero offset from UTC when formatted.
     * @param value The time struct to store locally.
     * @return The DateTime object
     */
    public DateTime setValue(TimeStruct value) {
        this.value = value;
        negativeZeroOffset = (value != null) && (value.getIso().contains("-00:00"));
        empty = value == null;
        return this;
    }

}
