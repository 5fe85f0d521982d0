/*
 * Turns pulse-oximeter characteristic values (spot, continuous and two Nonin proprietary ones)
 * into metrics. translate stores its arguments and picks a parser by UUID; each parser decodes a
 * packet class and appends metrics to the metrics buffer through the add helpers. TranslatorState
 * flags, kept across calls, decide in collectResults whether the buffer is released or held back.
 * Released metrics are each added to the MDS and returned; held ones stay buffered while
 * continuous readings are active. An optional SensorConfig built from extra bytes masks count and
 * enum values before they are stored.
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
import com.valravik.manager.PhdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class PulseOxTranslator {

    private static final String tag = "d.b.k.h";

    /**
     * The buffer is shared by all add helpers and survives between translate calls while
     * continuousActive is true, so held readings accumulate until a later call releases them.
     */
    private final ArrayList<MetricIntermediary> metrics = new ArrayList<>();
    private UUID charUuid;
    private byte[] data;
    private MdsIntermediary mds;
    private TimeStruct receivedTime;
    /**
     * Replaced whenever extra bytes are supplied and kept otherwise; while it is null, no masking
     * is applied to count codes or enum values.
     */
    private SensorConfig sensorConfig = null;
    private TranslatorState state = null;

    PulseOxTranslator() {

    }

    private void addEnumMetric(int val, TimeStruct relTime, int filter) {
        if (sensorConfig != null) {
            // The filter applies only when a SensorConfig exists, so without one val passes
            // through unmasked, whatever filter the caller chose.
            val = val & filter;
        }

        // A value masked down to 0 produces no metric.
        if (val != 0) {
            MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 19532), receivedTime);

            // The shift binds tighter than the AND, so the low 16 bits move to the upper half: for
            // example, val 0x0810 becomes 0x08100000.
            metric.setEnumEntry(new EnumEntry(val << 16 & 0xFFFF0000, true));
            metric.setIndex(4);
            if (relTime != null) metric.setReferenceTime(relTime);
            metrics.add(metric);
        }
    }

    /**
     * Builds one SFLOAT numeric metric with index 3 and percent units. The two numeric helpers
     * below follow the same steps, each with its own code, index and unit.
     */
    private void addSpo2Metric(long val, TimeStruct relTime, int countVal, int sCode) {
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 19248), receivedTime);

        metric.setIndex(3);
        MderFloat float52 = new MderFloat(val, MderFloat.FloatFormat.SFLOAT);
        int defaultUnit = MetricFormatter.compose(4, 544); // UNITS: PERCENT=544
        metric.setNumericEntry(new NumericEntry(float52, defaultUnit));

        // The count value is masked with flagsB when a SensorConfig exists. A result of 0 leaves
        // the count code unset, so 0 means none.
        if (sensorConfig != null) countVal = countVal & sensorConfig.flagsB;
        if (countVal != 0) metric.setCountCode(countVal);
        if (relTime != null) metric.setReferenceTime(relTime);
        // An sCode of 0 or less adds no extra code. Callers pass 0 for untagged readings and a
        // positive code to tag the source.
        if (sCode > 0) {
            metric.addLongCode(MetricFormatter.compose(2, sCode));
        }

        metrics.add(metric);
    }

    private void addPulseRateMetric(long val, TimeStruct relTime, int countVal, int sCode) {
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 18458), receivedTime);

        metric.setIndex(10);
        MderFloat float52 = new MderFloat(val, MderFloat.FloatFormat.SFLOAT);
        int defaultUnit = MetricFormatter.compose(4, 2720); // MDC_DIM_BEAT_PER_MIN
        metric.setNumericEntry(new NumericEntry(float52, defaultUnit));

        if (sensorConfig != null) countVal = countVal & sensorConfig.flagsB;
        if (countVal != 0) metric.setCountCode(countVal);
        if (relTime != null) metric.setReferenceTime(relTime);
        if (sCode > 0) {
            metric.addLongCode(MetricFormatter.compose(2, sCode));
        }

        metrics.add(metric);
    }

    private void addRespirationMetric(long val, TimeStruct relTime, int countVal, int sCode) {
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 19384), receivedTime);

        metric.setIndex(1);
        MderFloat float52 = new MderFloat(val, MderFloat.FloatFormat.SFLOAT);
        int defaultUnit = MetricFormatter.compose(4, 544); // UNITS: PERCENT=544
        metric.setNumericEntry(new NumericEntry(float52, defaultUnit));

        if (sensorConfig != null) countVal = countVal & sensorConfig.flagsB;
        if (countVal != 0) metric.setCountCode(countVal);
        if (relTime != null) metric.setReferenceTime(relTime);
        if (sCode > 0) {
            metric.addLongCode(MetricFormatter.compose(2, sCode));
        }

        metrics.add(metric);
    }

    private void translateRespirationRate() {
        // At least 5 bytes are required, but only bytes 3 and 4 are read.
        if (data.length < 5) {
            throw new IllegalArgumentException("Insufficient bytes in " + "NoninProprietaryRespirationRate characteristic");
        }

        // sessionStarted is what later lets translateSpot recompute continuousActive.
        state.sessionStarted = true;
        // continuousActive follows PhdManager.isReady() on every respiration packet.
        state.continuousActive = PhdManager.isReady();

        // Byte 4 is read unsigned, so rates run from 0 to 255.
        long respRate = data[4] & 0xFF;
        // 0x7F marks an invalid respiration rate
        if ((respRate != 0x7F && state.spotActive) || (respRate != 0x7F && !state.continuousActive)) {
            // The condition reduces to a valid rate plus either a spot reading in progress or
            // continuous mode off. Example: with isReady true and no spot reading,
            // continuousActive is true, nothing is emitted and collectResults holds the buffer.
            state.continuousSeen = true;

            if (state.spotActive) {
                // Clearing continuousActive while a spot reading is in progress lets this call's
                // collectResults release the buffer.
                state.continuousActive = false;
            }
            MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 20490), receivedTime);
            metric.setNumericEntry(new NumericEntry(new MderFloat(0, respRate, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(4, 2784)));
            // Only a byte 3 of exactly 0x01 sets count code 0x4000; any other value leaves it
            // unset.
            if (data[3] == 0x01) {
                metric.setCountCode(0x4000);
            }
            metrics.add(metric);
        }
    }

    /**
     * A UUID matching none of the four leaves the buffer as translate left it.
     */
    private void translatePulseOx() {
        if (charUuid.equals(GattUuid.PulseOxContinuousMeasurement.uuid)) {
            Log.i(tag, "PulseOxContinuousMeasurement being translated");
            translateContinuous();
        } else if (charUuid.equals(GattUuid.PulseOxSpotMeasurement.uuid)) {
            Log.i(tag, "PulseOxSpotMeasurement being translated");
            translateSpot(19516);
        } else if (charUuid.equals(GattUuid.NoninProprietaryPulseOxMeasurement.uuid)) {
            Log.i(tag, "NoninProprietaryPulseOxMeasurement being translated");
            translateNoninPulseOx();
        } else if (charUuid.equals(GattUuid.NoninProprietaryRespirationRate.uuid)) {
            Log.i(tag, "NoninProprietaryRespirationRate being translated");
            translateRespirationRate();
        }
    }

    private List<MetricIntermediary> collectResults() {
        List<MetricIntermediary> collected = new ArrayList<>();

        // metrics are held back while continuous readings are active
        if (state.continuousActive) {
            // When held, the buffer stays intact and an empty list is returned. When released, the
            // two per-reading flags are reset, each metric is added to the MDS, and a new list is
            // returned, so clearing the buffer does not empty the caller's copy.
            return collected;
        } else {
            state.spotActive = false;
            state.continuousSeen = false;

            for (MetricIntermediary metric : metrics) {
                mds.addMetric(metric);
                collected.add(metric);
            }

            metrics.clear();
            return collected;
        }
    }

    private void translateNoninPulseOx() {

        // NoninPacket throws IllegalArgumentException on null or short input before any metric or
        // flag changes.
        NoninPacket pkt = new NoninPacket(data);
        long statusFlags = pkt.pulseOxSat;
        // spotSeen is set here and never reset in this class, so this metric built from byte 2 is
        // emitted once per translator instance.
        if (!state.spotSeen) {
            MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(128, 29904), receivedTime);
            metric.setNumericEntry(new NumericEntry(new MderFloat(-1, statusFlags, MderFloat.FloatFormat.FLOAT), MetricFormatter.compose(4, 4256)));

            metrics.add(metric);
            state.spotSeen = true;
        }

        // The packet's pulseRate field goes through addRespirationMetric and its respirationRate
        // field through addPulseRateMetric, both untagged, with no count code and no reference
        // time.
        addRespirationMetric(pkt.pulseRate, null, 0, 0);
        addPulseRateMetric(pkt.respirationRate, null, 0, 0);

        // This metric is built inline with a first MderFloat argument of -2 rather than through
        // addSpo2Metric, and it never gets a count code.
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 19248), receivedTime);
        metric.setIndex(3);
        metric.setNumericEntry(new NumericEntry(new MderFloat(-2, pkt.spo2Value, MderFloat.FloatFormat.SFLOAT),
                MetricFormatter.compose(4, 544) // UNITS: PERCENT=544
        ));

        metrics.add(metric);
        // With filter 0xFFFF the length flags, at most 0x810, pass through whether or not a
        // SensorConfig exists; only a value of 0 is dropped.
        addEnumMetric(pkt.length, null, 0xFFFF);

    }

    private void translateContinuous() {


        // Nothing is produced while the fast, slow and continuous filters are all on.
        if (PhdManager.isRetryEnabled() && PhdManager.isScanning() && PhdManager.isReady()) {
            return;
        }
        // The packet is decoded only after the early return, so a short value is not rejected
        // while all three flags are on.
        PulseOxContinuousPacket pkt = new PulseOxContinuousPacket(data);

        // Each group below is gated by one PhdManager flag. spo2Fast and spo2Slow need isReady
        // false, the next pair needs the SpO2 bit and isRetryEnabled false, and the last pair
        // needs the pulse bit and isScanning false. Every reading here uses statusFlags as its
        // count value, and the tags 19508 and 19512 mark the second and third pairs.
        if (!PhdManager.isReady()) {
            addRespirationMetric(pkt.spo2Fast, null, pkt.statusFlags, 0);
            addPulseRateMetric(pkt.spo2Slow, null, pkt.statusFlags, 0);
        }
        if (pkt.hasSpo2 && !PhdManager.isRetryEnabled()) {
            addRespirationMetric(pkt.pulseFast, null, pkt.statusFlags, 19508);
            addPulseRateMetric(pkt.pulseSlow, null, pkt.statusFlags, 19508);
        }
        if (pkt.hasPulse && !PhdManager.isScanning()) {
            addRespirationMetric(pkt.pulseAvg, null, pkt.statusFlags, 19512);
            addPulseRateMetric(pkt.pulseMax, null, pkt.statusFlags, 19512);
        }
        if (pkt.hasMeasurementStatus) {
            addSpo2Metric(pkt.measurementStatus, null, pkt.statusFlags, 0);
        }

        if (pkt.hasTimestamp) {
            int val = pkt.timestampValue;
            // The fallback 0 is never used as a mask, because addEnumMetric masks only when a
            // SensorConfig exists; without one, the timestamp value passes through unmasked.
            addEnumMetric(val, null, sensorConfig != null ? sensorConfig.extraFlags : 0);
        }
    }

    private void translateSpot(int sCode) {
        // spotActive marks a spot reading in progress until collectResults releases the buffer.
        state.spotActive = true;
        if (state.sessionStarted) {
            // This recomputation happens only after a respiration packet has started a session.
            // continuousActive becomes true only if isReady is true and no valid respiration rate
            // has been seen since the last release. Example: once a valid rate has set
            // continuousSeen, a spot packet sets continuousActive false and this call releases
            // everything buffered.
            state.continuousActive = !state.continuousSeen && PhdManager.isReady();
        }

        PulseOxSpotPacket pkt = new PulseOxSpotPacket(data);

        state.spotActive = true;

        // All readings here share the packet's timestamp (null when flag bit 0 is clear) and use
        // pulseAvg as their count value. Each is tagged with sCode, which is 19516 from
        // translatePulseOx.
        addRespirationMetric(pkt.spo2, pkt.timestamp, pkt.pulseAvg, sCode);
        addPulseRateMetric(pkt.pulse, pkt.timestamp, pkt.pulseAvg, sCode);

        // The status-flags reading is added only when flag bit 3 is set.
        if (pkt.hasTimestamp) {
            addSpo2Metric(pkt.statusFlags, pkt.timestamp, pkt.pulseAvg, sCode);
        }

        int val = pkt.pulseMax;
        addEnumMetric(val, pkt.timestamp, sensorConfig != null ? sensorConfig.extraFlags : 0);
    }

    /**
     * Adds every buffered metric to the MDS and returns the buffer itself without clearing it.
     * Repeated calls therefore add the same metrics again, and later translate calls can change
     * the returned list.
     */
    List<MetricIntermediary> getMetrics() {
        for (MetricIntermediary metric : metrics) {
            mds.addMetric(metric);
        }
        return metrics;
    }

    List<MetricIntermediary> translate(UUID charUuid, byte[] val, MdsIntermediary mds, byte[] extraBytes, TimeStruct receivedTime) {
        this.charUuid = charUuid;
        this.data = val;
        this.mds = mds;
        this.receivedTime = receivedTime;

        // State is created once per instance and carries its flags across all later calls.
        if (state == null) {
            state = new TranslatorState();
        }

        // A null extraBytes keeps the previous SensorConfig rather than clearing it.
        if (extraBytes != null) {
            this.sensorConfig = new SensorConfig(extraBytes);
        }

        // While readings are held, the buffer is kept so that this call's metrics join the held
        // ones.
        if (!state.continuousActive) {
            metrics.clear();
        }

        translatePulseOx();

        // The returned list is empty whenever continuousActive is true after parsing.
        return collectResults();
    }

    /**
     * Flags carried across calls: spotSeen gates the one-time Nonin metric, sessionStarted is set
     * by respiration packets, continuousSeen records a valid respiration rate, spotActive marks a
     * spot reading, and a true continuousActive makes collectResults hold the buffer.
     * collectResults resets only continuousSeen and spotActive.
     */
    static class TranslatorState {
        boolean spotSeen = false;
        boolean sessionStarted = false;
        boolean continuousSeen = false;
        boolean spotActive = false;
        boolean continuousActive = false;
    }

    static class NoninPacket {
        final int length;
        final int pulseOxSat;
        final int spo2Value;
        final int pulseRate;
        final int pulseRaw;
        final int respirationRate;

        NoninPacket(byte[] data) {

            if (data == null) {
                throw new IllegalArgumentException("Input is null");
            }

            // data[0] is a signed byte, so a first byte of 0x80 or more is negative and is
            // rejected along with values under 10.
            if (data.length < 0xA || data[0] < 0xA) {
                throw new IllegalArgumentException("Insufficient " + "Nonin PulseOx bytes");
            }

            // Bit 1 of byte 1 adds 0x10 and a clear bit 4 adds 0x800. For example, byte 1 = 0x02
            // gives 0x810, 0x12 gives 0x10, and 0x10 gives 0.
            this.length = ((data[1] & 2) == 2 ? 0x10 : 0x0) + ((data[1] & 0x10) == 0x10 ? 0x0 : 0x800);
            this.pulseOxSat = data[2] & 0xFF;
            // Read big-endian, with byte 3 as the high byte: for example, 0x01 then 0x2C gives
            // 300.
            this.spo2Value = (data[4] & 0xFF) + ((data[3] << 8) & 0xFF00);
            this.pulseRaw = data[6] + (data[5] << 8);
            // Unsigned values above 100 are replaced by 0x7FF.
            this.pulseRate = (data[7] & 0xFF) <= 100 ? (data[7] & 0xFF) : 0x7FF;
            int respValue = (data[9] & 0xFF) + ((data[8] << 8) & 0xFF00);
            // Bytes 8 and 9 are read big-endian, and exactly 0x1FF is replaced by 0x7FF.
            this.respirationRate = respValue != 0x1FF ? respValue : 0x7FF;
        }
    }

    static class SensorConfig {
        final int flagsA;
        final int flagsB;
        final int extraFlags;

        SensorConfig(byte[] val) {
            if (val == null) {
                throw new IllegalArgumentException("Value is null");
            }

            if (val.length < 4) {
                throw new IllegalArgumentException("Not enough bytes");
            }

            // Both fields are little-endian 16-bit values, from bytes 0–1 and 2–3.
            this.flagsA = (val[0] & 0xFF) + ((val[1] << 8) & 0xFF00);
            this.flagsB = (val[2] & 0xFF) + ((val[3] << 8) & 0xFF00);
            // extraFlags needs at least 7 bytes. With 4 to 6 bytes it is 0, so every enum value is
            // masked to 0 and no enum metric is emitted.
            this.extraFlags = val.length >= 7 ? (val[4] & 0xFF) + ((val[5] << 8) & 0xFF00) + ((val[6] << 16) & 0xFF0000) : 0;
        }
    }

    static class PulseOxContinuousPacket {
        final boolean hasSpo2;
        final boolean hasPulse;
        final boolean hasSpare;
        final boolean hasTimestamp;
        final boolean hasMeasurementStatus;
        final long spo2Fast;
        final long spo2Slow;
        final long pulseFast;
        final long pulseSlow;
        final long pulseAvg;
        final long pulseMax;
        final int statusFlags;
        final int timestampValue;
        final long measurementStatus;

        PulseOxContinuousPacket(byte[] data) {
            if (data.length < 5) {
                throw new IllegalArgumentException("Insufficient bytes in " + "PulseOxContinuous characteristic");
            }

            int flags = data[0] & 0xFF;
            boolean isSpo2 = (flags & 1) == 1;
            this.hasSpo2 = isSpo2;

            boolean isPulseRate = (flags & 2) == 2;
            this.hasPulse = isPulseRate;

            boolean isSpare = (flags & 4) == 4;
            this.hasSpare = isSpare;

            boolean isTimestamp = (flags & 8) == 8;
            this.hasTimestamp = isTimestamp;

            boolean isMeasurementStatus = (flags & 16) == 16;
            this.hasMeasurementStatus = isMeasurementStatus;

            // The expected length is 5 plus the size of each flagged block. For example, flags
            // 0x03 need 5 + 4 + 4 = 13 bytes, and all five flags need 20.
            int len = 0x5 + (isSpo2 ? 0x4 : 0x0) + (isPulseRate ? 0x4 : 0x0) + (isSpare ? 0x2 : 0x0) + (isTimestamp ? 0x3 : 0x0) + (isMeasurementStatus ? 0x2 : 0x0);

            if (data.length < len) {
                throw new IllegalArgumentException("Insufficient bytes in " +
                        "PulseOxContinuous characteristic");
            }

            // Bytes 1–4 are always present and are read as two little-endian 16-bit values.
            this.spo2Fast = (data[0x1] & 0xFFL) + ((data[0x2] << 8) & 0xFF00L);
            this.spo2Slow = (data[0x3] & 0xFFL) + ((data[0x4] << 8) & 0xFF00L);

            // optional fields follow in flag order
            int idx = 5;
            // idx advances only past blocks that are present, so each field is read from where the
            // previous present one ended; absent fields stay 0.
            this.pulseFast = isSpo2 ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
            if (isSpo2) idx += 2;
            this.pulseSlow = isSpo2 ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
            if (isSpo2) idx += 2;
            this.pulseAvg = isPulseRate ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
            if (isPulseRate) idx += 2;
            this.pulseMax = isPulseRate ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
            if (isPulseRate) idx += 2;

            this.statusFlags = isSpare ? (data[idx] & 0xFF) + ((data[idx + 1] << 8) & 0xFF00) : 0;
            if (isSpare) idx += 2;
            // The timestamp block is a 24-bit little-endian value over three bytes.
            this.timestampValue = isTimestamp ? (data[idx] & 0xFF) + ((data[idx + 1] << 8) & 0xFF00) + ((data[idx + 2] << 16) & 0xFF0000) : 0;
            if (isTimestamp) idx += 3;
            this.measurementStatus = isMeasurementStatus ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
        }
    }

    static class PulseOxSpotPacket {
        final boolean hasStatus;
        final boolean hasSpo2;
        final boolean hasPulse;
        final boolean hasSpare;
        final boolean hasTimestamp;
        final long spo2;
        final long pulse;
        final long statusFlags;
        final TimeStruct timestamp;
        final int pulseAvg;
        final int pulseMax;

        PulseOxSpotPacket(byte[] data) {
            if (data.length < 5) {
                throw new IllegalArgumentException("Insufficient bytes in " + "PulseOxSpot characteristic");
            }

            int flags = data[0] & 0xFF;
            boolean isSpo2 = (flags & 1) == 1;
            this.hasSpo2 = isSpo2;

            boolean isPulse = (flags & 2) == 2;
            this.hasPulse = isPulse;

            boolean isSpare = (flags & 4) == 4;
            this.hasSpare = isSpare;

            boolean isTimestamp = (flags & 8) == 8;

            this.hasTimestamp = isTimestamp;
            this.hasStatus = (flags & 16) == 16;

            // The expected length is 5, plus 7 for bit 0, 2 for bit 1, 3 for bit 2 and 2 for bit
            // 3; bit 4 only sets hasStatus and adds no bytes.
            int len = 0x5 + (isSpo2 ? 0x7 : 0x0) + (isPulse ? 0x2 : 0x0) + (isSpare ? 0x3 : 0x0) + (isTimestamp ? 0x2 : 0x0);
            if (data.length < len) {
                throw new IllegalArgumentException("Insufficient bytes in PulseOxSpot characteristic");
            }

            // spo2 and pulse are always present, as little-endian 16-bit values from bytes 1–2 and
            // 3–4.
            this.spo2 = (data[1] & 0xFFL) + ((data[2] << 8) & 0xFF00L);
            this.pulse = (data[3] & 0xFFL) + ((data[4] << 8) & 0xFF00L);

            int idx = 5;
            // The start index 5 is evaluated before idx += 7, so bytes 5 to 11 go to
            // TimeStruct.fromBtle and idx ends at 12.
            this.timestamp = isSpo2 ? TimeStruct.fromBtle(Arrays.copyOfRange(data, idx, idx += 0x7)) : null;

            this.pulseAvg = isPulse ? (data[idx] & 0xFF) + ((data[idx + 1] << 8) & 0xFF00) : 0;
            if (isPulse) idx += 2;
            // The bit 2 block is a 24-bit little-endian value and is stored in pulseMax.
            this.pulseMax = isSpare ? (data[idx] & 0xFF) + ((data[idx + 1] << 8) & 0xFF00) + ((data[idx + 2] << 16) & 0xFF0000) : 0;
            if (isSpare) idx += 3;

            // The bit 3 block is read last, as a little-endian 16-bit value.
            this.statusFlags = isTimestamp ? (data[idx] & 0xFFL) + ((data[idx + 1] << 8) & 0xFF00L) : 0;
        }
    }
}
