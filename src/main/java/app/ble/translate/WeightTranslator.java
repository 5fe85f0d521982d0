package app.ble.translate;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Turns one Weight Measurement value (0x2A9D layout; the proprietary weight characteristic is read
 * the same way, as its feature is) into body weight, and height and BMI when flagged. Every metric
 * is both added to mds and returned.
 */
class WeightTranslator {

    private final ArrayList<MetricIntermediary> measurements = new ArrayList<>();
    private MdsIntermediary mds;
    private TimeStruct receivedTime;
    private TimeStruct timeStamp;
    private int userId;

    private void add(int term, int index, MderFloat value, int unit) {
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(2, term), receivedTime);
        metric.setIndex(index);
        metric.setNumericEntry(new NumericEntry(value, MetricFormatter.compose(4, unit)));
        if (timeStamp != null) {
            metric.setReferenceTime(timeStamp);
        }
        metric.setMaxCode(userId);
        measurements.add(metric);
        mds.addMetric(metric);
    }

    List<MetricIntermediary> translate(UUID charUuid, byte[] data, MdsIntermediary mds, byte[] feature, TimeStruct receivedTime) {
        measurements.clear();
        this.mds = mds;
        this.receivedTime = receivedTime;
        if (data.length < 3) {
            throw new IllegalArgumentException("Insufficient bytes in Weight characteristic");
        }
        int flags = data[0] & 0xff;
        boolean imperial = (flags & 1) == 1;
        boolean hasTimestamp = (flags & 2) == 2;
        boolean hasUserId = (flags & 4) == 4;
        boolean hasBmiAndHeight = (flags & 8) == 8;
        if (data.length < 3 + (hasTimestamp ? 7 : 0) + (hasUserId ? 1 : 0) + (hasBmiAndHeight ? 4 : 0)) {
            throw new IllegalArgumentException("Insufficient bytes in Weight characteristic");
        }
        long weight = (data[1] & 0xffL) + ((data[2] & 0xffL) << 8);
        int offset = 3;
        timeStamp = null;
        if (hasTimestamp) {
            timeStamp = TimeStruct.fromBtle(Arrays.copyOfRange(data, offset, offset + 7));
            offset += 7;
        }
        userId = 0xFFFF;
        if (hasUserId) {
            // 255 is the unknown user, reported as 0xFFFF like the blood pressure parser does
            userId = (data[offset] & 0xff) == 255 ? 0xFFFF : data[offset] & 0xff;
            offset++;
        }
        // SI: 0.005 kg steps, imperial: 0.01 lb steps
        add(57664, 1, imperial ? new MderFloat(-2, weight, MderFloat.FloatFormat.FLOAT)
                : new MderFloat(-3, weight * 5, MderFloat.FloatFormat.FLOAT), imperial ? 1760 : 1731);
        if (hasBmiAndHeight) {
            long bmi = (data[offset] & 0xffL) + ((data[offset + 1] & 0xffL) << 8);
            long height = (data[offset + 2] & 0xffL) + ((data[offset + 3] & 0xffL) << 8);
            // SI: 0.001 m steps = 0.1 cm, imperial: 0.1 inch steps; BMI: 0.1 kg/m2 steps
            add(57668, 2, new MderFloat(-1, height, MderFloat.FloatFormat.FLOAT), imperial ? 1376 : 1297);
            add(57680, 3, new MderFloat(-1, bmi, MderFloat.FloatFormat.FLOAT), 1952);
        }
        return measurements;
    }
}
