package app.ble.translate;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.intermediary.e_2;

import java.util.ArrayList;
import java.util.List;

class FloatReadingParser {
    /**
     * This list is never cleared, so each parse call returns the same list holding every reading
     * added so far.
     */
    private final ArrayList<MetricIntermediary> intermediaries = new ArrayList<>();

    private void addReading(byte[] bytes, MdsIntermediary mdsIntermediary, TimeStruct timeStruct) {
        // Only the first byte is used, read unsigned: 0xFF gives 255, not -1. An empty array
        // throws.
        long value = (((long) bytes[0]) & 255);
        MderFloat mderFloat = new MderFloat(0, value, MderFloat.c_2.SFLOAT);
        long entryCode = e_2.c(4, 544);
        MetricIntermediary metric = MetricIntermediary.o(e_2.c(1, 2460), timeStruct)
                .f0(new NumericEntry(mderFloat, entryCode));
        metric.c0();
        intermediaries.add(metric);
        mdsIntermediary.a(metric);
    }

    List<MetricIntermediary> parse(byte[] bytes, MdsIntermediary mdsIntermediary, TimeStruct timeStruct) {
        addReading(bytes, mdsIntermediary, timeStruct);
        return intermediaries;
    }
}
