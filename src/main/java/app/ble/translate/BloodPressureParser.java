/*
 * Decodes a blood-pressure measurement byte array into up to three metrics: a compound pressure
 * reading, an optional pulse reading and an optional status reading. Each metric is added both to
 * a returned list and to the caller's MdsIntermediary. parse stores its arguments in fields, then
 * runs parseMeasurements, which reads only those fields. The byte layout is a flags byte and three
 * 16-bit little-endian pressures, followed, as the flags allow, by a 7-byte timestamp, a 16-bit
 * pulse, a 1-byte user id and a 16-bit status.
 */
package app.ble.translate;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.intermediary.MetricFormatter;

import java.util.ArrayList;
import java.util.List;

class BloodPressureParser {
    /**
     * Holds the metrics of the current parse; parse clears it first and returns this same list
     * instance, so a later parse empties what an earlier caller received.
     */
    private final ArrayList<MetricIntermediary> results2 = new ArrayList<>();
    /**
     * Optional little-endian feature mask that decides which status bits are reported; when null,
     * no status metric is built.
     */
    private byte[] auxData;
    private byte[] data;
    private MdsIntermediary output;
    private TimeStruct timeStamp;

    private void parseMeasurements() {
        byte[] bytes = this.data;
        // Seven bytes is the fixed part: the flags byte plus three 2-byte pressure values.
        if (bytes.length < 7) {
            throw new IllegalArgumentException("Insufficient bytes in BloodPressure characteristic");
        }
        byte flags = bytes[0];
        boolean unitsKpa = (flags & 1) == 1;
        boolean hasTimestamp = (flags & 2) == 2;
        boolean hasPulseRate = (flags & 4) == 4;
        boolean hasUserId = (flags & 8) == 8;
        boolean hasStatus = (flags & 0x10) == 16;
        // The required size grows with each optional field; e.g. flags 0x06 (timestamp and pulse)
        // needs 7 + 7 + 2 = 16 bytes, and the pulse is then read at offset 14.
        int length = (hasTimestamp ? 7 : 0) + 7 + (hasPulseRate ? 2 : 0) + (hasUserId ? 1 : 0) + (hasStatus ? 2 : 0);
        if (bytes.length < length) {
            throw new IllegalArgumentException("Insufficient bytes in Blood pressure characteristic");
        }
        // Each pressure is an unsigned 16-bit little-endian value; masking with 255 stops negative
        // bytes from sign-extending, so bytes 0x34, 0x12 give 0x1234.
        long systolic = (((long) bytes[1]) & 255) + ((((long) bytes[2]) & 255) << 8);
        long diastolic = (((long) bytes[3]) & 255) + ((((long) bytes[4]) & 255) << 8);
        long meanPressure = (((long) bytes[5]) & 255) + ((((long) bytes[6]) & 255) << 8);
        long unitCode;
        // Flag bit 0 selects one unit code, which all three pressure entries share.
        if (unitsKpa) {
            unitCode = MetricFormatter.compose(4, 3843);
        } else {
            unitCode = MetricFormatter.compose(4, 3872);
        }
        TimeStruct timeStruct = null;
        // Tracks the next unread byte, since each later field's position depends on which earlier
        // optional fields are present.
        int offset = 7;
        if (hasTimestamp) {
            byte[] timeBytes = new byte[7];
            System.arraycopy(bytes, 7, timeBytes, 0, 7);
            timeStruct = TimeStruct.fromBtle(timeBytes);
            offset = 14;
        }
        long pulseRate;
        if (hasPulseRate) {
            pulseRate = (((long) bytes[offset]) & 255) + ((((long) bytes[offset + 1]) & 255) << 8);
            offset += 2;
        } else {
            // 65535 stands in when the field is absent; this pulse value is not emitted, because
            // the pulse metric is built only when the flag is set.
            pulseRate = 65535;
        }
        int userId;
        if (hasUserId) {
            // A user id byte of 255 is carried as 65535, the same value used when no id is
            // present.
            userId = (bytes[offset] & 255) == 255 ? 65535 : bytes[offset] & 255;
            offset++;
        } else {
            userId = 65535;
        }
        // Pressure gets index 1, pulse 2 and status 3, and they are added in that order.
        MetricIntermediary pressureMetric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 18948), this.timeStamp);
        pressureMetric.setIndex(1);
        pressureMetric.addCompoundEntry(new CompoundEntry(new MderFloat(systolic, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18949), unitCode));
        pressureMetric.addCompoundEntry(new CompoundEntry(new MderFloat(diastolic, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18950), unitCode));
        pressureMetric.addCompoundEntry(new CompoundEntry(new MderFloat(meanPressure, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18951), unitCode));
        if (hasUserId) {
            pressureMetric.setMaxCode(userId == 255 ? 65535 : userId);
        }
        if (hasTimestamp) {
            pressureMetric.setReferenceTime(timeStruct);
        }
        this.results2.add(pressureMetric);
        this.output.addMetric(pressureMetric);
        if (hasPulseRate) {
            MetricIntermediary pulseMetric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 18474), this.timeStamp);
            pulseMetric.setNumericEntry(new NumericEntry(new MderFloat(pulseRate, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(4, 2720)));
            if (hasTimestamp) {
                pulseMetric.setReferenceTime(timeStruct);
            }
            if (hasUserId) {
                pulseMetric.setMaxCode(userId);
            }
            pulseMetric.setIndex(2);
            this.results2.add(pulseMetric);
            this.output.addMetric(pulseMetric);
        }
        int status;
        if (hasStatus) {
            // Read at the offset left after the user id; the offset is not advanced because
            // nothing is read after status.
            status = ((bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8)) & 65535;
        } else {
            status = 0;
        }
        byte[] aux = this.auxData;
        int auxFlags = 0;
        if (aux != null) {
            // When aux is non-null it must hold at least two bytes.
            auxFlags = ((aux[0] & 255) + ((aux[1] & 255) << 8)) & 65535;
        }
        int maskedStatus;
        // A status metric needs a non-null aux, a non-zero aux mask and a non-zero status;
        // otherwise maskedStatus stays 0 and no status metric is added.
        if (aux != null && auxFlags != 0 && status != 0) {
            // remap the supported-feature bits onto the status bit layout
            int mask = auxFlags & 31;
            // Aux bit 4 moves to status bit 5, and aux bit 3 also enables status bit 4; e.g. aux
            // 0x1F gives 15 | 32 = 47, then | 16 = 63, passing all six bits, while aux 0x08 gives
            // 8 | 16 = 24.
            if ((mask & 16) == 16) {
                mask = (mask & 15) | 32;
            }
            if ((mask & 8) == 8) {
                mask |= 16;
            }
            maskedStatus = status & mask;
        } else {
            maskedStatus = 0;
        }
        if (maskedStatus > 0) {
            // Status bit i (0 to 5) becomes enum bit 32768 >> i; the explicit constants for
            // indexes 3 and 4 give the same 4096 and 2048. E.g. masked status 0x05 yields 32768 |
            // 8192 = 40960.
            int enumValue = 0;
            int bit = 32768;
            for (int index = 0; index < 6; index++) {
                if ((maskedStatus & 1) == 1) {
                    if (index < 3 || index > 4) {
                        enumValue |= bit;
                    } else {
                        enumValue |= index == 3 ? 4096 : 2048;
                    }
                }
                maskedStatus >>= 1;
                bit >>= 1;
            }
            MetricIntermediary statusMetric = MetricIntermediary.createWithCode(MetricFormatter.compose(128, 22000), this.timeStamp);
            statusMetric.setEnumEntry(new EnumEntry(enumValue, false));
            statusMetric.setCountCode(1);
            if (hasTimestamp) {
                statusMetric.setReferenceTime(timeStruct);
            }
            if (hasUserId) {
                statusMetric.setMaxCode(userId);
            }
            statusMetric.setIndex(3);
            this.results2.add(statusMetric);
            this.output.addMetric(statusMetric);
        }
    }

    List<MetricIntermediary> parse(byte[] bytes, MdsIntermediary mdsIntermediary, byte[] auxBytes, TimeStruct timeStruct) {
        // Clearing keeps metrics from an earlier call out of this result, and the fields must be
        // set before parseMeasurements runs, because it reads only them.
        this.results2.clear();
        this.data = bytes;
        this.output = mdsIntermediary;
        this.auxData = auxBytes;
        this.timeStamp = timeStruct;
        parseMeasurements();
        return this.results2;
    }
}
