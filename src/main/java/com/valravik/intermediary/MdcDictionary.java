/*
 * Holds a fixed table of status-bit entries, each stored under a string key built from a 32-bit
 * code and a bit index. It answers lookups for a name, a description of the set or cleared state,
 * and a Boolean flag. All four maps share the same keys and are filled together, only by the
 * static initializer, so after class initialization they are only read. makeKey builds a key from
 * two 16-bit halves and makeLongKey builds one from the combined code; both produce identical
 * strings, so either path finds the same entry. testBit decides whether a bit is set in a raw
 * value.
 */
package com.valravik.intermediary;

import java.util.TreeMap;

public final class MdcDictionary {

    /**
     * Names per key; all four maps use the same key strings, such as "67925.0".
     */
    private final static TreeMap<String, String> names = new TreeMap<>();
    /**
     * Descriptions returned by describe for a set bit.
     */
    private final static TreeMap<String, String> trueDescriptions = new TreeMap<>();
    /**
     * Descriptions for a cleared bit; many are empty strings, which describe treats as absent.
     */
    private final static TreeMap<String, String> falseDescriptions = new TreeMap<>();
    /**
     * True for entries added directly with registerFlagged and false for those added through
     * register; a key that was never registered has no entry here, so lookups return null.
     */
    private final static TreeMap<String, Boolean> flags = new TreeMap<>();

    // Key is the 32-bit code (msb << 16 + lsb) followed by "." and the bit index
    public static String makeKey(int bit, int msb, int lsb) {
        // The cast keeps the shift in long arithmetic, and the sum is formed before concatenation
        // because + evaluates left to right: msb 1, lsb 2389, bit 0 gives 65536 + 2389 = 67925 and
        // the key "67925.0".
        return ((long) msb << 16) + lsb + "." + bit;
    }

    /**
     * Takes the already combined code, so makeLongKey(0, 67925) equals makeKey(0, 1, 2389); any
     * code other than that combined value finds no entry.
     */
    public static String makeLongKey(int bit, long code) {
        return code + "." + bit;
    }

    public static String describeCode(boolean set, int bit, long code) {
        return describe(set, makeLongKey(bit, code));
    }

    /**
     * Picks the set or cleared map by the flag, then treats a missing key and an empty string
     * alike and returns a fixed placeholder instead of null; describe(false, "68219.0") finds ""
     * and so returns the placeholder.
     */
    public static String describe(boolean set, String key) {
        String desc = (set ? trueDescriptions : falseDescriptions).get(key);
        return ((desc == null) || desc.isEmpty()) ? "Description is not in dictionary" : desc;
    }

    /**
     * Unknown keys and empty names both give a placeholder, so the result is never null.
     */
    public static String nameOf(String key) {
        String name = names.get(key);
        return ((name == null) || name.isEmpty()) ? "Name is not in dictionary" : name;
    }

    /**
     * Returns null for an unregistered key, so unboxing the result to boolean without a check
     * throws a NullPointerException.
     */
    public static Boolean flagFor(int bit, int msb, int lsb) {
        String key = makeKey(bit, msb, lsb);
        return flags.get(key);
    }

    public static Boolean flagForLong(int bit, long code) {
        String key = makeLongKey(bit, code);
        return flags.get(key);
    }

    /**
     * Takes a key already built by makeKey or makeLongKey; the result is null when the key is
     * absent.
     */
    public static Boolean flagOf(String key) {
        return flags.get(key);
    }

    // Bits are counted from the most significant bit of a 32-bit (wide) or 16-bit value
    public static boolean testBit(int bit, int code, boolean wide) {
        // The int widens with sign extension, so bit 31 of a negative code is still set in the
        // long and the wide mask for bit 0 finds it.
        long value = code;
        // The mask starts at the top bit of the chosen width and moves right: wide bit 0 tests
        // 0x80000000, narrow bit 15 tests 0x0001, and narrow bit 1 on code 0x4000 returns true.
        // Narrow masks for bits 16 to 31 shift to 0 and always test false, so entries registered
        // above bit 15 can only test true when wide is set.
        long test = (wide ? 0x80000000L : 0x8000L) >> bit;
        return (value & test) != 0;
    }

