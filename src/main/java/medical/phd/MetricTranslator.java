/*
 * Converts one observation scan into metrics. translate walks the entries, and the per-object
 * translate reads the object's type to build a metric. setValue then takes the first observed
 * value present, checked in this order: numeric, compound, enumeration and, last, sample array.
 * Objects without a type or any value are dropped. The rest get their identifier as index, a time
 * from setTime and optional status, supplemental-type and source codes. Each is then added to the
 * MDS and to the returned list in scan order. Calling translate again calls mds.addMetric again
 * for the same objects.
 */
package medical.phd;

import android.util.Log;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.TimeStruct;

import app.agent.image.SampleSpecs;
import app.asn.AttributeIterable;
import app.asn.BaseChoice;
import app.asn.Counter;
import app.asn.Descriptor;
import app.asn.DeviceCode;
import app.asn.EightFieldGroup;
import app.asn.ElementArray;
import app.asn.EntryIterable;
import app.asn.FixedOctetField;
import app.asn.IntegerValue;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.LongValue;
import app.asn.MeasurementSet;
import app.asn.NamedPair;
import app.asn.OctetString;
import app.asn.OidList;
import app.asn.OidSequence;
import app.asn.ParallelMeasurementSet;
import app.asn.QuadField;
import app.asn.ScaledValue;
import app.asn.Tag;
import app.asn.TimeValue;
import app.asn.TripleField;
import app.asn.UIntValue;
import app.asn.ValueSet;
import app.attribute.AttributeFactories;
import d.b.c.a.session.Session;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the objects of one 20601 observation scan into MetricIntermediary objects: one metric per
 * object that carries an observed value (numeric, compound, enumeration or sample array), coded by
 * its type and unit, indexed by its handle, timed by its time stamp. Each metric is added to the
 * MDS, whose clock resolves the relative and device times (MetricIntermediary.resolveTime).
 */
public class MetricTranslator {
    private static final String TAG = "medical.phd.MetricTranslator";

    private final Session session;
    private final EntryIterable scan;
    private final MdsIntermediary mds;
    private final TimeStruct receivedTime;

    /**
     * The scan, MDS and reception time are required; session may be null and is read only for the
     * log line's channel name.
     */
    public MetricTranslator(Session session, EntryIterable scan, MdsIntermediary mds, TimeStruct receivedTime) {
        if (scan == null || mds == null || receivedTime == null) {
            throw new IllegalArgumentException("The scan, the MDS or the reception time is null");
        }
        this.session = session;
        this.scan = scan;
        this.mds = mds;
        this.receivedTime = receivedTime;
    }

    /**
     * Each non-null metric reaches mds.addMetric before it is appended, so the MDS and the
     * returned list get the same metrics in the same order.
     */
    public List<MetricIntermediary> translate() {
        List<MetricIntermediary> metrics = new ArrayList<>();
        for (AttributeIterable entry : scan) {
            MetricIntermediary metric = translate(entry.getValue());
            if (metric != null) {
                mds.addMetric(metric);
                metrics.add(metric);
            }
        }
        Log.i(TAG, metrics.size() + " metrics from the scan of " + (session == null ? "?" : session.getChannel().getName()));
        return metrics;
    }

