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

/**
 * Turns one Health Thermometer Temperature Measurement (0x2A1C) value into a metric, which is both
 * added to mds and returned. The site comes from the value's own Temperature Type field, else from
 * the Temperature Type characteristic (0x2A1D) read at setup and passed as extraBytes.
 */
class TemperatureTranslator {

    // Temperature Type 1..9 (armpit, body, ear, finger, GI tract, mouth, rectum, toe, tympanum)
    private static final int[] SITE_CODES = {19292, 57380, 19292, 57356, 57360, 57384, 57352, 57348, 57376, 19320};

    private final ArrayList<MetricIntermediary> measurements = new ArrayList<>();

    List<MetricIntermediary> translate(byte[] data, MdsIntermediary mds, byte[] temperatureType, TimeStruct receivedTime) {
        measurements.clear();
        if (data.length < 5) {
            throw new IllegalArgumentException("Insufficient bytes in Temperature characteristic");
        }
        int flags = data[0] & 0xff;
        boolean fahrenheit = (flags & 1) == 1;
        boolean hasTimestamp = (flags & 2) == 2;
        boolean hasType = (flags & 4) == 4;
        if (data.length < 5 + (hasTimestamp ? 7 : 0) + (hasType ? 1 : 0)) {
            throw new IllegalArgumentException("Insufficient bytes in Temperature characteristic");
        }
        long raw = (data[1] & 0xffL) + ((data[2] & 0xffL) << 8) + ((data[3] & 0xffL) << 16) + ((data[4] & 0xffL) << 24);
        int offset = 5;
        TimeStruct timeStamp = null;
        if (hasTimestamp) {
            timeStamp = TimeStruct.fromBtle(Arrays.copyOfRange(data, offset, offset + 7));
            offset += 7;
        }
        int site = hasType ? data[offset] & 0xff : (temperatureType != null && temperatureType.length > 0 ? temperatureType[0] & 0xff : 0);

        MetricIntermediary metric = MetricIntermediary.createWithCode(
                MetricFormatter.compose(2, site < SITE_CODES.length ? SITE_CODES[site] : SITE_CODES[0]), receivedTime);
        metric.setIndex(1);
        metric.setNumericEntry(new NumericEntry(new MderFloat(raw, MderFloat.FloatFormat.FLOAT),
                MetricFormatter.compose(4, fahrenheit ? 4416 : 6048)));
        if (hasTimestamp) {
            metric.setReferenceTime(timeStamp);
        }
        measurements.add(metric);
        mds.addMetric(metric);
        return measurements;
    }
}
