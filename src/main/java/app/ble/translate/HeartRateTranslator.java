/*
 * Turns one Bluetooth heart rate measurement packet into a heart rate metric, plus an
 * energy-expended metric and one metric per RR interval when the flags include them. Each metric
 * is registered with the MDS as soon as it is made. translate stores the packet and its inputs in
 * fields, calls parseMeasurement and returns the shared measurements list, which the next call
 * clears. An optional context byte array supplies one extra code attached to every metric.
 */
package app.ble.translate;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;
import java.util.List;

class HeartRateTranslator {

    /**
     * Per-call inputs overwritten by translate; contextBytes may be null, but when present it
     * needs at least one byte.
     */
    private MdsIntermediary mds;
    private byte[] data;
    private byte[] contextBytes;
    private TimeStruct baseTime;
    private final ArrayList<MetricIntermediary> measurements =
            new ArrayList<>();

    /**
     * Values 1 to 6 give a code offset by 458752, for example 1 gives 1664 + 458752 = 460416;
     * every other value gives 0, which callers treat as no code.
     */
    private static long mapEnergyCode(int value) {

        int primary = 0;
        switch (value) {
            case 1: primary = 1664; break;
            case 2: primary = 1784; break;
            case 3: primary = 1748; break;
            case 4: primary = 1772; break;
            case 5: primary = 1520; break;
            case 6: primary = 1588; break;
        }
        return primary > 0?
                primary + 458752:
                0;
    }

    private void parseMeasurement() {
        if (data.length < 2) {
            throw new IllegalArgumentException("Insufficient bytes in HeartRate characteristic");
        }
        int flags = data[0] & 0xff;

        boolean heartRateIsUint16 = (flags & 0b0000_0001) == 0b0000_0001;
        // True only when flag bit 2 is set and bit 1 is clear: flags 0x04 qualify, 0x06 do not.
        boolean contactStatusSupported = (flags & 0b0000_0110) == 0b0000_0100;
        boolean energyExpended = (flags & 0b0000_1000) == 0b0000_1000;
        boolean rrInterval = (flags & 0b0001_0000) == 0b0001_0000;

        // Flags plus an 8-bit rate make 2 bytes; a 16-bit rate adds 1, energy adds 2 and RR data
        // adds 2 for at least one interval.
        int numBytes = 2 +
                (heartRateIsUint16 ? 1 : 0) +
                (energyExpended ? 2 : 0) +
                (rrInterval ? 2 : 0);

        if (data.length < numBytes) {
            throw new IllegalArgumentException("Insufficient bytes in HeartRate characteristic");
        }

        int baseIndex = 1;
        int heartRate = (data[baseIndex++] & 0xff);
        if (heartRateIsUint16) {
            heartRate += ((data[baseIndex++] << 8) & 0xff00);
        }

        int energy = 0;
        if (energyExpended) {
            energy = (data[baseIndex++] & 0xff);
            energy += ((data[baseIndex++] << 8) & 0xff00);
        }

        //Emit a heart rate reading
        MetricIntermediary mis = MetricIntermediary.createWithCode(
                MetricFormatter.compose(128, 21982),
                baseTime);
        mis.setIndex(1);
        mis.setNumericEntry(new NumericEntry(
                new MderFloat(0, (long) heartRate, MderFloat.FloatFormat.SFLOAT),
                MetricFormatter.compose(4, 2720)));
        // The same count code goes on every metric from a packet with supported contact status.
        if (contactStatusSupported) {
            mis.setCountCode((1 << 14));
        }

        long contextCode = 0;
        if (contextBytes != null) {
            int pft = contextBytes[0] & 0xff;
            contextCode = mapEnergyCode(pft);
            if (contextCode > 0l) {
                mis.addLongCode(contextCode);
            }
        }

        measurements.add(mis);
        mds.addMetric(mis);

        if (energyExpended) {
            mis = MetricIntermediary.createWithCode(
                    MetricFormatter.compose(129, 119),
                    baseTime);
            // Energy uses 3 as its first MderFloat argument and the FLOAT format, where the heart
            // rate uses 0 and SFLOAT.
            mis.setNumericEntry(new NumericEntry(
                    new MderFloat(3, (long) energy, MderFloat.FloatFormat.FLOAT),
                    MetricFormatter.compose(4, 3968)));
            mis.setIndex(2);
            if (contextCode > 0l) {
                mis.addLongCode(contextCode);
            }
            if (contactStatusSupported) {
                mis.setCountCode((1 << 14));
            }

            measurements.add(mis);
            mds.addMetric(mis);
        }

        if (rrInterval) {
            // Every remaining byte pair is one interval; an odd trailing byte is ignored.
            int numRR = (data.length - baseIndex)/2;

            int[] rrIntervals = new int[numRR];
            for (int i = 0; i < numRR; ++i) {
                rrIntervals[i] = (data[baseIndex++] & 0xff);
                rrIntervals[i] += ((data[baseIndex++] << 8) & 0xff00);
            }

            if (numRR > 0) {
                long timeOffsetMillis = 0L;
                // referenceTime copies baseTime, and each interval is stamped after adding the
                // previous interval's length to it. The first interval sits at baseTime, and the
                // shared baseTime is left unchanged.
                TimeStruct referenceTime = new TimeStruct(baseTime);
                for (int i = 0; i < numRR; ++i) {
                    mis = MetricIntermediary.createWithCode(
                            MetricFormatter.compose(2, 16168),
                            new TimeStruct(referenceTime.addMillis(timeOffsetMillis)));
                    int rri = rrIntervals[i];
                    mis.setNumericEntry(new NumericEntry(
                            new MderFloat(0, (long) rri, MderFloat.FloatFormat.FLOAT),
                            MetricFormatter.compose(4, 6848)));
                    mis.setIndex(3);
                    if (contextCode > 0l) {
                        mis.addLongCode(contextCode);
                    }
                    //Translate 1/1024s to milliseconds
                    int timeOffsetLong = rri * 1000;
                    // Adding 512 before dividing rounds to the nearest millisecond: 100 units give
                    // 100512 / 1024 = 98. rri is at most 65535, so rri * 1000 fits in an int.
                    timeOffsetLong += 512;
                    timeOffsetLong /= 1024;
                    timeOffsetMillis = timeOffsetLong;
                    if (contactStatusSupported) {
                        mis.setCountCode((1 << 14));
                    }

                    measurements.add(mis);
                    mds.addMetric(mis);
                }
            }
        }
    }

    List<MetricIntermediary> translate(byte[] bytes,
                                              MdsIntermediary mdsIn,
                                              byte[] context,
                                              TimeStruct btleTimestamp) {
        measurements.clear();
        data = bytes;
        mds = mdsIn;
        contextBytes = context;
        baseTime = btleTimestamp;

        parseMeasurement();
        return measurements;
    }

}