    private MetricIntermediary translate(ItemProvider<?> item) {
        // An object without a type attribute yields no metric, whatever values it carries.
        NamedPair type = item.findPart(AttributeFactories.typeAttributeFactory);
        if (type == null) {
            return null;
        }
        // The metric's code combines the type's partition and term, e.g. type (2, 18948) gives
        // 150021; receivedTime is handed to the factory.
        MetricIntermediary metric = MetricIntermediary.createWithCode(MetricFormatter.compose(type.first.value, type.second.value), receivedTime);
        DeviceCode unit = item.findPart(AttributeFactories.lengthValueSecondFactory);
        // 0 marks a missing unit attribute. A composed unit code always has 4 << 16 = 262144 set,
        // so it is never 0, and setValue and setSamples test for 0 to pick the constructors
        // without a unit.
        long unitCode = unit == null ? 0 : MetricFormatter.compose(4, unit.value);
        DeviceCode idPartition = item.findPart(AttributeFactories.lengthValueAltFactory);
        // Compound sub-values are coded in this partition: the object's own partition attribute if
        // present, else the type's.
        int partition = idPartition == null ? type.first.value : idPartition.value;
        // setValue runs before the index and the time are set, so a dropped object never gets
        // them.
        if (!setValue(item, metric, type, partition, unitCode)) {
            return null;
        }
        metric.setIndex(item.getIdentifier().value);
        setTime(item, metric);

        UIntValue status = item.findPart(AttributeFactories.uIntValueFactory);
        // A zero status counts as no status and is not stored. This call comes after setValue,
        // which may already have set a count code from a numeric descriptor.
        if (status != null && status.value != 0) {
            metric.setCountCode(status.value);
        }
        ValueSet supplementalTypes = item.findPart(AttributeFactories.valueSetFactory);
        if (supplementalTypes != null) {
            // Each supplemental type is composed like the main type and added in list order.
            for (NamedPair code : supplementalTypes) {
                metric.addLongCode(MetricFormatter.compose(code.first.value, code.second.value));
            }
        }
        IntegerValue2 source = item.findPart(AttributeFactories.integerValue2Factory);
        if (source != null) {
            metric.addIntCode(source.value);
        }
        return metric;
    }

