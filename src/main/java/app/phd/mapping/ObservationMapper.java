/*
 * Turns a list of device metric records into FHIR Observation entries appended to a transaction
 * bundle, and does all of it during construction. processMetrics walks the metrics in order and
 * drops those the sync filter has already seen. It sends each remaining metric to a builder chosen
 * by payload kind: compound, numeric, sample array, coded, string or bit enumeration.
 * Time-adjustment records only update MDS time state. Each builder starts from buildObservation
 * for the shared header, timing and optional identifier, fills a value or a data-absent reason
 * through buildStatusCode, then calls addSourceFields for components and derivedFrom links before
 * adding the entry. Fields such as version, bZeroTimeStamp, bZeroTimeStampDate, wroteBASE and
 * index carry state from one metric to the next, so the per-metric call order matters.
 */
package app.phd.mapping;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MdcDictionary;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.TimeStruct;

import fhir.model.Bundle2;
import fhir.model.BundleEntry;
import fhir.model.CodeableConcept;
import fhir.model.Coding;
import fhir.model.DateTime;
import fhir.model.FhirCodes;
import fhir.model.Identifier;
import fhir.model.Meta;
import fhir.model.Observation;
import fhir.model.Observation2;
import fhir.model.Period;
import fhir.model.Quantity;
import fhir.model.Range;
import fhir.model.Reference;
import fhir.model.SampledData;

import java.util.ArrayList;
import java.util.List;

public class ObservationMapper {
    /**
     * Suffix for the next resource id. nextObservation and addCompoundObservation rewrite it just
     * before each buildObservation call, so ids follow "1.0.0.N" for single-valued observations
     * and "1.0.N" for compound ones.
     */
    private String version = "1.0.";
    /**
     * Counters behind version. Both start at zero and are incremented before use, so the first id
     * of each series ends in 1.
     */
    private int compoundCount = 0;
    private int observationCount = 0;
    /**
     * Number of metrics that passed the time filter and are not suppressed; returned by
     * getPendingCount.
     */
    private int pendingCount = 0;
    /**
     * Metrics kept after filtering, in input order. addSourceFields searches it backwards to
     * resolve source-handle references to earlier measurements.
     */
    private List<MetricIntermediary> metrics = null;
    /**
     * Position of the current metric within the kept list. It is incremented only for metrics that
     * were not filtered out, so while a metric is processed it equals that metric's position in
     * metrics.
     */
    private int index = 0;
    /**
     * True while the current metric uses backward, forward or base-offset time. It makes
     * buildObservation add an identifier, which the builders then extend with payload text.
     * buildObservation clears it when the time cannot be reported.
     */
    private boolean bZeroTimeStamp = false;
    /**
     * Time text appended to the identifier. processMetrics resets it to empty for each metric, so
     * one metric's time is never appended to the next one's identifier.
     */
    private String bZeroTimeStampDate = "";

    private Bundle2 bundle;

    /**
     * Whether the shared base observation for relative times is already in the bundle. A
     * time-adjustment metric can reset it, which makes the next relative-time metric write a new
     * base.
     */
    private boolean wroteBASE = false;
    /**
     * Id of the most recently written base observation; later relative-time observations use it as
     * their derivedFrom target.
     */
    private String baseId = "";
    /**
     * False while the current metric uses backward, forward or base-offset time. It decides
     * whether buildObservation links the observation to a base observation.
     */
    private boolean absoluteTime = true;
    private final MdsIntermediary mds;
    /**
     * Supplies the gateway, device, patient and identifier parts shared by every observation built
     * here.
     */
    private final BundleReferences config;

    /**
     * All mapping happens here. The bundle field is assigned inside processMetrics, not in the
     * constructor body, so no builder may run before that call. As a side effect the filter's
     * latest measurement time may be raised.
     */
    ObservationMapper(final Bundle2 bundle, final MdsIntermediary mds, BundleReferences config, List<MetricIntermediary> metrics, final SyncFilter filter) {
        this.config = config;
        this.mds = mds;
        //create observations inside bundle
        processMetrics(bundle, mds, metrics, filter);
    }

