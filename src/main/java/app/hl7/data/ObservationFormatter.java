/*
 * Turns numeric observation data into caret-delimited HL7 text: set bits become '~'-joined
 * "1^label" entries, a 16-bit partition and 16-bit code become "number^name^MDC", a 16-bit status
 * word becomes flag tokens followed by a status string, and a long becomes unsigned decimal
 * digits. getMessagesForCode splits the same 32-bit value that encodeCodeSystem builds, and its
 * map fits the annotations parameter of describeBitFlags. All methods are static and keep no state
 * between calls.
 */
package app.hl7.data;

import com.valravik.intermediary.MetricFormatter;

import java.util.HashMap;
import java.util.Map;

public class ObservationFormatter {
    // lists every set bit, most significant first, as "1^label" entries joined by '~'
    public static String describeBitFlags(long bits, boolean unsignedInt, Map<Integer, String> annotations) {
        StringBuilder builder = new StringBuilder();

        // The scan covers 32 bits when unsignedInt is set and 16 otherwise, and bits above that
        // width are ignored. Example with 16 bits, bits 0x8001 and no annotations: index 0 (mask
        // 0x8000) and index 15 (mask 0x0001) are set, giving "1^(0)~1^(15)" once the trailing '~'
        // is cut.
        long mask = unsignedInt ? 0x80_00_00_00L : 0x80_00L;
        int index = 0;

        while (mask != 0) {
            if ((bits & mask) != 0) {
                if (annotations == null || annotations.get(index) == null) {
                    builder.append("1^").append("(").append(String.valueOf(index)).append(")~");
                } else {
                    builder.append("1^").append(annotations.get(index)).append("~");
                }
            }

            mask >>= 1;
            index++;
        }

        // Drops the last '~'. With no set bits the result is the empty string.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
            return builder.toString();
        }

        return "";
    }

    public static String encodeCodeSystem(int partition, int code) {
        // The partition fills the upper 16 bits and the code the lower 16, so partition 1 and code
        // 5 give 65541. getMessagesForCode splits it back.
        return encodeMdc((partition << 16) + code);
    }

    public static String encodeMdc(long mdc) {

        final String out = MetricFormatter.lookupName(mdc);

        return mdc + "^" + (out == null ? "" : out) +"^MDC";
    }

    /**
     * Builds a new map on each call. Only subPartition 2 with code 0x4C4C fills it, with keys 0 to
     * 15 that line up with the indices describeBitFlags counts from the top of 16 bits. Any other
     * pair gives an empty map.
     */
    public static Map<Integer, String> getDeviceMessages(int subPartition, int code){
        Map<Integer, String> messages = new HashMap<>();

        switch (subPartition){
            case 2:
                switch (code){
                    case 0x4C_4C:

                        messages.put(0, "sensor-disconnected(0)");
                        messages.put(1, "sensor-malfunction(1)");
                        messages.put(2, "sensor-displaced(2)");
                        messages.put(3, "sensor-unsupported(3)");
                        messages.put(4, "sensor-off(4)");
                        messages.put(5, "sensor-interference(5)");
                        messages.put(6, "signal-searching(6)");
                        messages.put(7, "signal-pulse-questionable(7)");
                        messages.put(8, "signal-non-pulsatile(8)");
                        messages.put(9, "signal-erratic(9)");
                        messages.put(10, "signal-low-perfusion(10)");
                        messages.put(11, "signal-poor(11)");
                        messages.put(12, "signal-inadequate(12)");
                        messages.put(13, "signal-processing-irregularity(13)");
                        messages.put(14, "device-equipment-malfunction(14)");
                        messages.put(15, "device-extended-update(15)");

                        break;
                }

                break;
        }

        return messages;

    }

    public static Map<Integer, String> getMessagesForCode(long mdc){
        // Bits 16 to 31 become subPartition and bits 0 to 15 the code. Higher bits of the long are
        // dropped.
        int subPartition = (int)((mdc >>16) & 0xFFFF);
        int code = (int) (mdc & 0xFFFF);

        return getDeviceMessages(subPartition, code);
    }

    public static String describeStatusFlags(int value, String o8Status) {
        if (value == 0) return o8Status;

        StringBuilder builder = new StringBuilder();
        int mask = 0b1000_0000_0000_0000;
        // mask & value is either mask or 0, so a case fires only when its bit is set, and unlisted
        // bits add nothing. Tokens come out from the high bit to the low one.
        while (mask > 0) {
            int state = mask & value;
            String next;

            switch (state) {
                case 0x1: next = "ALINH~"; break;
                case 0x2: next = "ALACT~"; break;
                case 0x20: next = "BUSY~"; o8Status = "X"; break;
                case 0x40: next = "EARLY~"; break;
                // "R" becomes "F" only if no higher bit has already set "X", and a later BUSY bit
                // (0x20) still forces "X". Example: 0x8001 with "R" gives "INV~ALINH~X", and 0x80
                // alone with "R" gives "F".
                case 0x80: next = ""; if(o8Status.equals("R"))o8Status = "F"; break;
                case 0x400: next = "DEMOS~"; break;
                case 0x800: next = "TEST~"; break;
                case 0x1000: next = "CAL~"; break;
                case 0x2000: next = "NAV~"; o8Status = "X"; break;
                case 0x4000: next = "QUES~"; break;
                case 0x8000: next = "INV~"; o8Status = "X"; break;
                default: next = "";
            }

            builder.append(next);

            mask >>= 1;
        }

        if(!builder.toString().isEmpty()){
            String out = builder.toString();

            return out + o8Status;
        }


        return o8Status;
    }

    // prints the value as an unsigned decimal number
    public static String formatNumber(long rawValue) {
        // The unsigned shift and the division by 5 give rawValue / 10 as if rawValue were
        // unsigned, and rawValue - fractions * 10 is the last digit, because overflow wraps back
        // into 0..9. Example: 1234 gives 617, then 123 and digit 4, so "1234". -1 gives
        // "18446744073709551615".
        long value = rawValue >>> 1;
        long fractions = value / 5;

        return (fractions == 0)
                ? Integer.toString((int) rawValue)
                : Long.toString(fractions) + (rawValue - (fractions * 10));
    }

}