    private static void registerFlagged(int bit, int msb, int lsb, String name, String trueDesc, String falseDesc, boolean flag) {
        // All four maps get the same key in one step, which keeps them aligned; a repeated bit,
        // msb and lsb would overwrite every map's entry, and the table below uses each key once.
        String key = makeKey(bit, msb, lsb);

        names.put(key, name);
        trueDescriptions.put(key, trueDesc);
        falseDescriptions.put(key, falseDesc);
        flags.put(key, flag);
    }

    private static void register(int bit, int msb, int lsb, String name, String trueDesc, String falseDesc) {
        // Plain entries store false in the flag map, which sets them apart from flagged entries
        // (true) and from unknown keys (null).
        registerFlagged(bit, msb, lsb, name, trueDesc, falseDesc, false);
    }

    static {
        // msb 1 and lsb 2389 combine to code 67925; only bits 0 and 1 have a true flag, and all
        // five entries have text for both states.
        registerFlagged(0, 1, 2389, "onMains", "On main power", "Not on main power", true);
        registerFlagged(1, 1, 2389, "onBattery", "On battery", "Not on battery", true);
        register(8, 1, 2389, "chargingFull", "Charging at full rate", "Not charging at full rate");
        register(9, 1, 2389, "chargingTrickle", "Trickle charging", "Not trickle charging");
        register(10, 1, 2389, "chargingOff", "Not charging", "Charging is not turned off");
        // Code 8 << 16 + 8066 = 532354, the only entry with msb 8.
        registerFlagged(0, 8, 8066, "regulation-status", "Device is Unregulated", "Device is Regulated", true);
        // Code 67911; without wide, testBit checks bits 14 and 15 with the masks 0x0002 and
        // 0x0001.
        register(14, 1, 2375, "msmt-value-exceed-boundaries", "Measurement limits exceeded", "Measurement within limits");
        register(15, 1, 2375, "msmt-state-ann-inhibited", "Limit detection is off", "Limit detection is on");

        // Code 68219 covers all sixteen narrow bits; most cleared descriptions are empty, so
        // describe with set false returns the placeholder except for bits 6, 7 and 15.
        register(0, 1, 2683, "mds-time-capab-real-time-clock", "real time clock supported", "");
        register(1, 1, 2683, "mds-time-capab-set-clock", "setting the time supported", "");
        register(2, 1, 2683, "mds-time-capab-relative-time", "relative time supported", "");
        register(3, 1, 2683, "mds-time-capab-high-res-relative-time", "hi res relative time supported", "");
        register(4, 1, 2683, "mds-time-capab-sync-abs-time", "syncing absolute time supported", "");
        register(5, 1, 2683, "mds-time-capab-sync-rel-time", "syncing relative time supported", "");
        register(6, 1, 2683, "mds-time-capab-sync-hi-res-relative-time", "syncing hi res relative time supported", "syncing hi res relative time not supported");
        register(7, 1, 2683, "mds-time-capab-bo-time", "base offset time supported", "base offset time not supported");
        register(8, 1, 2683, "mds-time-state-abs-time-synced", "absolute time synced", "");
        register(9, 1, 2683, "mds-time-state-rel-time-synced", "relative time synced", "");
        register(10, 1, 2683, "mds-time-state-hi-res-relative-time-synced", "hi-res relative time synced", "");
        register(11, 1, 2683, "mds-time-mgr-set-time", "manager requested to set the time", "");
        register(12, 1, 2683, "mds-time-capab-sync-bo-time", "syncing base offset time supported", "");
        register(13, 1, 2683, "mds-time-state-bo-time-synced", "base offset time synced", "");
        register(14, 1, 2683, "mds-time-state-bo-time-UTC-aligned", "base offset time UTC aligned", "");
        register(15, 1, 2683, "mds-time-dst-rules-enabled", "DST rules understood", "DST rules not understood");
        // Code 67846; all three entries are flagged and describe both states.
        registerFlagged(0, 1, 2310, "lim-alert-off", "all alerts (both high and low) are off", "one of the high and low may be on", true);
        registerFlagged(1, 1, 2310, "lim-low-off", "low-limit detection is off", "low-limit detection is on", true);
        registerFlagged(2, 1, 2310, "lim-high-off", "high-limit detection is off", "high-limit detection is on", true);

        // With msb 2 the code is 131072 + 19532 = 150604; bits 0 to 15 are all named, and only the
        // set state has text.
        register(0, 2, 19532, "sensor-disconnected", "Device not connected to sensor", "");
        register(1, 2, 19532, "sensor-malfunction", "Sensor has malfunctioned", "");
        register(2, 2, 19532, "sensor-displaced", "Sensor is incorrectly placed on user", "");
        register(3, 2, 19532, "sensor-unsupported", "Device connected to unsupported sensor", "");
        register(4, 2, 19532, "sensor-off", "Sensor not connected to user", "");
        register(5, 2, 19532, "sensor-interference", "Sensor experiencing interference", "");
        register(6, 2, 19532, "signal-searching", "Signal analysis is currently in progress", "");
        register(7, 2, 19532, "signal-pulse-questionable", "Questionable pulse detected", "");
        register(8, 2, 19532, "signal-non-pulsatile", "Non pulsatile signal detected", "");
        register(9, 2, 19532, "signal-erratic", "Signal is erratic", "");
        register(10, 2, 19532, "signal-low-perfusion", "Signal experiencing low perfusion", "");
        register(11, 2, 19532, "signal-poor", "Signal is poor", "");
        register(12, 2, 19532, "signal-inadequate", "Signal is inadequate", "");
        register(13, 2, 19532, "signal-processing-irregularity", "Signal processing experiencing irregularity", "");
        register(14, 2, 19532, "device-equipment-malfunction", "Device malfunction has occurred", "");
        register(15, 2, 19532, "device-extended-update", "Extended display update in progress", "");

        // Code 150605 names only bits 0 to 3.
        register(0, 2, 19533, "pulse-qual-nominal", "No abnormalities detected", "");
        register(1, 2, 19533, "pulse-qual-marginal", "Pulse perfusion or quality marginal", "");
        register(2, 2, 19533, "pulse-qual-minimal", "Pulse perfusion or quality minimal", "");
        register(3, 2, 19533, "pulse-qual-unacceptable", "Pulse perfusion or quality unacceptable", "");

        // With msb 128 the high half is 8388608, so this group's code is 8410584, with bits 0 to
        // 7.
        register(0, 128, 21976, "leadwire-loss", "loss of unspecified lead wire or electrode connection", "");
        register(1, 128, 21976, "leadsignal-loss", "loss of unspecified lead signal", "");
        register(2, 128, 21976, "leadwire-loss-first-lead", "loss of 1st lead wire or electrode connection", "");
        register(3, 128, 21976, "leadsignal-loss-first-lead", "loss of 1st lead signal", "");
        register(4, 128, 21976, "leadwire-loss-second-lead", "loss of 2nd lead wire or electrode connection", "");
        register(5, 128, 21976, "leadsignal-loss-second-lead", "loss of 2nd lead signal", "");
        register(6, 128, 21976, "leadwire-loss-third-lead", "loss of 3rd lead wire or electrode connection", "");
        register(7, 128, 21976, "leadsignal-loss-third-lead", "loss of 3rd lead signal", "");

        // Code 8417752; names repeated from other groups are allowed, because only keys must be
        // distinct and nameOf maps a key to a name, never a name to a key.
        register(0, 128, 29144, "device-battery-low", "Battery low", "");
        register(1, 128, 29144, "sensor-malfunction", "Sensor has malfunctioned", "");
        register(2, 128, 29144, "sensor-sample-size-insufficient", "Not enough blood in sample", "");
        register(3, 128, 29144, "sensor-strip-insertion", "Strip inserted incorrectly", "");
        register(4, 128, 29144, "sensor-strip-type-incorrect", "Strip not correct type", "");
        register(5, 128, 29144, "sensor-result-too-high", "Value too high", "");
        register(6, 128, 29144, "sensor-result-too-low", "Value too low", "");
        register(7, 128, 29144, "sensor-temp-too-high", "Temperature too high", "");
        register(8, 128, 29144, "sensor-temp-too-low", "Temperature too low", "");
        register(9, 128, 29144, "sensor-read-interrupt", "Process interrupted", "");
        register(10, 128, 29144, "device-gen-fault", "General device fault", "");
        register(11, 128, 29144, "sensor-temp-out-of-range", "Temperature out of range", "");

        // Code 8417909, bits 0 to 11.
        register(0, 128, 29301, "inr-device-battery-low", "Battery low", "");
        register(1, 128, 29301, "inr-sensor-malfunction", "Sensor has malfunctioned", "");
        register(2, 128, 29301, "inr-sensor-sample-size-insufficient", "Not enough blood in sample", "");
        register(3, 128, 29301, "inr-sensor-strip-insertion", "Strip inserted incorrectly", "");
        register(4, 128, 29301, "inr-sensor-strip-type-incorrect", "Strip not correct type", "");
        register(5, 128, 29301, "inr-sensor-result-too-high", "Value too high", "");
        register(6, 128, 29301, "inr-sensor-result-too-low", "Value too low", "");
        register(7, 128, 29301, "inr-sensor-temp-too-high", "Temperature too high", "");
        register(8, 128, 29301, "inr-sensor-temp-too-low", "Temperature too low", "");
        register(9, 128, 29301, "inr-sensor-read-interrupt", "Process interrupted", "");
        register(10, 128, 29301, "inr-device-gen-fault", "General device fault", "");
        register(11, 128, 29301, "inr-sensor-calibration-due", "Calibration is due", "");

        // Code 8408608 skips several bit numbers, which give placeholders from describe and nameOf
        // and null from the flag lookups; bits 16 to 28 need wide set in testBit.
        register(0, 128, 20000, "device-status-undetermined", "Undetermined device status event", "");
        register(1, 128, 20000, "device-status-reset", "Device reset", "");
        register(5, 128, 20000, "device-status-error", "Device error", "");
        register(6, 128, 20000, "device-status-error-mechanical", "Mechanical error", "");
        register(7, 128, 20000, "device-status-error-electronic", "Electronic error", "");
        register(8, 128, 20000, "device-status-error-software", "Software error", "");
        register(9, 128, 20000, "device-status-error-battery", "Battery error", "");
        register(15, 128, 20000, "device-status-service", "Service required", "");
        register(16, 128, 20000, "device-status-service-time-sync-required", "Time-sync service required", "");
        register(17, 128, 20000, "device-status-service-calibration-required", "Calibration required", "");
        register(18, 128, 20000, "device-status-service-replenishment-required", "Replenishment required", "");
        register(25, 128, 20000, "device-status-battery-low", "Battery too low", "");
        register(26, 128, 20000, "device-status-battery-depleted", "Battery depleted", "");
        register(27, 128, 20000, "device-status-battery-replaced", "Battery replaced", "");
        register(28, 128, 20000, "device-status-battery-interrupted", "Battery interrupted", "");

        // Code 8418060 runs to bit 20 with gaps at bits 1, 5 and 6, so bits 16 to 20 likewise need
        // the wide mask.
        register(0, 128, 29452, "sensor-session-stopped", "Session stopped", "");
        register(2, 128, 29452, "sensor-type-incorrect", "Sensor type incorrect for device", "");
        register(3, 128, 29452, "sensor-malfunction", "Sensor malfunction", "");
        register(4, 128, 29452, "device-specific-alert", "Device Specific Alert", "");
        register(7, 128, 29452, "sensor-calibration-not-allowed", "Calibration not allowed", "");
        register(8, 128, 29452, "sensor-calibration-recommended", "Calibration recommended", "");
        register(9, 128, 29452, "sensor-calibration-required", "Calibration required", "");
        register(10, 128, 29452, "sensor-temp-too-high", "Temperature too high for valid result", "");
        register(11, 128, 29452, "sensor-temp-too-low", "Temperature too low for valid result", "");
        register(12, 128, 29452, "sensor-result-below-patient-low", "Sensor result below the Patient Low level", "");
        register(13, 128, 29452, "sensor-result-above-patient-high", "Sensor result above the Patient High level", "");
        register(14, 128, 29452, "sensor-low-hypo", "Sensor result below the Hypo level", "");
        register(15, 128, 29452, "sensor-high-hyper", "Sensor result above the Hyper level", "");
        register(16, 128, 29452, "sensor-rate-decrease-exceeded", "Sensor rate of decrease exceeded", "");
        register(17, 128, 29452, "sensor-rate-increase-exceeded", "Sensor rate of increase exceeded", "");
        register(18, 128, 29452, "sensor-result-too-low", "Sensor result lower than the device can process", "");
        register(19, 128, 29452, "sensor-result-too-high", "Sensor result higher than the device can process", "");
        register(20, 128, 29452, "sensor-com-out-of-range", "Sensor communication is out of range", "");

        // Code 8418512, the largest flagged group: all ten entries have true flags and text for
        // both states.
        registerFlagged(0, 128, 29904, "Battery-status-Undetermined", "Battery status is undetermined", "Battery status determined", true);
        registerFlagged(1, 128, 29904, "Battery-present", "Battery present", "Battery absent", true);
        registerFlagged(2, 128, 29904, "Battery-active", "Battery active", "Battery offline", true);
        registerFlagged(3, 128, 29904, "Battery-charging", "Battery charging", "Battery not charging", true);
        registerFlagged(4, 128, 29904, "Battery-fullyCharged", "Battery fullyCharged", "Battery is not fullyCharged", true);
        registerFlagged(5, 128, 29904, "Battery-disposable", "Battery is disposable", "Battery is not disposable", true);
        registerFlagged(6, 128, 29904, "Battery-rechargeable", "Battery rechargeable", "Battery is not rechargeable", true);
        registerFlagged(7, 128, 29904, "Battery-overTemperature", "Battery is overheated", "Battery temperature ok", true);
        registerFlagged(8, 128, 29904, "Battery-faulty", "Battery is faulty", "Battery functional", true);
        registerFlagged(9, 128, 29904, "Battery-incompatible", "Battery is incompatible", "Battery compatible", true);

        // Code 8410608, bits 0 to 5, with text only for the set state.
        register(0, 128, 22000, "body-movement", "Too much body movement detected", "");
        register(1, 128, 22000, "cuff-too-loose", "Cuff was too loose", "");
        register(2, 128, 22000, "irregular-pulse", "Irregular pulse was detected", "");
        register(3, 128, 22000, "pulse-over-range-limit", "Pulse was over range limit", "");
        register(4, 128, 22000, "pulse-under-range-limit", "Pulse was under range limit", "");
        register(5, 128, 22000, "improper-body-position", "Improper body position", "");

        // Code 131072 + 63258 = 194330, bits 0 to 10.
        register(0, 2, 63258, "spiro-cough-detected", "Cough Detected", "");
        register(1, 2, 63258, "spiro-poor-start-detected", "Poor Start of test detected", "");
        register(2, 2, 63258, "spiro-flow-cessation-detected", "Airflow cessation detected", "");
        register(3, 2, 63258, "spiro-early-termination-detected", "The effort terminated to early", "");
        register(4, 2, 63258, "spiro-leak-detected", "Leaking of the airflow detected", "");
        register(5, 2, 63258, "spiro-sub-maximal-effort-detected", "Effeot was not maximal though out", "");
        register(6, 2, 63258, "spiro-obstruction-detected", "Tounge, mouthpiece, or other obstruction detected", "");
        register(7, 2, 63258, "spiro-incomplete-exhalation-detected", "Incomplete exhalation detected", "");
        register(8, 2, 63258, "spiro-fvc-not-repeatable", "Forced vital capacity values inconsistent", "");
        register(9, 2, 63258, "spiro-pef-not-repeatable", "Peak-flow values inconsistent", "");
        register(10, 2, 63258, "spiro-fev1-not-repeatable", "Forced volume after 1 second inconsistent", "");
    }
}
