/*
 * Turns Bluetooth glucose measurement and measurement-context packets into MetricIntermediary
 * objects, and keeps state across calls so that a measurement announcing context is held back
 * until its context packet arrives. translate stores its inputs in fields and picks
 * parseMeasurement or parseContext by characteristic UUID. Both parsers append to the shared
 * measurements list, and collectResults decides whether that list is registered with the MDS and
 * returned. A measurement with context stores its metrics, sequence number, times and sample
 * number in ContextState, and the next context call puts those metrics first and stamps the
 * context metrics with the same values. A record access control point event discards ContextState.
 */
package app.ble.translate;

import android.util.Log;

import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.GattUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class GlucoseTranslator {
    private static final String logTag = GlucoseTranslator.class.getName();

    /**
     * Per-call inputs, overwritten by every translate call; the parse methods read them instead of
     * taking parameters.
     */
    private MdsIntermediary mds;
    private byte[] data;
    private byte[] statusBytes;
    private TimeStruct baseTime;
    /**
     * Reused output list: translate clears it at the start of each call and collectResults can
     * return it as is, so a list a caller keeps is emptied by the next call.
     */
    private final ArrayList<MetricIntermediary> measurements =
            new ArrayList<>();
    /**
     * Survives across translate calls to link a measurement with its later context packet;
     * translate creates it when null, and a record access control point event sets it back to
     * null.
     */
    private ContextState contextState = null;

    /**
     * Decodes one measurement packet into up to three metrics (concentration, type and location,
     * status). When the flags announce context, it also fills contextState and copies the metrics
     * into its pending list. A packet shorter than its flags require throws
     * IllegalArgumentException before anything is added.
     */
    private void parseMeasurement() {
        if (data.length < 10) {
            throw new IllegalArgumentException("Insufficient bytes for Glucose Measurement");
        }

        int flags = data[0] & 0xff;
        boolean hasTimeOffset = (flags & 0x01) == 0x01;
        boolean hasConcentration = (flags & 0x02) == 0x02;
        boolean isMolar = (flags & 0x04) == 0x04;
        boolean statusAnnunciation = (flags & 0x08) == 0x08;
        boolean hasContextData = (flags & 0x10) == 0x10;

        // The fixed 10 bytes are one flag byte, a two-byte sequence number and a seven-byte time.
        // The optional fields add 2 bytes of offset, 3 of concentration (an SFLOAT plus one type
        // and location byte) and 2 of status; the context flag adds none. Flags 0x0B need 10 + 2 +
        // 3 + 2 = 17 bytes.
        int minimumBytes = 10 +
                (hasTimeOffset ? 2 : 0) +
                (hasConcentration ? 3 : 0) +
                (statusAnnunciation ? 2 : 0);

        if (data.length < minimumBytes) {
            throw new IllegalArgumentException("Insufficient bytes for Glucose Measurement");
        }

        // Little-endian unsigned 16-bit sequence number; it is kept only to be compared with the
        // count in the context packet.
        long count_and_alarm = ((0xffl & data[1]) + (0xff00l & (data[2] << 8)));

        byte[] btleTime = new byte[7];
        System.arraycopy(data, 3, btleTime, 0, 7);
        TimeStruct timeOfMeasurement = TimeStruct.fromBtle(btleTime);

        int dataIndex = 10;
        long timeOffsetInMinutes = 0;
        // Example: offset bytes 0x10 0xFF give 16 + (-1 << 8) = -240 minutes, moving the time back
        // four hours.
        if (hasTimeOffset) {
            // Signed 16-bit value: the high byte keeps its sign
            timeOffsetInMinutes = (0xffl & data[dataIndex]) +
                    (data[dataIndex + 1] << 8);
            dataIndex += 2;
        }

        // A zero offset, including an absent one, leaves the decoded time untouched.
        if (timeOffsetInMinutes != 0) {
            timeOfMeasurement.addMillis(timeOffsetInMinutes*60000l);
        }

        MderFloat concentration = null;
        long typeAndLocation = 0;
        long glucoseCode = 0;
        int sampleNum = 0;
        if (hasConcentration) {
            concentration = new MderFloat((0xffl & data[dataIndex])
                    + (0xff00l & (data[dataIndex + 1] << 8)),
                    MderFloat.FloatFormat.SFLOAT);
            dataIndex += 2;
            // The low nibble of this byte picks the concentration code and gives sampleNum as
            // nibble + 1, and the high nibble picks the code kept in typeAndLocation. Example:
            // 0x21 gives sampleNum 2, glucoseCode compose(2, 29112) and typeAndLocation
            // compose(128, 29244).
            typeAndLocation = data[dataIndex++] & 0xff;
            sampleNum = (int) (0x0f & typeAndLocation) + 1;
            glucoseCode = MetricFormatter.compose(2,
                    mapConcentrationCode(sampleNum - 1));
            typeAndLocation = MetricFormatter.compose(128,
                    mapFlagCode((int) (0xf & (typeAndLocation >> 4))));
        }

        int timeAndLocationCode = 0;
        boolean removedSeqNum = false;
        // The new status is merged with the status the caller last saw (statusBytes). With none
        // known, 0xffff lets every bit that combineFlags can keep pass through.
        if (statusAnnunciation) {
            int statusNow = (data[dataIndex] & 0xff) + (data[dataIndex + 1] << 8 & 0xff00);
            int statusBefore;
            if (statusBytes != null && statusBytes.length >= 2) {
                statusBefore = (statusBytes[0] & 0xff) + (statusBytes[1] << 8 & 0xff00);
            } else {
                // Without a known status every bit counts as set
                statusBefore = 0xffff;
            }
            timeAndLocationCode = combineFlags(statusBefore, statusNow);

            // Bit 11 of the new status together with bit 9 of the earlier status marks every
            // metric from this packet as overridden; contextState.flagged carries the same value
            // to the context metrics.
            final int asMeas = statusNow & (1 << 11);
            if (asMeas == (1 << 11)) {
                final int asContext = statusBefore & (1 << 9);
                if (asContext == (1 << 9)) {
                    removedSeqNum = true;
                }
            }
        }

        if (hasConcentration) {
            // The creation time is the caller's baseTime, and the reference time is the decoded,
            // offset-adjusted measurement time.
            MetricIntermediary mis = MetricIntermediary.createWithCode(glucoseCode, baseTime);
            mis.setReferenceTime(timeOfMeasurement);
            int concentrationUnit;
            // Only ordinary (number) SFLOAT values get their exponent shifted, by 3 for molar
            // units and by 5 otherwise. Special values keep the device exponent.
            if (isMolar) {
                if (!concentration.isSpecialValue()) {
                    concentration.adjustExponent(3);
                }
                concentrationUnit = 0x1272;
            } else {
                if (!concentration.isSpecialValue()) {
                    concentration.adjustExponent(5);
                }
                concentrationUnit = 0x0852;
            }
            mis.setNumericEntry(new NumericEntry(concentration,
                    MetricFormatter.compose(4, concentrationUnit)));
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(sampleNum);
            mis.setOverridden(removedSeqNum);
            measurements.add(mis);

            // The second metric holds the composed type and location code as its enum value, the
            // fixed index 21 and sampleNum as an extra code.
            if (typeAndLocation > 0) {
                mis = MetricIntermediary.createWithCode(
                        MetricFormatter.compose(128, 29236),
                        baseTime);
                mis.setReferenceTime(timeOfMeasurement);
                mis.setEnumEntry(new EnumEntry(typeAndLocation));
                mis.setFlagged(mds.isActiveFlag());
                mis.setIndex(21);
                mis.addIntCode(sampleNum);
                mis.setOverridden(removedSeqNum);
                measurements.add(mis);
            }
        }

        // The reversed status is at most 0xffff, so it is positive exactly when combineFlags kept
        // some bit; without a status field it stays 0 and no status metric is made.
        if (timeAndLocationCode > 0) {
            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128, 29144),
                    baseTime);
            mis.setEnumEntry(new EnumEntry(timeAndLocationCode, false));
            mis.setReferenceTime(timeOfMeasurement);
            mis.setIndex(22);
            // sampleNum is 0 only when the packet had no concentration, so then no sample code is
            // attached.
            if (sampleNum > 0) {
                mis.addIntCode(sampleNum);
            }
            mis.setFlagged(mds.isActiveFlag());
            mis.setOverridden(removedSeqNum);
            measurements.add(mis);
        }

        // Setting complete makes collectResults return an empty list for this call, and the
        // metrics wait in pending for the context packet. contextState is never null here because
        // translate creates it before parsing.
        if (hasContextData) {
            contextState.complete = true;
            contextState.sampleCount = sampleNum;
            contextState.flagged = removedSeqNum;
            contextState.referenceTime = baseTime;
            contextState.sequenceNumber = count_and_alarm;
            contextState.startTime = timeOfMeasurement;

            // pending keeps references to these same metric objects, and they survive the clearing
            // of measurements on the next call.
            contextState.pending.addAll(measurements);
        }
    }

    /**
     * Decodes a context packet into up to seven metrics (carbohydrate, meal, tester, health,
     * exercise, medication, HbA1c). Each takes its creation time, reference time, overridden flag
     * and, except HbA1c, its sample code from the contextState left by the measurement before it.
     * The fields follow flag-bit order, so the blocks below must read them in this order or
     * dataIndex would misalign.
     */
    private void parseContext() {
        if (data.length < 3) {
            throw new IllegalArgumentException("Insufficient Glucose context bytes");
        }

        int flags = data[0] & 0xff;
        boolean hasCarbs = (flags & 0x01) == 0x01;
        boolean hasMealType = (flags & 0x02) == 0x02;
        boolean hasTesterHealth = (flags & 0x04) == 0x04;
        boolean hasExercise = (flags & 0x08) == 0x08;
        boolean hasMedication = (flags & 0x10) == 0x10;
        boolean isMolarMed = (flags & 0x20) == 0x20;
        boolean hasHbA1c = (flags & 0x40) == 0x40;
        boolean hasExtendedFlags = (flags & 0x80) == 0x80;

        // A mismatch is only logged, and the context is still parsed and attached. Before any
        // measurement, sequenceNumber is -1, which no 16-bit count can equal.
        long count = ((0xffl & data[1]) + (0xff00l & (data[2] << 8)));
        if (count != contextState.sequenceNumber) {
            Log.e(logTag, "Sequence number of context " + count +
                    " does not match the" +
                    "expected sequence number " + contextState.sequenceNumber);
        }

        // Example: flags 0x03 (carbohydrate and meal) need 3 + 3 + 1 = 7 bytes. The extended flag
        // byte is counted, but its contents are skipped.
        int minimumBytes = 3 +
                (hasExtendedFlags ? 1 : 0) +
                (hasCarbs ? 3 : 0) +
                (hasMealType ? 1 : 0) +
                (hasTesterHealth ? 1 : 0) +
                (hasExercise ? 3 : 0) +
                (hasMedication ? 3 : 0) +
                (hasHbA1c ? 2 : 0);

        if (data.length < minimumBytes) {
            throw new IllegalArgumentException("Insufficient Glucose context bytes");
        }

        int dataIndex = 3;
        if (hasExtendedFlags) {
            dataIndex++;
        }

        if (hasCarbs) {
            // One ID byte mapped to a metric code, then a little-endian SFLOAT amount whose
            // exponent is raised by 3 unless it is a special value.
            long carbType = mapContextTypeCode(data[dataIndex++] & 0xff);
            long carbAmount = (0xffl & data[dataIndex++]) + (0xff00l & (data[dataIndex++] << 8));

            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128, (int) carbType),
                    contextState.referenceTime);
            MderFloat mf = new MderFloat(carbAmount, MderFloat.FloatFormat.SFLOAT);
            if (!mf.isSpecialValue()) {
                mf.adjustExponent(3);
            }
            mis.setNumericEntry(new NumericEntry(mf,
                    MetricFormatter.compose(4, 1728)));
            mis.setReferenceTime(contextState.startTime);
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(23);
            mis.setOverridden(contextState.flagged);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            measurements.add(mis);
        }

        if (hasMealType) {
            // The meal byte becomes the enum value, while the metric code is mapOperatorCode(0),
            // so every meal metric shares one code.
            long mealType = MetricFormatter.compose(128,
                    mapOperatorCode(0xff & data[dataIndex++]));
            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128,
                            mapOperatorCode(0)),
                    contextState.referenceTime);
            mis.setEnumEntry(new EnumEntry(mealType));
            mis.setReferenceTime(contextState.startTime);
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(24);
            mis.setOverridden(contextState.flagged);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            measurements.add(mis);
        }

        if (hasTesterHealth) {
            // Tester and health share one byte: the low nibble goes through mapTesterCode and the
            // high nibble through mapSampleCode, and dataIndex advances only on the second read.
            // The 0xf mask after the shift removes the sign bits a negative byte brings.
            long tester = MetricFormatter.compose(128,
                    mapTesterCode(0xf & data[dataIndex]));
            long health = MetricFormatter.compose(128,
                    mapSampleCode(0xf & (data[dataIndex++] >> 4)));

            // As with the meal, each metric code is its map's value for 0, and the decoded code
            // goes in the enum entry.
            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128,
                            mapTesterCode(0)),
                    contextState.referenceTime);
            mis.setEnumEntry(new EnumEntry(tester));
            mis.setReferenceTime(contextState.startTime);
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(25);
            mis.setOverridden(contextState.flagged);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            measurements.add(mis);

            mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128,
                            mapSampleCode(0)),
                    contextState.referenceTime);
            mis.setEnumEntry(new EnumEntry(health));
            mis.setReferenceTime(contextState.startTime);
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(26);
            mis.setOverridden(contextState.flagged);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            measurements.add(mis);
        }

        if (hasExercise) {
            // A little-endian 16-bit duration followed by a one-byte intensity; the intensity
            // becomes the numeric entry and the duration the float value.
            long exerciseDuration = ((0xffl & data[dataIndex++]) +
                    (0xff00l & (data[dataIndex++] << 8)));
            long exercisePower = 0xffl & data[dataIndex++];

            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128, 29152),
                    contextState.referenceTime);
            mis.setNumericEntry(new NumericEntry(
                    new MderFloat(0, exercisePower, MderFloat.FloatFormat.SFLOAT),
                    MetricFormatter.compose(4, 544)));
            mis.setReferenceTime(contextState.startTime);
            mis.setFloatValue(new MderFloat(0, exerciseDuration, MderFloat.FloatFormat.FLOAT));
            mis.setFlagged(mds.isActiveFlag());
            mis.setIndex(27);
            mis.setOverridden(contextState.flagged);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            measurements.add(mis);
        }

        if (hasMedication) {
            // An ID byte mapped through mapHealthCode, then an SFLOAT dose. Flag 0x20 chooses
            // exponent 3 with one unit code or exponent 6 with the other.
            long medType = mapHealthCode(data[dataIndex++] & 0xff);
            long medDose = ((0xffl & data[dataIndex++]) + (0xff00l & (data[dataIndex++] << 8)));

            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(128, (int) medType),
                    contextState.referenceTime);
            int unitCode;
            int exponent;
            // As with the concentration, the exponent is applied only to ordinary (number)
            // values.
            if (isMolarMed) {
                exponent = 3;
                unitCode = 0x0652;
            } else {
                exponent = 6;
                unitCode = 0x06d2;
            }
            MderFloat mf = new MderFloat(medDose, MderFloat.FloatFormat.SFLOAT);
            if (!mf.isSpecialValue()) {
                mf.adjustExponent(exponent);
            }
            mis.setNumericEntry(new NumericEntry(mf,
                    MetricFormatter.compose(4, unitCode)));
            mis.setIndex(28);
            mis.setOverridden(contextState.flagged);
            mis.setReferenceTime(contextState.startTime);
            if (contextState.sampleCount > 0) {
                mis.addIntCode(contextState.sampleCount);
            }
            mis.setFlagged(mds.isActiveFlag());
            measurements.add(mis);
        }
        if (hasHbA1c) {
            // HbA1c keeps the device SFLOAT without an exponent change, and unlike the other
            // context metrics it gets no sample code.
            long hba1c = ((0xffl & data[dataIndex++]) + (0xff00l & (data[dataIndex++] << 8)));

            MetricIntermediary mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(2, 29148),
                    contextState.referenceTime);
            mis.setNumericEntry(new NumericEntry(new MderFloat(hba1c, MderFloat.FloatFormat.SFLOAT),
                    MetricFormatter.compose(4, 544)));
            mis.setReferenceTime(contextState.startTime);
            mis.setIndex(29);
            mis.setOverridden(contextState.flagged);
            mis.setFlagged(mds.isActiveFlag());
            measurements.add(mis);
        }
    }

    /**
     * Maps the carbohydrate ID byte to a metric code. As in every map method below, 0 and any
     * value outside the listed cases fall back to the default code, so no device value throws.
     */
    private static int mapContextTypeCode(int code) {
        switch (code) {
            case 1: return 29160;
            case 2: return 29164;
            case 3: return 29168;
            case 4: return 29172;
            case 5: return 29176;
            case 6: return 29180;
            case 7: return 29184;
            case 0:
            default: return 29156;
        }
    }

    /**
     * Receives the high nibble of the tester and health byte, so values 6 to 15 get the default.
     */
    private static int mapSampleCode(int code) {
        switch (code) {
            case 1: return 29216;
            case 2: return 29220;
            case 3: return 29224;
            case 4: return 29228;
            case 5: return 29232;
            case 0:
            default: return 29212;
        }
    }

    /**
     * Used for the medication ID byte; values 6 to 255 get the default.
     */
    private static int mapHealthCode(int code) {
        switch (code) {
            case 1: return 29192;
            case 2: return 29196;
            case 3: return 29200;
            case 4: return 29204;
            case 5: return 29208;
            case 0:
            default: return 29188;
        }
    }

    /**
     * Receives the high nibble of the type and location byte; values 5 to 15 get the default.
     */
    private static int mapFlagCode(int code) {
        switch (code) {
            case 1: return 29240;
            case 2: return 29244;
            case 3: return 29248;
            case 4: return 29252;
            case 0:
            default: return 29236;
        }
    }

    /**
     * Maps the meal byte, and its value for 0 is also the code of every meal metric.
     */
    private static int mapOperatorCode(int code) {
        switch (code) {
            case 1: return 29260;
            case 2: return 29264;
            case 3: return 29268;
            case 4: return 29272;
            case 5: return 29261;
            case 0:
            default: return 29256;
        }
    }

    /**
     * Receives the low nibble of the tester and health byte; values 4 to 15 get the default.
     */
    private static int mapTesterCode(int code) {
        switch (code) {
            case 1: return 29280;
            case 2: return 29284;
            case 3: return 29288;
            case 0:
            default: return 29276;
        }
    }

    /**
     * Receives the low nibble of the type and location byte, so values 11 to 15 get the default.
     */
    private static int mapConcentrationCode(int code) {
        switch (code) {
            case 1: return 29112;
            case 2: return 29116;
            case 3: return 29120;
            case 4: return 29124;
            case 5: return 29128;
            case 6: return 29132;
            case 7: return 29292;
            case 8: return 29296;
            case 9: return 29140;
            case 10: return 29136;
            case 0:
            default: return 28948;
        }
    }

    /**
     * Merges the earlier status (before) with the new one (after) and returns the kept bits in
     * reversed order. Bits 0 to 4 survive only if set in both. Bits 9 and 10 of after pass when
     * bits 7 and 8 of before are set, bits 5 and 6 when bit 5 is set, and bits 7 and 8 when bit 6
     * is set. Bits 11 to 15 of after never reach the result.
     */
    private int combineFlags(int before, int after) {
        int sampleSize = before & 0x180;
        int sampleSizeMask = 0;
        if (sampleSize == 0x180) {
            sampleSizeMask = 0x600;
        } else if (sampleSize == 0x100) {
            sampleSizeMask = 0x400;
        } else if (sampleSize == 0x080) {
            sampleSizeMask = 0x200;
        }
        int restingValue = before & 0x20;
        int restingMask = 0;
        if (restingValue == 0x20) {
            restingMask = 0x60;
        }
        int hcMask = before & 0x40;
        int healthConcernMask = 0;
        if (hcMask == 0x40) {
            healthConcernMask = 0x180;
        }
        int result = (sampleSizeMask & after)
                | (before & after & 0x1f)
                | (restingMask & after)
                | (healthConcernMask & after);

        int miMask = 0x10;
        // Bit 11 of result is never set, so after reversal bit 4 is free for this extra marker.
        int miResult = (result & 0x180) != 0?miMask:0;

        // Reverse the order of the low 16 bits
        int finalResult = 0;
        int mask = 0b1000_0000_0000_0000;
        // Example: before 0xffff and after 0x0080 give result 0x0080 and miResult 0x10; reversal
        // moves bit 7 to bit 8, and the method returns 0x0110.
        for (int i = 0; i < 16; i++) {
            if ((result & 0x01) == 0x01) {
                finalResult |= mask;
            }
            mask >>= 0x01;
            result >>= 0x01;
        }
        finalResult |= miResult;

        return finalResult;
    }

    /**
     * Registers and returns the call's metrics only when contextState exists and complete is
     * false. After a deferred measurement, it returns a new empty list and registers nothing, and
     * so does any later measurement until a context packet clears complete. The same happens after
     * a record access control point reset.
     */
    private List<MetricIntermediary> collectResults() {
        if (contextState != null && !contextState.complete) {
            for (MetricIntermediary mi : measurements) {
                mds.addMetric(mi);
            }
            return measurements;
        }

        return new ArrayList<>();
    }

    /**
     * Entry point for every glucose-related notification; status holds the device's earlier status
     * bytes and may be null. An IllegalArgumentException from a short measurement packet reaches
     * the caller. One from a context packet is logged, and the pending measurement metrics are
     * still returned.
     */
    List<MetricIntermediary> translate(UUID sourceCharacteristic,
                                              byte[] bytes,
                                              MdsIntermediary mdsIn,
                                              byte[] status,
                                              TimeStruct btleTimestamp) {
        measurements.clear();
        data = bytes;
        mds = mdsIn;
        statusBytes = status;
        baseTime = btleTimestamp;

        if (contextState == null) {
            contextState = new ContextState();
        }

        if (sourceCharacteristic.equals(GattUuid.GlucoseMeasurement.uuid)) {
            parseMeasurement();
        } else if (sourceCharacteristic.equals(GattUuid.GlucoseMeasurementContext.uuid)) {
            // Clearing complete lets collectResults release this call's list, and adding pending
            // first puts the measurement ahead of its context metrics.
            contextState.complete = false;
            if (contextState.pending != null) {
                measurements.addAll(contextState.pending);
                contextState.pending.clear();
            }
            try {
                parseContext();
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "Badly formatted Glucose concentration measurement; skipping.");
           }
        } else if (sourceCharacteristic.equals(GattUuid.RecordAccessControlPoint.uuid)){
            Log.i(logTag, "Glucose translator cleared for this RACP transaction");
            // Dropping the state forgets any deferred measurement; this call returns an empty
            // list, and the next call builds a fresh ContextState.
            contextState = null;
        }

        return collectResults();
    }

    /**
     * Carries a measurement's data to the context packet that follows it; complete is true only
     * from a measurement that announced context until the next context packet.
     */
    static class ContextState {

        long sequenceNumber = -1;
        int sampleCount = 0;
        TimeStruct startTime = null;
        TimeStruct referenceTime = null;
        boolean complete = false;
        boolean flagged = false;

        final ArrayList<MetricIntermediary> pending =
                new ArrayList<>();

    }
}
