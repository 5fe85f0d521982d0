/*
 * Turns the first byte of a reading into one suppressed numeric metric, adds it to the caller's
 * MdsIntermediary and returns this parser's list of metrics.
 */
package app.ble.translate;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.intermediary.MetricFormatter;

import java.util.ArrayList;
import java.util.List;

class FloatReadingParser {
    /**
     * Nothing here clears it, so each parse appends to it and the returned list also holds metrics
     * from earlier calls on this instance.
     */
    private final ArrayList<MetricIntermediary> intermediaries = new ArrayList<>();

    private void addReading(byte[] bytes, MdsIntermediary mdsIntermediary, TimeStruct timeStruct) {
        // Only bytes[0] is read, as an unsigned value from 0 to 255 (0xFF gives 255, not -1); an
        // empty array throws ArrayIndexOutOfBoundsException.
        long value = (((long) bytes[0]) & 255);
        MderFloat mderFloat = new MderFloat(0, value, MderFloat.FloatFormat.SFLOAT);
        long entryCode = MetricFormatter.compose(4, 544);
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(1, 2460), timeStruct)
                .setNumericEntry(new NumericEntry(mderFloat, entryCode));
        metric.setSuppressed();
        intermediaries.add(metric);
        mdsIntermediary.addMetric(metric);
    }

    List<MetricIntermediary> parse(byte[] bytes, MdsIntermediary mdsIntermediary, TimeStruct timeStruct) {
        addReading(bytes, mdsIntermediary, timeStruct);
        return intermediaries;
    }
}