    /**
     * Returns false when the object carries no observed value.
     */
    private boolean setValue(ItemProvider<?> item, MetricIntermediary metric, NamedPair type, int partition, long unitCode) {
        // All three numeric forms are read up front, and the first present wins in this order:
        // simple FLOAT, basic SFLOAT, then the full numeric descriptor.
        Tag simple = item.findPart(AttributeFactories.simpleNuObsValueFactory);
        BaseChoice basic = item.findPart(AttributeFactories.basicNuObsValueFactory);
        Descriptor nuValue = item.findPart(AttributeFactories.descriptorFactory);
        if (simple != null || basic != null) {
            // The mask keeps the low 32 bits as a non-negative long, so an all-ones 32-bit value
            // becomes 4294967295, not -1.
            MderFloat value = simple != null ? new MderFloat(simple.value & 0xFFFFFFFFL, MderFloat.FloatFormat.FLOAT)
                    : new MderFloat(basic.packedBits, MderFloat.FloatFormat.SFLOAT);
            metric.setNumericEntry(unitCode == 0 ? new NumericEntry(value) : new NumericEntry(value, unitCode));
            return true;
        }
        if (nuValue != null) {
            // The descriptor carries its own unit term in extra, composed in partition 4 and
            // independent of the object's unit attribute; a non-zero length becomes the count
            // code.
            metric.setNumericEntry(new NumericEntry(new MderFloat(nuValue.tag.value & 0xFFFFFFFFL, MderFloat.FloatFormat.FLOAT),
                    MetricFormatter.compose(4, nuValue.extra.value)));
            if (nuValue.length.value != 0) {
                metric.setCountCode(nuValue.length.value);
            }
            return true;
        }

        // Compound values, basic (SFLOAT) or simple (FLOAT); the i-th value is coded by the i-th
        // entry of the object's Metric-Id-List, or without one by the type's term + 1 + i, as for
        // blood pressure (systolic, diastolic, mean).
        OidSequence basicCompound = item.findPart(AttributeFactories.oidSequenceFactory);
        ScaledValue simpleCompound = item.findPart(AttributeFactories.scaledValueFactory);
        OidList metricIds = item.findPart(AttributeFactories.oidListFactory);
        ElementArray compound = item.findPart(AttributeFactories.elementArrayFactory);
        if (simpleCompound != null || basicCompound != null) {
            List<MderFloat> values = new ArrayList<>();
            if (basicCompound != null) {
                for (BaseChoice value : basicCompound) {
                    values.add(new MderFloat(value.packedBits, MderFloat.FloatFormat.SFLOAT));
                }
            } else {
                for (Tag value : simpleCompound) {
                    values.add(new MderFloat(value.value & 0xFFFFFFFFL, MderFloat.FloatFormat.FLOAT));
                }
            }
            for (int i = 0; i < values.size(); i++) {
                // Example: type (2, 18948) with three values and no Metric-Id-List gives terms
                // 18949, 18950 and 18951. If the list has only two entries, the third value still
                // falls back to 18948 + 1 + 2.
                int term = metricIds != null && i < metricIds.length() ? metricIds.get(i).value : type.second.value + 1 + i;
                metric.addCompoundEntry(new CompoundEntry(values.get(i), MetricFormatter.compose(partition, term), unitCode));
            }
            // An empty compound adds nothing and returns false, so the object is dropped rather
            // than falling through to the enumeration or sample checks.
            return !values.isEmpty();
        }
        if (compound != null) {
            for (Descriptor value : compound) {
                // Each descriptor codes itself: its identifier term in the object's partition, its
                // own unit term in partition 4, and its length passed as the fourth argument.
                metric.addCompoundEntry(new CompoundEntry(new MderFloat(value.tag.value & 0xFFFFFFFFL, MderFloat.FloatFormat.FLOAT),
                        MetricFormatter.compose(partition, value.identifier.value), MetricFormatter.compose(4, value.extra.value), value.length.value));
            }
            // Returns false for an empty array, so the object is dropped.
            return metric.hasCompoundEntries();
        }

        DeviceCode oid = item.findPart(AttributeFactories.lengthValueFourthFactory);
        Counter bits32 = item.findPart(AttributeFactories.counterThirdFactory);
        IntegerValue bits16 = item.findPart(AttributeFactories.integerValueFactory);
        OctetString text = item.findPart(AttributeFactories.octetStringFifthFactory);
        // An OID enumeration wins over bit strings and text when several are present.
        if (oid != null) {
            DeviceCode enumPartition = item.findPart(AttributeFactories.lengthValueThirdFactory);
            metric.setEnumEntry(new EnumEntry(MetricFormatter.compose(enumPartition == null ? type.first.value : enumPartition.value, oid.value)));
            return true;
        }
        if (bits32 != null || bits16 != null) {
            // as the BLE translators do: a 32-bit string is flagged true, a 16-bit one false
            metric.setEnumEntry(bits32 != null ? new EnumEntry(bits32.count, true) : new EnumEntry(bits16.value, false));
            return true;
        }
        if (text != null) {
            // Bytes above 127 are not ASCII and decode to the replacement character.
            metric.setEnumEntry(new EnumEntry(new String(text.bytes, StandardCharsets.US_ASCII)));
            return true;
        }
        // Last resort is a sample array; false here means the object has no observed value of any
        // kind.
        return setSamples(item, metric, unitCode);
    }