    /**
     * Adds a LOINC coding for the listed MDC codes and reports whether one matched.
     * buildObservation uses the result to add the vital-signs category, while
     * buildMeasuredComponent ignores it. Several MDC codes share one LOINC code. The long code is
     * narrowed to int before matching.
     */
    private static boolean applyLoincCode(final CodeableConcept concept, long code) {
        switch ((int) code) {
            case 147842:
            case 149530:
            case 149546:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "8867-4", null));
                return true;
            case 150020:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "85354-9", null));
                return true;
            case 150021:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "8480-6", null));
                return true;
            case 150022:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "8462-4", null));
                return true;
            case 150364:
            case 150392:
            case 188420:
            case 188424:
            case 188428:
            case 188432:
            case 188448:
            case 188452:
            case 188456:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "8310-5", null));
                return true;
            case 150456:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "2708-6", null));
                return true;
            case 151562:
            case 8456164:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "9279-1", null));
                return true;
            case 188736:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "29463-7", null));
                return true;
            case 188740:
                concept.addCoding(Coding.ofCoding("http://loinc.org", "8302-2", null));
                return true;
            default:
                return false;
        }
    }


    /**
     * Writes the sample array as SampledData with dimensions fixed at 1. Samples are joined by
     * single spaces, so [3, 10, 7] becomes "3 10 7". At least one sample is required, because the
     * trailing space is cut by taking length minus one.
     */
    private void addRtsaSamples(final Observation2 observation, final RtsaEntry measurement) {
        final SampledData fhirSampleData = new SampledData();
        StringBuilder builder = new StringBuilder();
        for (Integer sample : measurement.getSamples()) {
            builder.append(String.valueOf(sample.intValue()));
            builder.append(" ");
        }
        String data = builder.substring(0, builder.length() - 1);
        fhirSampleData.setData(data);
        fhirSampleData.setDimensions(1);
        fhirSampleData.setFactor(measurement.getLowerLimit());
        fhirSampleData.setPeriod(new MderFloat(-3,
                measurement.getSamplePeriod(),
                MderFloat.FloatFormat.FLOAT));
        // The origin quantity gets a unit coding only when the entry has units set; its value is
        // assigned afterwards either way.
        Quantity quantity = new Quantity();
        if (measurement.isUnitsSet()) {
            quantity = applyUnit(measurement.getUnits(), quantity);
        }

        quantity.setValue(measurement.getUpperLimit());
        fhirSampleData.setOrigin(quantity);
        observation.setValueSampledData(fhirSampleData);
    }

    /**
     * Returns true when the metric should be skipped because the filter already saw a time at or
     * after it. Metrics with no reference time or a negative one are always kept and never move
     * the filter. Otherwise the latest time is raised during the same pass, so later metrics are
     * compared with the raised value. With latest at 1000 and the filter set, a metric at 900 is
     * skipped; one at 1200 is kept and lifts latest to 1200; a following one at 1100 is then
     * skipped.
     */
    private boolean timefilterPredicate(MetricIntermediary metric,
                               SyncFilter filter) {
        if (metric.getReferenceTime() == null) return false;
        if (metric.getReferenceTime().getMillis() < 0) return false;

        if (filter.isObservationFilterSet() && metric.getReferenceTime().getMillis() <= filter.getLatestMeasurementTime()) {
            return true;
        } else {
            if (filter.getLatestMeasurementTime() < metric.getReferenceTime().getMillis()) {
                filter.updateLatestMeasurementTime(metric.getReferenceTime().getMillis());
            }
            return false;
        }
    }

    /**
     * Maps MDER special values to a data-absent-reason concept and returns null for ordinary
     * numbers, in which case callers set a quantity instead. NaN and the two infinities get their
     * own codes. Not-at-this-resolution and reserved values both fall back to the error code, with
     * different display text.
     */
    private static fhir.model.CodeableConcept specialValueCode(MderFloat value) {
        if (value.isSpecialValue()) {
            String code;
            String display;
            if (value.getSpecialValue() == MderFloat.SpecialValue.NAN) {
                code = "not-a-number";
                display = "NaN (Not a number)";
            } else if (value.getSpecialValue() == MderFloat.SpecialValue.PINF) {
                code = "positive-infinity";
                display = "PINF: value indicates Positive Infinity";
            } else if (value.getSpecialValue() == MderFloat.SpecialValue.NINF) {
                code = "negative-infinity";
                display = "NINF: value indicates Negative Infinity";
            } else if (value.getSpecialValue() == MderFloat.SpecialValue.NRes) {
                code = FhirCodes.DataAbsentReason.ERROR.getCode();
                display = "Numeric error: Not at this resolution";
            } else {
                code = FhirCodes.DataAbsentReason.ERROR.getCode();
                display = "Numeric error: Special value encoded is reserved";
            }
            // The code system URL is chosen by the configured FHIR release, indexing the URL array
            // by the release enum's ordinal.
            return CodeableConcept.ofCodingWithText(FhirCodes.dataAbsentReasonUrls[TransactionBundler.fhirRelease.ordinal()], code, null, display);
        }
        return null;
    }

    private static fhir.model.CodeableConcept numericCode(long unit) {
        return CodeableConcept.ofMdcCode(unit);
    }

    /**
     * Builds the header every observation shares: the id from version, final status, device,
     * subject, gateway, MDC code with optional LOINC code and category, timing, and for relative
     * times the identifier prefix. On return the observation has exactly one identifier if
     * bZeroTimeStamp is still true, and none otherwise. Callers read getIdentifiers().get(0) only
     * under that flag.
     */
    private Observation2 buildObservation(long metricType, final MetricIntermediary metric) {
        final Observation2 newObservation = new Observation2();
        newObservation.setId("urn:oid:" + version);
        newObservation.setGatewayDeviceId(config.componentRef);
        newObservation.setStatus(FhirCodes.ObservationStatus.FINAL);
        Reference deviceRef = new Reference();
        deviceRef.setReference(config.deviceRef);
        newObservation.setDevice(deviceRef);
        Reference sub = new Reference();
        sub.setReference(config.patientRef);
        newObservation.setSubject(sub);
        newObservation.setCode(numericCode(metricType));

        // Only codes that gained a LOINC coding are categorized as vital signs; any other code
        // gets no category.
        if (applyLoincCode(newObservation.getCode(), metricType)) {
            newObservation.addCategory(CodeableConcept.ofCodingWithText(FhirCodes.observationCategoryUrls[TransactionBundler.fhirRelease.ordinal()],
                    "vital-signs", "Vital Signs", null));
        }

        String assemblyString = "";
        Identifier identifier = new Identifier();

        if (bZeroTimeStamp) {
            // If the MDS reports no relative, synchronised or duration time, reporting is switched
            // on so that the time checks below accept this relative-time metric.
            if (!absoluteTime && !mds.isTimeRelative() && !mds.isTimeSynchronised() && !mds.isDurationSet())
                mds.setReportingEnabled();

            // The identifier starts as sourceId-bundleIdentifier-code-, for example "S-B-12345-".
            // Callers later append payload text and the time text.
            assemblyString = config.sourceId + "-"
                    + config.bundleIdentifier + "-"
                    + newObservation.getCode().getCoding().get(0).getCode() + "-";

            // A time text is recorded only when reporting is on, or the time lies before the MDS
            // current time, or the base offset lies within the MDS duration. Otherwise
            // bZeroTimeStamp is cleared and no identifier is added.
            if (metric.isBackward()
                    && (mds.isReportingEnabled() || (metric.getReferenceTime().getMillis()) < mds.getCurrentTime().getMillis())) {
                // Backward times use the normalized ISO text. Text without a fractional part gets
                // ".00" appended, so every recorded backward time carries a fraction.
                if (!(metric.getReferenceTime().getNormalizedIso().contains("."))) {
                    bZeroTimeStampDate = metric.getReferenceTime().getNormalizedIso() + ".00";
                } else {
                    bZeroTimeStampDate = metric.getReferenceTime().getNormalizedIso();
                }
            } else if (metric.isForward()
                    && (mds.isReportingEnabled() || (metric.getReferenceTime().getMillis()) < mds.getCurrentTime().getMillis())) {
                bZeroTimeStampDate = metric.getReferenceTime().getNormalized();
            } else if (metric.usesBaseOffset()
                    && (mds.isReportingEnabled() || metric.getBaseOffset() < mds.getDuration())) {
                // Base-offset times are recorded as the raw offset number rather than as a date.
                bZeroTimeStampDate = String.valueOf(metric.getBaseOffset());
            } else {
                bZeroTimeStamp = false;
            }
        }

        // Time is resolved against the MDS only after the flag checks above. For relative-time
        // metrics, the first one writes a base observation into the bundle, and every
        // relative-time observation then points at it through derivedFrom.
        TimeStruct timeObject = metric.resolveTime(mds);
        if (!absoluteTime) {
            // The base entry is added before the caller adds the current observation, so it
            // precedes it in the bundle. baseId keeps its id for later observations.
            if (!wroteBASE) {
                final PhdObservationBuilder baseHolder = new PhdObservationBuilder(mds, metric);
                Observation2 baseObservation = baseHolder.getObservation();
                baseId = baseObservation.getId();
                Reference baseObservationDeviceRef = new Reference();
                baseObservationDeviceRef.setReference(config.deviceRef);
                baseObservation.setDevice(baseObservationDeviceRef);
                Reference baseObservationSubject = new Reference();
                baseObservationSubject.setReference(config.patientRef);
                baseObservation.setSubject(baseObservationSubject);
                baseObservation.setGatewayDeviceId(config.componentRef);
                BundleEntry baseEntry = new BundleEntry();
                baseEntry.setResource(baseObservation);
                bundle.addEntry(baseEntry);
                wroteBASE = true;
            }
            Reference isDerived = new Reference();
            isDerived.setReference(baseId);
            newObservation.addDerivedFrom(isDerived);
        }

        DateTime effectiveDt = new DateTime();
        effectiveDt.setValue(timeObject);
        // A metric with a float value is treated as a duration in seconds. The end is the start
        // plus the value in milliseconds, rounded half up: 2.5 gives 2500.5, truncated to 2500 ms,
        // and 0.0014 gives 1.9, truncated to 1 ms.
        if (metric.hasFloatValue()) {
            Period period = new Period();
            period.setStart(effectiveDt);
            float duration = Float.parseFloat(metric.getFloatValue().toDecimalString()) * 1000.0F + 0.5F;
            long millis = (long) duration;
            DateTime end = new DateTime();
            end.setValue(new TimeStruct(timeObject).addMillis(millis));
            period.setEnd(end);
            newObservation.setEffectivePeriod(period);
        } else {
            newObservation.setEffectiveDateTime(effectiveDt);
        }

        // The identifier holds only the prefix at this point; each caller overwrites its value
        // with the fully assembled text.
        if (bZeroTimeStamp) {
            identifier.setValue(assemblyString);
            newObservation.addIdentifier(identifier);
        }

        return newObservation;
    }

    /**
     * Builds a coded component, where a non-zero status replaces the value with a data-absent
     * reason. addSourceFields passes status 0, so its source-handle components always carry the
     * code built from bt.
     */
    private static Observation buildSimpleComponent(long memberType, Integer status, long bt) {
        Observation memberObservation = new Observation();
        memberObservation.setCode(CodeableConcept.ofMdcCode(memberType));
        final fhir.model.CodeableConcept statusCode = buildStatusCode(status, null, memberObservation);
        if (statusCode != null) {
            memberObservation.setDataAbsentReason(statusCode);
        } else {
            final fhir.model.CodeableConcept memberCodeable = numericCode(bt);
            memberObservation.setValueCodeableConcept(memberCodeable);
        }
        return memberObservation;
    }

    /**
     * Composes the component code from partition and code. With no status, it wraps value in a
     * DFLOAT MderFloat carrying unit uCode. value and uCode are unboxed, so they must be non-null
     * whenever status is null or zero.
     */
    private static Observation buildScaledComponent(final int partition,
                                                                    int code,
                                                                    Integer status,
                                                                    Integer uCode,
                                                                    Long value) {
        Observation memberObservation = new Observation();
        long memberType = MetricFormatter.compose(partition, code);
        memberObservation.setCode(CodeableConcept.ofMdcCode(memberType));
        final fhir.model.CodeableConcept statusCode = buildStatusCode(status, null, memberObservation);
        if (statusCode != null) {
            memberObservation.setDataAbsentReason(statusCode);
        } else {
            final MderFloat mdfElement = new MderFloat(0, value.longValue(), MderFloat.FloatFormat.DFLOAT);
            final fhir.model.Quantity vs = buildValue(mdfElement, uCode.intValue());
            memberObservation.setValueQuantity(vs);
        }
        return memberObservation;
    }

    /**
     * Checks in order: status reason, then MDER special value, then quantity. A status that yields
     * a reason therefore hides even a valid number. Codes known to applyLoincCode also get a LOINC
     * coding.
     */
    private static Observation buildMeasuredComponent(long memberType, int status, long bt, final MderFloat mdfElement) {
        Observation memberObservation = new Observation();
        memberObservation.setCode(CodeableConcept.ofMdcCode(memberType));
        applyLoincCode(memberObservation.getCode(), memberType);
        final fhir.model.CodeableConcept statusCode = buildStatusCode(status, null, memberObservation);
        if (statusCode != null) {
            memberObservation.setDataAbsentReason(statusCode);
        } else {
            final fhir.model.CodeableConcept specialCode = specialValueCode(mdfElement);

            if (specialCode != null) {
                memberObservation.setDataAbsentReason(specialCode);
            } else {
                final fhir.model.Quantity vs = buildValue(mdfElement, bt);
                memberObservation.setValueQuantity(vs);
            }
        }
        return memberObservation;
    }

    /**
     * Both bounds share one unit, and a status that yields a reason replaces the whole range.
     */
    private static Observation buildRangeComponent(long memberType, Integer status, long bt, final MderFloat lElement, final MderFloat uElement) {
        Observation memberObservation = new Observation();
        memberObservation.setCode(CodeableConcept.ofMdcCode(memberType));
        final fhir.model.CodeableConcept statusCode = buildStatusCode(status, null, memberObservation);
        if (statusCode != null) {
            memberObservation.setDataAbsentReason(statusCode);
        } else {
            Range observationRange = new fhir.model.Range();
            final fhir.model.Quantity lowerRangeValue = buildValue(lElement, bt);
            observationRange.setLow(lowerRangeValue);
            final fhir.model.Quantity upperRangeValue = buildValue(uElement, bt);
            observationRange.setHigh(upperRangeValue);
            memberObservation.setValueRange(observationRange);
        }
        return memberObservation;
    }

    /**
     * Text component with the same status rule; the string becomes the value only when no reason
     * applies.
     */
    private static Observation buildTextComponent(int partition, final int code, Integer status, final String text) {
        Observation memberObservation = new Observation();
        memberObservation.setCode(CodeableConcept.ofMdcCode(MetricFormatter.compose(partition, code)));
        final fhir.model.CodeableConcept statusCode = buildStatusCode(status, null, memberObservation);

        if (statusCode != null) {
            memberObservation.setDataAbsentReason(statusCode);
        } else {
            memberObservation.setValueString(text);
        }
        return memberObservation;

    }

    /**
     * Unit code 0 means no unit, so the quantity is left without a system or code.
     */
    private static fhir.model.Quantity buildValue(final MderFloat mdfElement,
                                                  long unit) {
        fhir.model.Quantity vs = new fhir.model.Quantity();
        vs.setValue(mdfElement);
        if (unit != 0) {
            applyUnit(unit, vs);
        }
        return vs;
    }

    private Observation2 nextObservation(final MetricIntermediary metric) {
        observationCount++;
        version = "1.0.0." + observationCount;
        return buildObservation(metric.getCode32(), metric);
    }

    /**
     * Interprets the measurement-status bit field. Flag bits become interpretation codes, placed
     * on the component when one is given and otherwise on the observation. It returns a
     * data-absent reason only for the invalid, not-available and ongoing bits, checked in that
     * order. It returns null when none of these is set, or when status is null or 0. A status of
     * 0x4002 therefore yields two interpretations, questionable and in-alarm, and still lets the
     * caller set a value.
     */
    private static fhir.model.CodeableConcept buildStatusCode(Integer status, Observation2 observation, fhir.model.Observation memberObservation) {
        if (status != null && status != 0) {

            // METASTATUS codes
            ArrayList<fhir.model.CodeableConcept> observationCodes = new ArrayList<fhir.model.CodeableConcept>();
            if ((status & 0x4000) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                                                                               "questionable", null, "Measurement reported questionable"));
            }
            if ((status & 0x1000) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                        "calibration-ongoing", null, "Measurement reported as still calibrating"));
            }
            if ((status & 0x0040) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                        "early-indication", null, "Measurement reported as early (incomplete)"));
            }
            if ((status & 0x0080) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                        "validated-data", null, "Validated data."));
            }
            if ((status & 0x0001) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                        "alarm-inhibited", null, "Alarm inhibited."));
            }
            if ((status & 0x0002) != 0) {
                observationCodes.add(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/pocd/CodeSystem/measurement-status",
                        "in-alarm", null, "Alarm! Measurement exceeded thresholds"));
            }
            if (!observationCodes.isEmpty()) {
                if (memberObservation != null) memberObservation.setInterpretations(observationCodes);
                else if (observation != null) observation.setInterpretations(observationCodes);
            }

            // Test and demo labels go only on a whole observation, never on a component. Test
            // takes precedence when both bits are set, and the label is skipped if meta is absent;
            // the observation builders set meta before calling.
            if (memberObservation == null && observation != null) {
                // METASTATUS Demo and Test data
                if ((status & 0x0800) != 0) {
                    if (observation.getMeta() != null) {
                        observation.getMeta()
                                .addSecurity(Coding.ofCoding("http://terminology.hl7.org/CodeSystem/v3-ActReason",
                                        "HTEST", "Test data."));
                    }
                } else if ((status & 0x0400) != 0) {
                    if (observation.getMeta() != null) {
                        observation.getMeta().addSecurity(Coding.ofCoding("http://terminology.hl7.org/CodeSystem/v3-ActReason",
                                "HTEST", "Demo data."));
                    }
                }
            }

            // A status of 0xA000 carries both the invalid and not-available bits and returns the
            // error reason, because 0x8000 is tested first.
            if ((status & 0x8000) != 0) {
                // invalid
                return CodeableConcept.ofCodingWithText(FhirCodes.dataAbsentReasonUrls[TransactionBundler.fhirRelease.ordinal()], FhirCodes.DataAbsentReason.ERROR.code,
                                             null,
                                             "Measurement reported as invalid");
            }
            if ((status & 0x2000) != 0) {
                return CodeableConcept.ofCodingWithText(FhirCodes.dataAbsentReasonUrls[TransactionBundler.fhirRelease.ordinal()], FhirCodes.DataAbsentReason.NOT_PERFORMED.code,
                                             null,
                                             "Measurement status reported as not available");
            }
            if ((status & 0x0020) != 0) {
                return CodeableConcept.ofCodingWithText(FhirCodes.dataAbsentReasonUrls[TransactionBundler.fhirRelease.ordinal()], FhirCodes.DataAbsentReason.TEMP_UNKNOWN.getCode(),
                                             null,
                                             "Measurement reported as ongoing (not finished)");
            }
        }
        return null;
    }

    /**
     * Uses its own counter instead of nextObservation. Compound ids such as urn:oid:1.0.1 have one
     * fewer segment than the other ids, so the two series never collide. Each entry becomes a
     * measured component, with its qualifier as status and its extra code as unit.
     */
    private void addCompoundObservation(final MetricIntermediary metric) {
        compoundCount++;
        version = "1.0." + String.valueOf(compoundCount);
        final Observation2 compoundObservation = buildObservation(metric.getCode32(), metric);
        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCompoundNumericObservation");
        compoundObservation.setMeta(obsMeta);

        // The status comes from getCountCode. If it yields a data-absent reason, no components are
        // added and the identifier gets the reason code instead of the values.
        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), compoundObservation, null);

        if (statusCode == null) {
            // The identifier joins each value, followed by its extra code when present, with
            // hyphens, and drops the trailing hyphen. Values 120 and 80, each with extra code 7,
            // give "120-7-80-7". This needs at least one entry whenever bZeroTimeStamp is set.
            StringBuilder membersST = new StringBuilder();
            for (CompoundEntry entry : metric.getCompoundEntries()) {
                membersST.append(entry.getValue().toDecimalString());
                membersST.append("-");
                if (entry.hasExtraCode()) {
                    membersST.append(String.valueOf(entry.getExtraCode()));
                    membersST.append("-");
                }
                final Observation memberObservation =
                        buildMeasuredComponent(entry.getSubtypeCode(), entry.getQualifier(), entry.getExtraCode(), entry.getValue());
                compoundObservation.addComponent(memberObservation);
            }
            String tempString = membersST.toString();
            if (bZeroTimeStamp) {
                tempString = compoundObservation.getIdentifiers().get(0).getValue()
                        + tempString.substring(0, tempString.length() - 1);
                if (!bZeroTimeStampDate.isEmpty()) {
                    tempString = tempString + "-" + bZeroTimeStampDate;
                }
                compoundObservation.getIdentifiers().get(0).setValue(tempString);
            }
        } else {
            compoundObservation.setDataAbsentReason(statusCode);
            if (bZeroTimeStamp) {
                String statusCodeST = compoundObservation.getIdentifiers().get(0).getValue()
                        + statusCode.getCoding().get(0).getCode();
                if (!bZeroTimeStampDate.isEmpty()) {
                    statusCodeST = statusCodeST + "-" + bZeroTimeStampDate;
                }
                compoundObservation.getIdentifiers().get(0).setValue(statusCodeST);
            }
        }

        addSourceFields(metric, compoundObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(compoundObservation);
        bundle.addEntry(entry);
    }

    /**
     * Expands a bit-field enumeration into Y/N components, walking from the most significant bit
     * down. An enabled entry uses a 32-bit field, otherwise 16 bits. Position i pairs with the
     * mask for bit max_bits - 1 - i, so in 16-bit mode i = 0 tests 0x8000 and i = 15 tests 0x0001.
     */
    private void addBitsEnumerationObservation(final MetricIntermediary metric) {

        final Observation2 enumerationObservation = nextObservation(metric);

        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdBitsEnumerationObservation");
        enumerationObservation.setMeta(obsMeta);

        String enumId = "";
        if (bZeroTimeStamp) {
            enumId = enumerationObservation.getIdentifiers().get(0).getValue();
        }
        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), enumerationObservation, null);

        // A status that yields a reason replaces all bit components, and the identifier gets the
        // reason code instead of the bitmap.
        if (statusCode != null) {
            enumerationObservation.setDataAbsentReason(statusCode);
            enumId = enumId + statusCode.getCoding().get(0).getCode();
        } else {
            int max_bits;
            int i;
            int mask;

            if (metric.getEnumEntry().isEnabled()) {
                max_bits = 32;
                mask = 0x80000000;
            } else {
                max_bits = 16;
                mask = 0x00008000;
            }

            long bitmap = metric.getEnumEntry().getType();

            for (i = 0; i < max_bits; i++) {

                final String code = MdcDictionary.makeLongKey(i, metric.getCode32());
                Boolean addListMember = false;

                // With range data, bit i is considered only if there is no factor or the low word
                // has it set; the high word then decides whether a clear bit is still listed as N.
                // Without range data, the dictionary flag decides. A null flag means the bit is
                // listed only when it is set in the bitmap.
                if (metric.getEnumEntry().hasRange()) {
                    if (!metric.getEnumEntry().hasFactor() || ((metric.getEnumEntry().getRangeLow() & mask) != 0)) {
                        addListMember = (metric.getEnumEntry().getRangeHigh() & mask) != 0;
                    } else {
                        // Each continue must shift the mask itself, because the shift at the end
                        // of the loop is skipped. Without it, every later position would test the
                        // wrong bit.
                        mask >>>= 1;
                        continue;
                    }
                } else {
                    addListMember = MdcDictionary.flagForLong(i, metric.getCode32());
                }
                if (addListMember == null) {
                    if ((bitmap & mask) == mask) {
                        addListMember = false;
                    } else {
                        mask >>>= 1;
                        continue;
                    }
                }

                // Bits that reach this point are listed with Y when set in the bitmap, and with N
                // when clear but marked for listing; other clear bits produce no component.
                if ((bitmap & mask) == mask) {
                    final String display = MdcDictionary.describeCode(true, i, metric.getCode32());
                    final String unseriazableText = MdcDictionary.nameOf(code);

                    final Observation memberObservation = new Observation();
                    memberObservation
                            .setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, unseriazableText, null));

                    memberObservation
                            .setValueCodeableConcept(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()],
                                                    "Y", null, display));
                    enumerationObservation.addComponent(memberObservation);
                } else if (addListMember) {
                    final String display = MdcDictionary.describeCode(false, i, metric.getCode32());
                    final String unseriazableText = MdcDictionary.nameOf(code);
                    final Observation memberObservation = new Observation();
                    memberObservation
                            .setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, unseriazableText, null));

                    memberObservation
                            .setValueCodeableConcept(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()],
                                                    "N", null, display));
                    enumerationObservation.addComponent(memberObservation);
                }
                mask >>>= 1;
            }

            // The identifier appends the bitmap as a decimal number, so bits 0x8001 give "32769".
            if (bZeroTimeStamp) {
                String assemblyST = enumerationObservation.getIdentifiers().get(0).getValue() + bitmap;
                enumId = assemblyST;
            }
        }

        if (bZeroTimeStamp) {
            if (!bZeroTimeStampDate.isEmpty()) {
                enumId = enumId + "-" + bZeroTimeStampDate;
            }
            enumerationObservation.getIdentifiers().get(0).setValue(enumId);
        }

        addSourceFields(metric, enumerationObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(enumerationObservation);
        bundle.addEntry(entry);

    }

    /**
     * Coded enumeration: the value is the enum's MDC code, and the identifier appends either that
     * code or the data-absent reason code.
     */
    private void addCodedEnumerationObservation(final MetricIntermediary metric) {

        final Observation2 enumerationObservation = nextObservation(metric);

        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCodedEnumerationObservation");
        enumerationObservation.setMeta(obsMeta);

        final int metricCode =
                Integer.valueOf(enumerationObservation.getCode().getCoding().get(0).getCode()).intValue();

        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), enumerationObservation, null);
        String assemblyString = "";

        if (bZeroTimeStamp) {
            assemblyString = enumerationObservation.getIdentifiers().get(0).getValue();
        }

        if (statusCode != null) {
            enumerationObservation.setDataAbsentReason(statusCode);
            assemblyString = assemblyString + statusCode.getCoding().get(0).getCode();
        } else {
            enumerationObservation
                    .setValueCodeableConcept(CodeableConcept.ofMdcCode(metric.getEnumEntry().getCode()));
            assemblyString = assemblyString + enumerationObservation.getValueCodeableConcept().getCoding().get(0).getCode();
        }

        if (bZeroTimeStamp) {
            if (!bZeroTimeStampDate.isEmpty()) {
                assemblyString = assemblyString + "-" + bZeroTimeStampDate;
            }
            enumerationObservation.getIdentifiers().get(0).setValue(assemblyString);
        }

        addSourceFields(metric, enumerationObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(enumerationObservation);
        bundle.addEntry(entry);
    }

    /**
     * String enumeration: the enum text is the value and is appended unchanged to the identifier.
     */
    private void addStringEnumerationObservation(final MetricIntermediary metric) {

        final Observation2 enumerationObservation = nextObservation(metric);

        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdStringEnumerationObservation");
        enumerationObservation.setMeta(obsMeta);

        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), enumerationObservation, null);

        String enumId = "";
        if (bZeroTimeStamp) {
            enumId = enumerationObservation.getIdentifiers().get(0).getValue();
        }
        if (statusCode != null) {
            enumerationObservation.setDataAbsentReason(statusCode);
            enumId = enumId + statusCode.getCoding().get(0).getCode();
        } else {
            enumerationObservation.setValueString(metric.getEnumEntry().getText());
            enumId = enumId + metric.getEnumEntry().getText();
        }

        if (bZeroTimeStamp) {
            if (!bZeroTimeStampDate.isEmpty()) {
                enumId = enumId + "-" + bZeroTimeStampDate;
            }
            enumerationObservation.getIdentifiers().get(0).setValue(enumId);
        }

        addSourceFields(metric, enumerationObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(enumerationObservation);
        bundle.addEntry(entry);
    }

    /**
     * Adds the parts common to every observation kind: source-handle components, derivedFrom
     * links, facet components and the base-offset component. It also extends the identifier, so it
     * must run after the caller has stored the identifier value and before the entry is added to
     * the bundle.
     */
    private void addSourceFields(final MetricIntermediary metric, final Observation2 observation) {
        // source handle references
        if (!metric.getLongCodes().isEmpty()) {
            String sourceHandleRef = "";
            for (int i = 0; i < metric.getLongCodes().size(); i++) {
                final Observation memberObservation = buildSimpleComponent(
                        MetricFormatter.compose(1, 2657), 0, metric.getLongCodes().get(i)
                );
                observation.addComponent(memberObservation);
                if (bZeroTimeStamp) {
                    sourceHandleRef = sourceHandleRef + String.valueOf(metric.getLongCodes().get(i));
                }
            }
            if (bZeroTimeStamp) {
                sourceHandleRef = observation.getIdentifiers().get(0).getValue() + "-" + sourceHandleRef;
                observation.getIdentifiers().get(0).setValue(sourceHandleRef);
            }
        }

        // earlier measurements referenced by handle become derivedFrom references
        if (!metric.getIntCodes().isEmpty()) {
            for (Integer sourceHandle : metric.getIntCodes()) {
                final int sources = sourceHandle.intValue();
                int i;
                // Searches earlier kept metrics, newest first, for the one whose index matches the
                // handle. A handle pointing at a filtered-out or later metric is not found and
                // raises IllegalArgumentException, which aborts the whole mapping.
                for (i = index - 1; i >= 0; i--) {
                    MetricIntermediary nextMetric = metrics.get(i);
                    if (nextMetric.getIndex() == sources) break;
                }

                if (i < 0) {
                    throw new IllegalArgumentException("Unable to find measurement referenced by" +
                            " a Source-Handle-Reference pointer. This error is probably a result of the" +
                            " application already sending this measurement to the server.");
                }

                // The current entry is not yet in the bundle, so the last entry belongs to metric
                // index - 1, and metric i sits index - i entries from the end. With index 5 and i
                // 3, j is size - 2. This relies on each earlier kept metric having added exactly
                // one bundle entry.
                int j = bundle.getEntries().size() - (index - i);
                BundleEntry memberBundle = bundle.getEntries().get(j);
                final String memberReference = memberBundle.getResource().getId();
                final Reference reference = new Reference();
                reference.setReference(memberReference);
                observation.addDerivedFrom(reference);
            }
        }

            // The facet unit is the numeric offset, else the first compound entry's extra code,
            // else the sample-array units. Metrics of any other kind get no facet components.
            if (metric.hasNumericEntry() || metric.hasCompoundEntries() || metric.hasRtsaEntry()) {
            long unit;
            if (metric.hasNumericEntry()) {
                unit = metric.getNumericEntry().getOffset();
            } else if (metric.hasCompoundEntries()) {
                unit = metric.getCompoundEntries().get(0).getExtraCode();
            } else {
                unit = metric.getRtsaEntry().getUnits();
            }

            if (metric.hasFacets()) {
                if (metric.getFacets().hasPrimary()) {
                    // A primary facet that is an MDER special value is left out entirely rather
                    // than reported as data absent.
                    if (!metric.getFacets().getPrimary().isSpecialValue()) {
                        final Observation memberObservation =
                                buildMeasuredComponent(
                                        MetricFormatter.compose(1, 2378),
                                        0,
                                        unit,
                                        metric.getFacets().getPrimary());
                        observation.addComponent(memberObservation);
                    }
                }
                if (metric.getFacets().hasSecondary()) {
                    final Observation memberObservation =
                            buildRangeComponent(
                                    MetricFormatter.compose(1, 2700),
                                    0,
                                    unit,
                                    metric.getFacets().getSecondary()[0],
                                    metric.getFacets().getSecondary()[1]);
                    observation.addComponent(memberObservation);
                }

                if (metric.getFacets().hasRange()) {
                    final Observation memberObservation =
                            buildRangeComponent(
                                    MetricFormatter.compose(1, 2356),
                                    0,
                                    unit,
                                    metric.getFacets().getRange()[0],
                                    metric.getFacets().getRange()[1]);
                    observation.addComponent(memberObservation);
                }

                if (metric.getFacets().hasLabels()) {
                    final Observation memberObservation =
                            buildTextComponent(
                                    1,
                                    2478,
                                    0,
                                    metric.getFacets().getLabels()[0] + " - " + metric.getFacets().getLabels()[1]);
                    observation.addComponent(memberObservation);
                }

                // Each of sixteen state bits becomes a Y/N component, but only bits whose
                // dictionary flag is true are emitted; null or false flags drop the bit.
                if (metric.getFacets().hasIndex()) {
                    int states = metric.getFacets().getIndex();
                    for (int i = 0; i < 16; i++) {
                        final Observation memberObservation =
                                new Observation();
                        final String attrCode = MdcDictionary.makeKey(i, 1, 2310);
                        boolean event = MdcDictionary.testBit(i, states, false);
                        String observationST = "N";
                        if (event) {
                            observationST = "Y";
                        }

                        Boolean doDisplay =
                                MdcDictionary.flagFor(i, 1, 2310);
                        if (doDisplay != null && doDisplay) {
                            memberObservation
                                    .setCode(CodeableConcept.ofCodingWithText("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7",
                                                            attrCode,
                                                            MdcDictionary.nameOf(attrCode),
                                                            null));
                            String unseriazableText = MdcDictionary.describe(event, attrCode);
                            memberObservation
                                    .setValueCodeableConcept(CodeableConcept.ofCodingWithText(FhirCodes.v2Table0136Urls[TransactionBundler.fhirRelease.ordinal()],
                                                            observationST,
                                                            null,
                                                            unseriazableText));
                            observation.addComponent(memberObservation);
                        }
                    }
                }

                // Title, subtitle and note are added only when non-empty, and each must be
                // non-null because isEmpty is called on it.
                if (!metric.getFacets().getTitle().isEmpty()) {
                    final Observation memberObservation =
                            buildTextComponent(
                                    1,
                                    2696,
                                    0,
                                    metric.getFacets().getTitle());
                    observation.addComponent(memberObservation);
                }

                if (!metric.getFacets().getSubtitle().isEmpty()) {
                    final Observation memberObservation =
                            buildTextComponent(
                                    1,
                                    2457,
                                    0,
                                    metric.getFacets().getSubtitle());
                    observation.addComponent(memberObservation);
                }

                if (!metric.getFacets().getNote().isEmpty()) {
                    final Observation memberObservation =
                            buildTextComponent(
                                    1,
                                    2343,
                                    0,
                                    metric.getFacets().getNote());
                    observation.addComponent(memberObservation);
                }
            }
        }

        // Base-offset metrics report the raw offset as a scaled component, whether or not facets
        // are present.
        if (metric.usesBaseOffset()) {
            final Observation memberObservation =
                    buildScaledComponent(
                            1,
                            2537,
                            0,
                            2195,
                            metric.getBaseOffset()
                    );
            observation.addComponent(memberObservation);
        }
    }

    /**
     * Numeric observation: a status reason comes first, then a special-value reason, and only then
     * the quantity.
     */
    private void addNumericObservation(final MetricIntermediary metric) {

        final Observation2 numericObservation = nextObservation(metric);


        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdNumericObservation");
        numericObservation.setMeta(obsMeta);

        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), numericObservation, null);

        String combination = "";
        if (bZeroTimeStamp) {
            combination = numericObservation.getIdentifiers().get(0).getValue();
        }

        if (statusCode != null) {
            numericObservation.setDataAbsentReason(statusCode);
            if (bZeroTimeStamp) {
                combination = combination + statusCode.getCoding().get(0).getCode();
            }
        } else {
            //check for MdserFloat special values; if found, set status code instead of value
            fhir.model.CodeableConcept specialCode = specialValueCode(metric.getNumericEntry().getValue());

            if (specialCode != null) {
                numericObservation.setDataAbsentReason(specialCode);
            } else {
                final MderFloat mdfElement;
                final long unit_code;
                // For this unit code, the mantissa is rescaled by the MDS scale mantissa and
                // reported under unit MetricFormatter.compose(4, 2195). The scale mantissa must be non-zero.
                if (metric.getNumericEntry().getOffset() == 268992L) {
                    long factor = mds.getScale().getMantissa();
                    // Rounded integer division: a mantissa of 5 with a scale mantissa of 4 gives
                    // (5000000 + 2) / 4 = 1250000.
                    long value =
                            (metric.getNumericEntry().getValue().getMantissa() * 1000000L + (factor / 2)) / factor;
                    mdfElement =
                            new MderFloat(
                                    0,
                                    value,
                                    MderFloat.FloatFormat.FLOAT);
                    unit_code = MetricFormatter.compose(4, 2195);
                } else {
                    mdfElement = metric.getNumericEntry().getValue();
                    unit_code = metric.getNumericEntry().getOffset();
                }
                final fhir.model.Quantity vs = buildValue(mdfElement, unit_code);
                numericObservation.setValueQuantity(vs);
            }

            // convert the unit code to an integer to remove partition code
            String unitCode_ST = "";
            // An offset of 0x40200 becomes "512". With no offset the text stays empty, and the
            // identifier then ends in a bare hyphen.
            if (metric.getNumericEntry().hasOffset()) {
                unitCode_ST = String.valueOf(metric.getNumericEntry().getOffset() & 0xffff);
            }

            // The identifier uses the device's original decimal value even when the quantity was
            // rescaled or replaced by a special-value reason.
            if (bZeroTimeStamp) {
                combination =
                        combination
                                + metric.getNumericEntry().getValue().toDecimalString()
                                + "-"
                                + unitCode_ST;
            }
        }

        if (bZeroTimeStamp) {
            if (!bZeroTimeStampDate.isEmpty()) {
                combination = combination + "-" + bZeroTimeStampDate;
            }
            numericObservation.getIdentifiers().get(0).setValue(combination);
        }

        addSourceFields(metric, numericObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(numericObservation);
        bundle.addEntry(entry);
    }

    /**
     * Sample-array observation: the identifier appends the period, lower limit and first sample,
     * plus the unit without its partition when units are set.
     */
    private void addRtsaObservation(final MetricIntermediary metric) {

        final Observation2 rtsaObservation = nextObservation(metric);

        Meta obsMeta = new Meta();
        obsMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdRtsaObservation");
        rtsaObservation.setMeta(obsMeta);

        final fhir.model.CodeableConcept statusCode = buildStatusCode(metric.getCountCode(), rtsaObservation, null);

        String combination = "";
        if (bZeroTimeStamp) {
            combination = rtsaObservation.getIdentifiers().get(0).getValue();
        }

        if (statusCode != null) {
            rtsaObservation.setDataAbsentReason(statusCode);
            combination = combination + statusCode.getCoding().get(0).getCode();
        } else {

            // Requires a sample-array entry with at least one sample, both for the data string and
            // for the identifier's first sample.
            addRtsaSamples(rtsaObservation, metric.getRtsaEntry());

            combination =
                    combination
                            + rtsaObservation.getValueSampledData().getPeriod().toDecimalString()
                            + "-"
                            + metric.getRtsaEntry().getLowerLimit().toDecimalString()
                            + "-"
                            + metric.getRtsaEntry().getSamples().get(0);
            if (metric.getRtsaEntry().isUnitsSet()) {
                combination =
                        combination
                                + "-"
                                + String.valueOf(metric.getRtsaEntry().getUnits() & 0xffff);
            }
        }

        if (bZeroTimeStamp) {
            if (!bZeroTimeStampDate.isEmpty()) {
                combination = combination + "-" + bZeroTimeStampDate;
            }
            rtsaObservation.getIdentifiers().get(0).setValue(combination);
        }

        addSourceFields(metric, rtsaObservation);
        final BundleEntry entry = new BundleEntry();
        entry.setResource(rtsaObservation);
        bundle.addEntry(entry);
    }

    /**
     * Uses the UCUM code when MetricFormatter returns one, else the ISO/IEEE 11073 system with the
     * numeric MDC unit code. A null quantity is replaced by a new one; otherwise the given
     * quantity is modified and returned.
     */
    private static Quantity applyUnit(long unit, final Quantity quantity) {
        Quantity q = quantity;
        if (q == null) {
            q = new Quantity();
        }

        final String s = MetricFormatter.getUcumUnit(unit);
        if (!s.isEmpty()) {
            q.setSystem("http://unitsofmeasure.org");
            q.setCode(s);
        } else {
            q.setSystem("urn:iso:std:iso:11073:10101");
            q.setCode(String.valueOf(unit));
        }
        return q;
    }

    /**
     * Walks the metrics once, in input order. For each one it applies the time filter, records the
     * time mode, clears the time text and counts non-suppressed metrics. It then dispatches on the
     * first payload kind present: compound, numeric, sample array, enumeration (coded, then text,
     * else bits) or time adjustment. A metric with none of these only advances index.
     */
    private void processMetrics(final Bundle2 bundle,
                                final MdsIntermediary mds,
                                          final List<MetricIntermediary> metrics,
                final SyncFilter filter) {
        this.metrics = new ArrayList<MetricIntermediary>();
        this.bundle = bundle;
        for (MetricIntermediary metric : metrics) {
            if (timefilterPredicate(metric, filter))
                continue;
            this.metrics.add(metric);

            // Absolute-time metrics do not clear bZeroTimeStamp here; buildObservation clears it
            // for them, because none of its three time branches match.
            if (!metric.isBackward() && !metric.isForward() && !metric.usesBaseOffset()) {
                absoluteTime = true;
            } else {
                bZeroTimeStamp = true;
                absoluteTime = false;
            }
            bZeroTimeStampDate = "";

            if (!metric.isSuppressed())
                pendingCount++;

            if (metric.hasCompoundEntries())
                addCompoundObservation(metric);
            else if (metric.hasNumericEntry())
                addNumericObservation(metric);
            else if (metric.hasRtsaEntry())
                addRtsaObservation(metric);
            else if (metric.hasEnumEntry()) {
                if (metric.getEnumEntry().hasLongCode())
                    addCodedEnumerationObservation(metric);
                else if (metric.getEnumEntry().hasText())
                    addStringEnumerationObservation(metric);
                else
                    addBitsEnumerationObservation(metric);
            } else if (metric.isTimeAdjustment()) {
                // Resetting wroteBASE makes the next relative-time metric write a fresh base
                // observation and link to it. When reporting is already enabled, the current base
                // keeps being used.
                if (wroteBASE && !mds.isReportingEnabled()) {
                    wroteBASE = false;
                }
                // 0x7FFFFFFFFFFF marks a time update without a time value
                if (metric.getAdjustment() != 140737488355327L) {
                    mds.shiftScheduledTime(metric.getAdjustment());
                } else {
                    mds.setReportingEnabled();
                }
            }
            index++;
        }
    }

    /**
     * Number of kept, non-suppressed metrics counted during construction.
     */
    int getPendingCount() { return pendingCount; }
}
