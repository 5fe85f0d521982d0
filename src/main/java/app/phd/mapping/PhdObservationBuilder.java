package app.phd.mapping;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.TimeStruct;

import fhir.model.CodeableConcept;
import fhir.model.DateTime;
import fhir.model.FhirCodes;
import fhir.model.Meta;
import fhir.model.Observation2;
import fhir.model.Quantity;

/**
 * A class that generates a coincident time stamp Observation object for a given backward/forward/base-offset metric
 */
public class PhdObservationBuilder {
    private Observation2 observation = null;
    private static long lastIdValue = 0L;

    private static synchronized long nextIdValue()
    {
        lastIdValue = Math.max(System.currentTimeMillis(), lastIdValue + 1);
        return lastIdValue;
    }

    /**
     * A constructor using a MDS and a Metric
     * @param mds the Mds object
     * @param metric the metric object
     */
    PhdObservationBuilder(MdsIntermediary mds, MetricIntermediary metric)
    {
        // only build for backward/forward/base-offset metrics
        if(metric.isBackward() || metric.isForward() || metric.usesBaseOffset()) {
            // For any other metric the observation stays null, and getObservation returns null.
            buildObservation(mds, metric);
        }
    }

    private void buildObservation(MdsIntermediary mds, MetricIntermediary metric)
    {
        this.observation = new Observation2();

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCoincidentTimeStampObservation");
        this.observation.setMeta(meta);

        // construct an Id that starts with urn:oid:3.
        String id = "urn:oid:3." + nextIdValue();
        this.observation.setId(id);

        // status
        this.observation.setStatus(FhirCodes.ObservationStatus.FINAL);

        boolean isActive = mds.isActiveFlag() ? true : false;
        // All four conditions must hold: both flags set, the low 16 bits of the system type not
        // equal to 7936, at least one bit of 0x88 set in the time capabilities, and a tick
        // interval below 125.
        boolean isRelative = ((mds.isTimeCapabilitiesSet() && mds.isTickIntervalSet())
                && ((mds.getNomenclatureCode() & 0xffffL) != 7936L))
                && ((mds.getTimeCapabilities() & 0x88) != 0)
                && mds.getTickInterval() < 125L;

        // A relative clock leaves the observation with only meta, id and status, with no effective
        // time, code or value.
        if (isRelative) {
            return;
        }

        // base-time
        DateTime effectiveTime = new DateTime();
        effectiveTime.setValue(mds.getBaseTime());
        this.observation.setEffectiveDateTime(effectiveTime);

        // observation code
        int type = 0;
        int partition = 1;

        // The constructor guarantees one of these branches, so type is never left at 0.
        if (metric.isBackward()) {
            type = 2439;
        } else if (metric.isForward()) {
            type = 2689;
        } else if(metric.usesBaseOffset()) {
            type = 2536;
        }
        long code = MetricFormatter.compose(partition, type);
        this.observation.setCode(CodeableConcept.ofMdcCode(code));

        // value
        if(mds.isReportingEnabled()) {
            // With reporting enabled, a data-absent reason is written instead of any value, and
            // the URL is picked by the FHIR release ordinal.
            this.observation.setDataAbsentReason(CodeableConcept.ofCodingWithText(
                    FhirCodes.dataAbsentReasonUrls[TransactionBundler.getFhirReleaseOrdinal()],
                    FhirCodes.DataAbsentReason.UNKNOWN.code, null, "Sensor Time Fault"));
        } else {
            // Each type constant fits in 16 bits, so the mask leaves it unchanged.
            long configType = (long) type & 0xffff;

            if (configType == 2439L
                    || configType == 2689L) {
                // backward and forward compound observations require a dateTime
                DateTime value = new DateTime();
                TimeStruct ts;
                if (isActive) {
                    ts = mds.getBaseTime();
                    value.setValue(ts);
                } else if (metric.isBackward() || metric.isForward()) {
                    // The scheduled time takes precedence, and the current time is used only when
                    // no scheduled time exists.
                    ts = mds.getScheduledTime() != null ? mds.getScheduledTime() : mds.getCurrentTime();
                    value.setValue(ts);
                }
                this.observation.setValueDateTime(value);
            } else if (metric.usesBaseOffset()) {
                // encoding a physio compound measurement on Mds level as a quantity measured in us
                Quantity value = new Quantity();
                value.setValue(new MderFloat(0, mds.getDuration(), MderFloat.FloatFormat.DFLOAT));
                value.setCode("us");
                value.setSystem("http://unitsofmeasure.org");
                this.observation.setValueQuantity(value);
            }
        }
    }

    /**
     * Gets the observation, null if the metric is neither backward, forward nor base-offset
     * @return the generated Observation
     */
    public Observation2 getObservation()
    {
        return this.observation;
    }

}
