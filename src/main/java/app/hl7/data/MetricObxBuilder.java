package app.hl7.data;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.RtsaEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns one metric into its ordered OBX segments. Each instance appends to its own list, so it
 * serves one buildSegments call; a second call on the same instance would append the segments
 * again.
 */
public class MetricObxBuilder {
    MetricIntermediary metric;

    // person ID taken from the metric's facets, if present
    String personId = "";

    // buffer to hold generated observations
    private final ArrayList<ObxSegment> segments = new ArrayList<>();

    // used to construct a new MetricObxBuilder
    MetricObxBuilder(MetricIntermediary metric) {
        this.metric = metric;

        // Without facets, personId stays empty and every facet-driven segment below is skipped.
        if (metric.hasFacets()) {
            personId = metric.getFacets().getPersonId();
        }
    }

    /**
     * Emits the facet and setup segments that follow a metric's main value. resultStatus here is
     * an OBX-11 status code, unlike the date-time string the callers take under the same name.
     * Every segment here is built with repeating=false, so in nextSubId it either continues the
     * running count or closes an open compound group.
     */
    private void addObservations(String resultStatus, boolean isSampleArrayMetric) {
        // subtypes
        if (metric.getLongCodes().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (long value : metric.getLongCodes()) {
                // Codes that match this mask are left for buildCompoundIds and go to OBX-20; all
                // other codes become repetitions of one CWE value.
                boolean isStatsSubtype = ((value & 0xFFFF0000) == 0x70000);
                if (!isStatsSubtype) {
                    String mdcCode = ObservationFormatter.encodeMdc(value);
                    sb.append(mdcCode);
                    sb.append("~"); // repetition separator between values
                }
            }
            String observationValue = sb.toString();
            // Drops the separator left after the last code, e.g. "A~B~" becomes "A~B".
            if (observationValue.endsWith("~")) {
                observationValue = observationValue.substring(0, observationValue.length() - 1);
            }
            // When every code was a subtype, no segment is written at all.
            if (!observationValue.isEmpty()) {
                ObxSegment obx = new ObxSegment(false, isSampleArrayMetric, ValueType.CWE);
                obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2657));
                obx.setValue(observationValue); // may be a list of multiple subtypes
                obx.setResultStatus(resultStatus);
                segments.add(obx);
            }
        }

        if (metric.hasFloatValue()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric, ValueType.NM);
            // When isSpecialValue() reports false, the text goes to OBX-5 with the caller's status. When
            // it reports true, the text is appended to the repeated values written as OBX-8 and
            // the status is forced to X.
            if (!metric.getFloatValue().isSpecialValue()) {
                obx.setValue(metric.getFloatValue().toDecimalString());
                obx.setResultStatus(resultStatus);
            }
            else {
                obx.appendValue(metric.getFloatValue().toDecimalString());
                obx.setResultStatus("X");
            }
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2649));
            obx.setSubId(ObservationFormatter.encodeCodeSystem(4, 2176));
            segments.add(obx);
        }

        // facet reading
        if (metric.hasFacets() && metric.getFacets().hasPrimary()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric, ValueType.NM);
            if (!metric.getFacets().getPrimary().isSpecialValue()) {
                obx.setValue(metric.getFacets().getPrimary().toDecimalString());
                obx.setResultStatus(resultStatus);
            }
            else {
                obx.appendValue(metric.getFacets().getPrimary().toDecimalString());
                obx.setResultStatus("X");
            }
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2378));
            // The sub-ID prefers the numeric entry's timestamp and falls back to the first
            // compound entry's extra code. With neither, OBX-6 stays empty.
            if (metric.hasNumericEntry() && metric.getNumericEntry().hasOffset()) {
                long timestamp = metric.getNumericEntry().getOffset();
                obx.setSubId(ObservationFormatter.encodeMdc(timestamp));
            }
            else if (metric.hasCompoundEntries() && metric.getCompoundEntries().get(0).hasExtraCode()) {
                long extraCode = metric.getCompoundEntries().get(0).getExtraCode();
                obx.setSubId(ObservationFormatter.encodeMdc(extraCode));
            }
            segments.add(obx);
        }

        if (metric.usesBaseOffset()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric,ValueType.NM);
            obx.setValue(ObservationFormatter.formatNumber(metric.getBaseOffset()));
            obx.setResultStatus(resultStatus);
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2537));
            obx.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
            segments.add(obx);
        }

        // sample array setup values
        if (metric.hasRtsaEntry()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric, ValueType.NM);
            obx.setValue(ObservationFormatter.formatNumber(metric.getRtsaEntry().getSamplePeriod()));
            obx.setResultStatus(resultStatus);
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2445));
            obx.setSubId(ObservationFormatter.encodeCodeSystem(4, 2195));
            segments.add(obx);
        }

        // applied alert limits
        if (metric.hasFacets() && metric.getFacets().hasIndex()) {
            // Keys are bit positions handed to describeBitFlags; a set bit with no key here gets
            // no label from this map.
            HashMap<Integer,String> bitStrings = new HashMap<>();
            bitStrings.put(0, "limit-alert-off(0)");
            bitStrings.put(1, "limit-low-off(1)");
            bitStrings.put(2, "limit-upper-off(2)");

            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric,ValueType.CWE);
            obx.setValue(ObservationFormatter.describeBitFlags(metric.getFacets().getIndex(), false, bitStrings));
            obx.setResultStatus(resultStatus);
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2310));

            segments.add(obx);
        }

        // Low ~ up limit values received from device
        if (metric.hasFacets() && metric.getFacets().hasRange()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric,ValueType.NM);
            MderFloat[] limitValues = metric.getFacets().getRange();
            if ((!limitValues[0].isSpecialValue() && !limitValues[1].isSpecialValue())) {
                obx.setValue(limitValues[0].toDecimalString() + "~" + limitValues[1].toDecimalString());
            }
            else {
                // At most one limit's text is appended to OBX-8, the lower limit checked first,
                // and the status becomes X.
                if (!limitValues[0].isSpecialValue()) {
                    obx.appendValue(limitValues[0].toDecimalString());
                }
                else if (!limitValues[1].isSpecialValue()) {
                    obx.appendValue(limitValues[1].toDecimalString());
                }
                obx.setResultStatus("X");
            }
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2356));
            // Same sub-ID choice as for the facet reading: timestamp first, then the first
            // compound entry's extra code.
            if (metric.hasNumericEntry() && metric.getNumericEntry().hasOffset()) {
                long timestamp = metric.getNumericEntry().getOffset();
                obx.setSubId(ObservationFormatter.encodeMdc(timestamp));
            }
            else if (metric.hasCompoundEntries() && metric.getCompoundEntries().get(0).hasExtraCode()) {
                long extraCode = metric.getCompoundEntries().get(0).getExtraCode();
                obx.setSubId(ObservationFormatter.encodeMdc(extraCode));
            }
            segments.add(obx);
        }

        if (metric.hasFacets() && metric.getFacets().hasLabels()) {
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric, ValueType.ST);
            String[] limitValues = metric.getFacets().getLabels();
            // Both strings are escaped, so a "~" inside one cannot add a third repetition. The
            // array must hold at least two elements.
            obx.setValue(ObxSegment.escape(limitValues[0]) + "~" + ObxSegment.escape(limitValues[1]));
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2478));
            obx.setResultStatus(resultStatus);
            segments.add(obx);
        }

        // EUI-64 identifier
        if (metric.hasFacets() && !metric.getFacets().getCode().isEmpty()) {
            ObxSegment eui = new ObxSegment(false, isSampleArrayMetric,ValueType.EI);
            // The identifier fills components 1 and 3, with the EUI-64 scheme in component 4, like
            // formatEui64 but escaped.
            eui.setValue(ObxSegment.escape(metric.getFacets().getCode()) +
                         "^^" + ObxSegment.escape(metric.getFacets().getCode()) + "^EUI-64");
            eui.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2680));
            eui.setResultStatus(resultStatus);
            segments.add(eui);
        }

        // references to other segments, resolved when the message is built
        if (!metric.getIntCodes().isEmpty()) {
            // The value stays empty here. buildPcd01Message replaces it with the sub-IDs of
            // already-written segments whose sequence numbers match these IDs, joined by "^".
            ObxSegment obx = new ObxSegment(false, isSampleArrayMetric,ValueType.ST);
            for (int id : metric.getIntCodes()) {
                obx.addRepeatId(id);
            }
            obx.setValue("");
            obx.setObservationId(ObservationFormatter.encodeCodeSystem(1, 2631));

            obx.setResultStatus(resultStatus);
            segments.add(obx);
        }
    }

    /**
     * Joins the compound subtype codes of the metric with the repetition separator.
     * @return joined codes, or an empty string if there are none
     */
    private String buildCompoundIds() {
        // compound subtypes, if present
        if (metric.getLongCodes().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (long value : metric.getLongCodes()) {
                // Keeps only codes whose bits 16 to 31 equal 0x0007, e.g. 0x00070001 matches and
                // 0x00080001 does not.
                boolean isCompoundSubtype = ((value & 0xFFFF0000L) == 0x70000);
                if (isCompoundSubtype) {
                    String mdcCode = ObservationFormatter.encodeMdc(value);
                    sb.append(mdcCode);
                    sb.append("~"); // repetition separator between values
                }
            }
            if (!sb.toString().isEmpty()) {
                // A non-empty builder always ends with "~", so one character is cut, e.g. "X~Y~"
                // becomes "X~Y".
                return sb.substring(0, sb.length() - 1); // remove last delimiter
            }
        }
        return "";
    }

    /**
     * OBX-3 value: the metric's code, plus the escaped person ID as component 3 when there is one.
     */
    private String buildIdentifier() {
        String mdcCode = ObservationFormatter.encodeMdc(metric.getCode32());
        if (metric.hasFacets() && !metric.getFacets().getPersonId().isEmpty()) {
            return mdcCode + "^^" + ObxSegment.escape(metric.getFacets().getPersonId());
        }
        else {
            return mdcCode;
        }
    }

    /**
     * Encodes an MDC code, qualified by the facets' alternate ID when one is present.
     * @param mdcCode raw MDC code
     * @return formatted field
     */
    private String buildIdWithEui(long mdcCode) {
        String mdc = ObservationFormatter.encodeMdc(mdcCode);
        if (metric.hasFacets() && !metric.getFacets().getAlternateId().isEmpty()) {
            return mdc + "^^" + ObxSegment.escape(metric.getFacets().getAlternateId());
        }
        else {
            return mdc;
        }
    }

    /**
     * Adds a header segment for the compound metric, followed by one segment per compound entry
     * and the remaining facet segments.
     * @param resultStatus observation date-time
     */
    private void addCompoundObservations(String resultStatus) {
        // repeating=true with no value type makes nextSubId open a new group and return a
        // three-part sub-ID.
        ObxSegment obx = new ObxSegment(true, false, ValueType.None);
        obx.setSequenceNumber(metric.getIndex());
        obx.setObservationId(buildIdentifier());
        // The header carries no value, and its status is fixed at X.
        obx.setResultStatus("X");

        // observation date-time
        obx.setDateTime(resultStatus);

        segments.add(obx);

        // compound subtypes, if present
        String compoundIds = buildCompoundIds();

        // result status code -- defaults to valid unless contained in a bit flags element
        int flags = 0;
        // flags is not reset per entry. The count code applies to every entry, and a qualifier
        // replaces it for that entry and all later ones.
        String code = "R";
        if (metric.hasCountCode()) {
            flags = metric.getCountCode();
        }

        // one segment per compound entry
        for (CompoundEntry c : metric.getCompoundEntries()) {
            // Entries are repeating NM segments, so each one increments the group's last sub-ID
            // component.
            obx = new ObxSegment(true, false, ValueType.NM);

            MderFloat data = c.getValue();
            // Only non-number entries carry their own date-time; number entries leave OBX-14
            // empty.
            if (!data.isSpecialValue()) {
                code = "R";
                obx.setValue(data.toDecimalString());
                obx.setDateTime(resultStatus);
            }
            else {
                obx.appendValue(data.toDecimalString());
                code = "X";
            }

            if (c.hasExtraCode()) {
                obx.setSubId(buildIdWithEui(c.getExtraCode()));
            }

            // OBX 8 abnormal flags
            if (c.hasQualifier()) {
                flags = c.getQualifier();
            }
            if (flags > 0) {
                String flagged = ObservationFormatter.describeStatusFlags(flags, code);
                // The last character of the description becomes the new status. Anything before
                // its final two characters is appended to OBX-8; e.g. a 5-character result gives
                // the status from character 5 and the flags from characters 1 to 3.
                code = flagged.substring(flagged.length() - 1);
                if(flagged.length() > 2) {
                    obx.appendValue(flagged.substring(0, flagged.length() - 2));
                }
            }

            // OBX 20 compound subtypes, if present
            if (!compoundIds.isEmpty()) {
                // Every entry repeats the same subtype list in OBX-20.
                obx.setNote(compoundIds);
            }
            obx.setObservationId(ObservationFormatter.encodeMdc(c.getSubtypeCode()));
            obx.setResultStatus(code);
            segments.add(obx);
        }

        // generates remaining facet and package values as OBX segments
        addObservations("R", false);
    }

    /**
     * Adds an OBX segment for an enumeration value (coded, numeric or bit flags, or text),
     * followed by the remaining facet segments.
     * @param resultStatus observation date-time
     */
    private void addSampleObservations(String resultStatus) {
        String obxResultStatus = "R";
        String obxFlags = "";
        String obxId = buildIdentifier();
        // The status starts as R and is replaced by the last character of the count-code
        // description. A description of two characters or fewer leaves no flag text.
        if (metric.hasCountCode()) {
            obxFlags = ObservationFormatter.describeStatusFlags(metric.getCountCode(), obxResultStatus);
            char finalValue = obxFlags.charAt(obxFlags.length() - 1);
            obxResultStatus = String.valueOf(finalValue);
            if(obxFlags.length() > 2) {
                obxFlags = obxFlags.substring(0, obxFlags.length() - 2);
            }
            else {
                obxFlags = "";
            }
        }

        // compound subtypes, if present
        String compoundIds = buildCompoundIds();

        // data values -- type-specific
        if (metric.getEnumEntry().hasLongCode()) {
            // Exactly one of the three value kinds is written. An entry that is none of them
            // yields only the trailing facet segments.
            ObxSegment obx = new ObxSegment(false,false, ValueType.CWE);
            String mdcStrValue = ObservationFormatter.encodeMdc(metric.getEnumEntry().getCode());
            obx.setValue(mdcStrValue);
            fillSegment(obx, obxId, "", obxFlags, obxResultStatus, resultStatus, compoundIds);
            segments.add(obx);
        }
        else if (metric.getEnumEntry().isDisabled() || metric.getEnumEntry().isEnabled()) {
            // Numeric and bit-flag values share one path; the second argument tells
            // describeBitFlags which of the two it is, and labels are looked up by the metric
            // code.
            ObxSegment obx = new ObxSegment(false,false, ValueType.CWE);
            String decodedFlags = ObservationFormatter.describeBitFlags(
                metric.getEnumEntry().getType(),
                metric.getEnumEntry().isEnabled(),
                ObservationFormatter.getMessagesForCode(metric.getCode32()));
            obx.setValue(decodedFlags);
            fillSegment(obx, obxId, "", obxFlags, obxResultStatus, resultStatus, compoundIds);
            segments.add(obx);
        }
        else if (metric.getEnumEntry().hasText()) {
            ObxSegment obx = new ObxSegment(false,false, ValueType.ST);
            String escapedStr = ObxSegment.escape(metric.getEnumEntry().getText());
            obx.setValue(escapedStr);
            fillSegment(obx, obxId, "", obxFlags, obxResultStatus, resultStatus, compoundIds);
            segments.add(obx);
        }

        // generates remaining facet and package values as OBX segments
        addObservations(obxResultStatus, true);
    }

    /**
     * Shared filling for enumeration segments. An empty sub-ID, flag text or compound list leaves
     * that field unset. obxStatus is written as OBX-11 and resultStatus as the OBX-14 date-time.
     */
    private void fillSegment(ObxSegment obx, String obxId, String obxSubId, String obxValue, String obxStatus, String resultStatus, String compoundIds) {
        // set segment ID
        obx.setSequenceNumber(metric.getIndex());

        // identifier MDC code
        obx.setObservationId(obxId);

        if (!obxSubId.isEmpty()) {
            obx.setSubId(obxSubId);
        }

        // status flags
        if (!obxValue.isEmpty()) {
            obx.appendValue(obxValue);
        }

        // result status code
        obx.setResultStatus(obxStatus);

        // observation date-time
        obx.setDateTime(resultStatus);

        if (!compoundIds.isEmpty()) {
            obx.setNote(compoundIds);
        }
    }

    /**
     * Add an OBX element to represent a floating point number (NM).
     */
    private void addSingleObservation(String resultState) {
        // Main value of a numeric metric; its facet segments follow it with the status worked out
        // here.
        ObxSegment obx = new ObxSegment(false, false, ValueType.NM);

        // set segment ID
        obx.setSequenceNumber(metric.getIndex());

        String code = "";

        // data value
        MderFloat data = metric.getNumericEntry().getValue();
        boolean isSpecial = data.isSpecialValue();
        String value = data.toDecimalString();
        if (!isSpecial) {
            obx.setValue(value);

            code = "R";
        }
        else {
            obx.appendValue(value);

            code = "X";
        }

        // The timestamp is encoded as an MDC code in OBX-6, qualified by the alternate ID when one
        // is present.
        if (metric.getNumericEntry().hasOffset()) {
            obx.setSubId(buildIdWithEui(metric.getNumericEntry().getOffset()));
        }

        if (metric.hasCountCode()) {
            // The status from the numeric check is passed in and may be replaced by the last
            // character of the description.
            String flagged = ObservationFormatter.describeStatusFlags(metric.getCountCode(), code);
            code = flagged.substring(flagged.length() - 1);
            if(flagged.length() > 2) {
                obx.appendValue(flagged.substring(0, flagged.length() - 2));
            }
        }

        // compound subtypes, if present
        String compoundIds = buildCompoundIds();
        if (!compoundIds.isEmpty()) {
            obx.setNote(compoundIds);
        }

        // identifier MDC code
        obx.setObservationId(buildIdentifier());

        // result status code
        obx.setResultStatus(code);

        // observation date-time
        obx.setDateTime(resultState);

        segments.add(obx);

        // generate and append segments for top-level facet and package values
        addObservations(code, true);
    }

    /**
     * Add an OBX element to represent a sample array (Real-Time Sample Array, RTSA)
     */
    private void addRtsaObservation(String resultStatus) {
        // NA value: all samples share one field, separated by "^".
        ObxSegment obx = new ObxSegment(false, false, ValueType.NA);

        // set segment ID
        obx.setSequenceNumber(metric.getIndex());

        RtsaEntry rtsa = metric.getRtsaEntry();

        StringBuilder sb = new StringBuilder();

        // scale the offset to the exponent of the lower limit, rounding when scaling down
        long offset = rtsa.getUpperLimit().getMantissa();
        // exponent is the difference in decimal places between the two limits. E.g. an upper limit
        // of 15e-1 with lower exponent -3 gives 2, so offset becomes 1500. An upper limit of
        // 1234e-3 with lower exponent -1 gives -2, and offset goes 1234, then 123, then 12.
        int exponent = rtsa.getUpperLimit().getExponent() - rtsa.getLowerLimit().getExponent();

        if (exponent > 0) {
            for (int i = exponent; i > 0; i--) offset *= 10L;
        }
        else if (exponent < 0) {
            for (int i = exponent; i < 0; i++) offset = (offset + 5L) / 10L;
        }

        for (int value : rtsa.getSamples()) {
            // With a non-negative lower exponent, the scaled integer is appended as is. Otherwise
            // MderFloat renders it with the lower limit's exponent to place the decimal point.
            if (rtsa.getLowerLimit().getExponent() >= 0) {
                sb.append((value * rtsa.getLowerLimit().getMantissa()) + offset);
            }
            else {
                long scaledValue = ((value * rtsa.getLowerLimit().getMantissa()) + offset);

                // output numeric string
                MderFloat data = new MderFloat(rtsa.getLowerLimit().getExponent(), scaledValue, MderFloat.FloatFormat.FLOAT);
                sb.append(data.toDecimalString());
            }
            sb.append("^"); // sample-array separator
        }
        // Requires at least one sample. With none, the builder is empty and the substring end of
        // -1 throws.
        obx.setValue(sb.substring(0, sb.length() - 1)); // remove final delimiter from OBX string

        // The units code goes to OBX-6 only when it is set.
        if (rtsa.isUnitsSet()) {
            obx.setSubId(buildIdWithEui(rtsa.getUnits()));
        }

        // RTSA count code and compound subtypes
        String code = "R";
        if (metric.hasCountCode()) {
            String flagged = ObservationFormatter.describeStatusFlags(metric.getCountCode(), code);
            code = flagged.substring(flagged.length() - 1);
            if(flagged.length() > 2) {
                obx.appendValue(flagged.substring(0, flagged.length() - 2));
            }
        }

        // compound subtypes, if present
        String compoundIds = buildCompoundIds();
        if (!compoundIds.isEmpty()) {
            obx.setNote(compoundIds);
        }

        // identifier MDC code
        obx.setObservationId(buildIdentifier());

        // result status code
        obx.setResultStatus(code);

        // observation date-time
        obx.setDateTime(resultStatus);

        segments.add(obx);

        // add remaining facet segments
        addObservations(code, true);
    }

    /**
     * Builds the variable ordered list of HL7 v2 OBX segments according to the datapoints represented by the metric.
     * @return Ordered list of OBX segments.
     */
    List<ObxSegment> buildSegments(MdsIntermediary owner) {
        // Computed once, so the main segment and its facet segments share one date-time. Compound
        // entries take precedence over numeric, enumeration and sample-array entries; exactly one
        // branch runs, and a metric with none yields an empty list.
        String observationDateTime = metric.resolveTime(owner).getNormalized();

        if (metric.hasCompoundEntries()) {
            addCompoundObservations(observationDateTime);
        }
        else if (metric.hasNumericEntry()) {
            addSingleObservation(observationDateTime);
        }
        else if (metric.hasEnumEntry()) {
            addSampleObservations(observationDateTime);
        }
        else if (metric.hasRtsaEntry()) {
            addRtsaObservation(observationDateTime);
        }

        // Returns the builder's own list, not a copy.
        return segments;
    }
}
