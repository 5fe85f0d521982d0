/*
 * Routes one characteristic value at a time to a parser chosen by its UUID and returns the metrics
 * produced. translate checks its arguments, stores them in fields and calls dispatch. dispatch
 * creates each parser on first use and keeps it for later calls, so parsers that hold state across
 * notifications, such as the pulse-ox one, see the whole sequence. The list returned is the shared
 * results field, which is cleared at the start of every translate call.
 */
package app.ble.translate;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.GattUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/***
 * Translate "value" byte arrays from Peripheral characteristics into {@link MetricIntermediary}
 */

public class MeasurementTranslator {

    private static final Object lock = new Object();
    /**
     * This list is reused across calls: a list returned by an earlier translate is emptied and
     * refilled by the next one, so callers that keep results must copy them.
     */
    private final ArrayList<MetricIntermediary> results = new ArrayList<>();
    private UUID charUuid;
    private byte[] data;
    private MdsIntermediary mds;
    private byte[] extraBytes;
    private TimeStruct receivedTime;
    private BloodPressureParser bloodPressureParser = null;
    private GlucoseTranslator glucose = null;
    private HeartRateTranslator hr = null;
    private PulseOxTranslator pulseOx = null;
    private TemperatureTranslator temperature = null;
    private WeightTranslator wTranslator = null;
    private FloatReadingParser batt = null;


    /**
     * The checks are separate if statements rather than else-if, so every group is tested on each
     * call and results from each matching group are appended in this order.
     */
    private void dispatch() {
        if (charUuid.equals(GattUuid.TemperatureMeasurement.uuid)) {
            if (temperature == null) {
                temperature = new TemperatureTranslator();
            }
            results.addAll(temperature.translate(data, mds, extraBytes, receivedTime));
        }

        if (charUuid.equals(GattUuid.BloodPressureMeasurement.uuid)) {
            if (bloodPressureParser == null) {
                bloodPressureParser = new BloodPressureParser();
            }

            results.addAll(bloodPressureParser.parse(data, mds, extraBytes, receivedTime));

        }

        // glucose characteristics are only translated for a glucose specialization
        boolean isGlucose = false;
        // The specialization scan runs on every call, whatever the UUID. getSpecializations yields
        // Objects, so each is cast to SpecializationStruct and its getSeconds value is narrowed to
        // int before comparison with compose(8, 4113).
        for (Object spec : mds.getSpecializations()) {
            int mdc = (int) ((SpecializationStruct) spec).getSeconds();
            if (mdc == MetricFormatter.compose(8, 4113)) {
                isGlucose = true;
                break;
            }
        }
        // Without a matching specialization, glucose measurement, context and record access
        // control point values yield no metrics.
        if (isGlucose && (charUuid.equals(GattUuid.GlucoseMeasurement.uuid) || charUuid.equals(
                GattUuid.GlucoseMeasurementContext.uuid) || charUuid.equals(GattUuid.RecordAccessControlPoint.uuid))) {
            if (glucose == null) {
                glucose = new GlucoseTranslator();
            }
            results.addAll(glucose.translate(charUuid, data, mds, extraBytes, receivedTime));
        }

        if (charUuid.equals(GattUuid.HeartRateMeasurement.uuid)) {
            if (hr == null) {
                hr = new HeartRateTranslator();
            }
            results.addAll(hr.translate(data, mds, extraBytes, receivedTime));
        }

        if (charUuid.equals(GattUuid.PulseOxSpotMeasurement.uuid) || charUuid.equals(GattUuid.PulseOxContinuousMeasurement.uuid) || charUuid.equals(
                GattUuid.NoninProprietaryRespirationRate.uuid) || charUuid.equals(GattUuid.NoninProprietaryPulseOxMeasurement.uuid)) {
            if (pulseOx == null) {
                pulseOx = new PulseOxTranslator();
            }

            // The pulse-ox parser may return an empty list while it holds readings back; those
            // readings can be reached through getPulseOxMetrics.
            results.addAll(pulseOx.translate(charUuid, data, mds, extraBytes, receivedTime));
        }

        if (charUuid.equals(GattUuid.WeightMeasurement.uuid) || charUuid.equals(GattUuid.AndProprietaryWeightMeasurement.uuid)) {
            if (wTranslator == null) {
                wTranslator = new WeightTranslator();
            }
            results.addAll(wTranslator.translate(charUuid, data, mds, extraBytes, receivedTime));
        }

        // Unlike the other parsers, the battery parser is not given extraBytes.
        if (GattUuid.BatteryCharacteristic.uuid.equals(charUuid)) {
            if (batt == null) {
                batt = new FloatReadingParser();
            }
            results.addAll(batt.parse(data, mds, receivedTime));
        }
    }

    /**
     * Before any pulse-ox value has been translated there is no parser, and a fresh empty list is
     * returned. Otherwise the pulse-ox buffer is added to the MDS given in that parser's last
     * translate call and then returned, and this happens on every call.
     */
    public List<MetricIntermediary> getPulseOxMetrics() {
        PulseOxTranslator pulseOx = this.pulseOx;
        if (pulseOx != null) {
            return pulseOx.getMetrics();
        }
        return new ArrayList<>();
    }

    public List<MetricIntermediary> translate(UUID charUuid, byte[] val, MdsIntermediary mds, byte[] extraBytes, TimeStruct receivedTime) {
        // extraBytes is the only argument allowed to be null.
        if (charUuid == null || val == null || mds == null || receivedTime == null) {
            throw new IllegalArgumentException("At least one of charUuid, data, mds, or " + "receivedTime was null.");
        }

        // Clearing before the new arguments are stored ensures the returned list holds only this
        // call's metrics.
        results.clear();
        this.charUuid = charUuid;
        this.data = val;
        this.mds = mds;
        this.extraBytes = extraBytes;
        this.receivedTime = receivedTime;
        dispatch();
        return results;
    }
}