    /**
     * The samples are given back in their raw scaled form with the factor (lower limit) and origin
     * (upper limit) of the scale-and-range specification, as RtsaEntry holds them.
     */
    private boolean setSamples(ItemProvider<?> item, MetricIntermediary metric, long unitCode) {
        SampleSpecs.RtsaSamples samples = item.findPart(AttributeFactories.simpleSaObservedValueFactory);
        TripleField spec = item.findPart(AttributeFactories.saSpecificationFactory);
        LongValue period = item.findPart(AttributeFactories.nuObsValueSimpleFactory);
        // Samples, specification and period must all be present, else the object counts as having
        // no sample value.
        if (samples == null || spec == null || period == null) {
            return false;
        }
        Tag low;
        Tag high;
        long rawLow;
        long rawHigh;
        // The sample size from the specification selects which scale-and-range form to read; any
        // size other than 8 or 16 reads the third form.
        int bits = spec.second.first.value;
        if (bits == 8) {
            ParallelMeasurementSet range = item.findPart(AttributeFactories.scaleAndRangeI8Factory);
            low = range.primaryHeader;
            high = range.secondaryHeader;
            rawLow = range.primaryTimestamp.asLong();
            rawHigh = range.secondaryTimestamp.asLong();
        } else if (bits == 16) {
            QuadField range = item.findPart(AttributeFactories.scaleAndRangeI16Factory);
            low = range.first;
            high = range.second;
            rawLow = range.third.asLong();
            rawHigh = range.fourth.asLong();
        } else {
            MeasurementSet range = item.findPart(AttributeFactories.measurementSetFactory);
            low = range.primaryHeader;
            high = range.secondaryHeader;
            rawLow = range.primaryTimestamp.asLong();
            rawHigh = range.secondaryTimestamp.asLong();
        }
        // The range maps the raw bounds linearly onto the scaled bounds. Example: scaled 0.0 to
        // 10.0 over raw 0 to 100 gives a factor of 0.1 and an offset of 10 - 0.1 * 100 = 0. A
        // sample of 2.5 then maps back to raw 25, with Math.round absorbing small floating errors.
        double factor = (high.asDouble() - low.asDouble()) / (rawHigh - rawLow);
        double offset = high.asDouble() - factor * rawHigh;
        List<Integer> raw = new ArrayList<>();
        for (Double value : samples) {
            raw.add((int) Math.round((value - offset) / factor));
        }
        MderFloat lower = toMder(factor);
        MderFloat upper = toMder(offset);
        metric.setRtsaEntry(unitCode == 0 ? new RtsaEntry(lower, upper, period.value, raw)
                : new RtsaEntry(lower, upper, period.value, raw, unitCode));
        return true;
    }

    private static MderFloat toMder(double value) {
        // Rounds to six significant digits and strips trailing zeros. 0.1, held by the double as
        // 0.1000000000000000055..., becomes 0.1 with scale 1 and unscaled value 1, passed as -1
        // and 1. 1000 becomes 1E+3 with scale -3, passed as 3 and 1.
        BigDecimal decimal = new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros();
        return new MderFloat(-decimal.scale(), decimal.unscaledValue().longValue(), MderFloat.FloatFormat.FLOAT);
    }

    /**
     * An absolute or base-offset time stamp is the device's clock, a relative one (1/8 ms, or
     * microseconds in its high resolution form) an offset on the MDS's relative clock.
     */
    private static void setTime(ItemProvider<?> item, MetricIntermediary metric) {
        EightFieldGroup absolute = item.findPart(AttributeFactories.eightFieldGroupFactory);
        TimeValue baseOffset = item.findPart(AttributeFactories.timeValueAltFactory);
        LongValue relative = item.findPart(AttributeFactories.longValueThirdFactory);
        FixedOctetField hiRes = item.findPart(AttributeFactories.fixedOctetFieldAltFactory);
        // The checks are exclusive and run in order: absolute time first, then base-offset,
        // relative and high-resolution relative. With none present, no time is set here.
        if (absolute != null) {
            metric.setReferenceTime(TimeStruct.fromCalendar(AttributeFactories.toCalendar(absolute)));
        } else if (baseOffset != null) {
            metric.setReferenceTime(TimeStruct.fromNtp(baseOffset.hours.value, baseOffset.minutes.value, baseOffset.seconds.value));
        } else if (relative != null) {
            // A relative tick is 1/8 ms, which is 125 microseconds, so 8 ticks become 1000
            // microseconds.
            metric.setBaseOffset(relative.value * 125L);
        } else if (hiRes != null) {
            long micros = 0;
            for (byte b : hiRes.field.bytes) {
                // Bytes are read big-endian as unsigned, so 00 00 01 F4 gives 500 microseconds.
                // With more than eight bytes, the leading ones would shift out of the long.
                micros = (micros << 8) + (b & 0xFF);
            }
            metric.setBaseOffset(micros);
        }
    }
}
