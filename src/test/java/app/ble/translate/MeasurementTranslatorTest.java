/*
 * Feeds raw GATT characteristic values to MeasurementTranslator and checks the metrics it builds:
 * their codes, their values as decimal strings, their units and the reference time. Each test
 * builds a fresh MDS with a single specialization through mds(). The first two tests also check
 * that translate records the new metrics in that MDS as well as returning them. The pulse-oximeter
 * test first sets the PhdManager filter switches, then checks which of the two value pairs in one
 * reading get through.
 */
package app.ble.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.GattUuid;
import com.valravik.manager.PhdManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric, which supplies the Android framework classes on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTranslatorTest {

    /**
     * Builds an MDS stamped with the current time that holds one specialization, composed from 8
     * and the given number.
     */
    private static MdsIntermediary mds(int specialization) {
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now(), new ObservationInfo(1));
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, specialization)));
        return mds;
    }

    @Test
    public void bloodPressureMeasurementGivesPressuresAndPulse() {
        MdsIntermediary mds = mds(0x1007);
        // flags: mmHg, time stamp, pulse rate; 120/80/90 mmHg (SFLOAT), 2024-01-05 10:29:30, 72 bpm
        byte[] value = {0x06, 120, 0, 80, 0, 90, 0, (byte) 0xE8, 0x07, 1, 5, 10, 29, 30, 72, 0};

        List<MetricIntermediary> metrics = new MeasurementTranslator().translate(GattUuid.BloodPressureMeasurement.uuid,
                value, mds, null, TimeStruct.now());

        // The order is fixed: the compound pressure metric first, then the pulse metric.
        assertEquals(2, metrics.size());
        MetricIntermediary pressure = metrics.get(0);
        assertEquals(MetricFormatter.compose(2, 18948), pressure.getCode32());
        List<CompoundEntry> entries = pressure.getCompoundEntries();
        String[] values = {"120", "80", "90"};
        // The three entries follow the byte order of the value, with consecutive subtype codes and
        // one shared unit. For example, i = 2 expects "90" and subtype 18951.
        for (int i = 0; i < 3; i++) {
            assertEquals(values[i], entries.get(i).getValue().toDecimalString());
            assertEquals(MetricFormatter.compose(2, 18949 + i), entries.get(i).getSubtypeCode());
            assertEquals(MetricFormatter.compose(4, 3872), entries.get(i).getExtraCode());
        }
        // The reference time comes from the time stamp inside the value, not from the
        // TimeStruct.now() argument.
        TimeStruct time = pressure.getReferenceTime();
        assertEquals(2024, time.getYear());
        assertEquals(29, time.getMinute());
        assertEquals(30, time.getSecond());
        MetricIntermediary pulse = metrics.get(1);
        assertEquals(MetricFormatter.compose(2, 18474), pulse.getCode32());
        assertEquals("72", pulse.getNumericEntry().getValue().toDecimalString());
        assertEquals(MetricFormatter.compose(4, 2720), pulse.getNumericEntry().getOffset());
        // Both returned metrics must also have been added to the MDS that was passed in.
        assertEquals(2, mds.getMetrics().size());
    }

    @Test
    public void thermometerValueGivesSiteTemperature() {
        MdsIntermediary mds = mds(0x1008);
        // flags: Celsius, temperature type; FLOAT 366e-1; type 6 (mouth)
        byte[] value = {0x04, 0x6E, 0x01, 0x00, (byte) 0xFF, 6};

        List<MetricIntermediary> metrics = new MeasurementTranslator().translate(GattUuid.TemperatureMeasurement.uuid,
                value, mds, null, TimeStruct.now());

        assertEquals(1, metrics.size());
        MetricIntermediary temperature = metrics.get(0);
        assertEquals(MetricFormatter.compose(2, 57352), temperature.getCode32()); // oral
        assertEquals("36.6", temperature.getNumericEntry().getValue().toDecimalString());
        assertEquals(MetricFormatter.compose(4, 6048), temperature.getNumericEntry().getOffset());
        // The metric added to the MDS must equal the returned metric.
        assertTrue(mds.getMetrics().contains(temperature));
    }

    @Test
    public void continuousPulseOxPassesFastValuesWhenOnlyTheFastFilterIsOff() {
        PhdManager.setAutoReconnect(true); // as BaseManager sets it
        PhdManager.setAutoSave(true);      // menu: filter continuous (normal) values
        PhdManager.setSaveEnabled(true);   // menu: filter slow values
        PhdManager.setRetryEnabled(false); // menu: pass fast values
        // flags: fast SpO2PR present; normal 98 %, 70 bpm; fast 97 %, 72 bpm (SFLOAT)
        byte[] value = {0x01, 98, 0, 70, 0, 97, 0, 72, 0};

        List<MetricIntermediary> metrics = new MeasurementTranslator().translate(GattUuid.PulseOxContinuousMeasurement.uuid,
                value, mds(0x1004), null, TimeStruct.now());

        // Only the fast pair is expected, 97 and then 72. The normal pair (98 and 70) must be
        // dropped under these switch settings.
        assertEquals(2, metrics.size());
        assertEquals("97", metrics.get(0).getNumericEntry().getValue().toDecimalString());
        assertEquals("72", metrics.get(1).getNumericEntry().getValue().toDecimalString());
    }
}
