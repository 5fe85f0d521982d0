/*
 * Turns the first entry of a GET-response metric collection into an MdsIntermediary. initialize
 * checks the inputs, creates the shared mds object and runs the apply steps in a fixed order. Each
 * step looks up one attribute with findPart and, when it is present, converts it into mds. After
 * construction, getMds returns the result and the with methods add connection details to it.
 */
package mds.metric;

import android.util.Log;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.ProductionSpecOid;
import com.valravik.intermediary.ProductionSpecOid.ProductSpecType;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;

import app.asn.BytesWrapper;
import app.asn.TwoOctets;
import app.asn.EightFieldGroup;
import app.asn.EntryIterable;
import app.asn.ExtensionList;
import app.asn.FixedBytes;
import app.asn.FixedOctetField;
import app.asn.FloatReading;
import app.asn.HeaderBlock;
import app.asn.IntegerBase;
import app.asn.ItemProvider;
import app.asn.LongValue;
import app.asn.NamedPair;
import app.asn.OctetString;
import app.asn.ByteValue;
import app.asn.ProdSpecEntry;
import app.asn.ProdSpecList;
import app.asn.RecordBlock;
import app.asn.SequenceOfEntries;
import app.asn.SpecializationPair;
import app.asn.TimeValue;
import app.attribute.AttributeFactories;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Decodes metric data from a GET response into an MDS structure
 *
 */
public class MetricDecoder {
    /**
     * Created in initialize before any apply step runs, and then filled in by each step.
     */
    private MdsIntermediary mds = null;
    /**
     * -1 means the current time is not truncated; applyRelativeTime may set 14, 13 or 12, and
     * applyTime reads the value afterwards.
     */
    private int timePrecision = -1;

    /**
     * All decoding happens here; a null argument or an empty collection throws
     * IllegalArgumentException.
     */
    public MetricDecoder(EntryIterable metricData, Calendar dateTime, ObservationInfo observationInfo) {
        initialize(metricData, dateTime, observationInfo);
    }

    /**
     * Reads the first 8 bytes as a big-endian value, e.g. 00 00 00 00 00 00 01 02 gives 258;
     * masking with 0xFF stops sign extension of each byte.
     */
    private static long readUint64(FixedBytes longNum) {
        long result = 0;

        for (int i = 0; i < 8; i++)
            result = (result << 8) + (longNum.bytes[i] & 0xFF);

        return result;
    }

    /**
     * Prefers the eight-field date-time attribute and falls back to the three-part time value only
     * when it is absent; the two sources pass false and true to setCurrentTime.
     */
    private void applyTime(ItemProvider<?> details) {
        EightFieldGroup dateTime = (EightFieldGroup)details.findPart(AttributeFactories.typeFactory);

        if (dateTime != null) {
            mds.setCurrentTime(TimeStruct.fromCalendar(AttributeFactories.toCalendar(dateTime)), false);
        } else {
            TimeValue timeValue = (TimeValue) details.findPart(AttributeFactories.timeFactory);

            if (timeValue != null) {
                mds.setCurrentTime(TimeStruct.fromNtp(timeValue.hours.value, timeValue.minutes.value, timeValue.seconds.value), true);
            }
        }

        // Truncation needs both a current time and a precision; e.g. an interval of 90000000
        // leaves timePrecision at 13.
        if (mds.getCurrentTime() != null && timePrecision != -1) {
            mds.getCurrentTime().truncateTo(timePrecision);
        }
    }

    /**
     * The value is copied only when it is 100 or less; otherwise setPercentage is not called.
     */
    private void applyLevel(ItemProvider<?> details) {
        IntegerBase bloodOxygenSaturation = (IntegerBase) details.findPart(AttributeFactories.integerBaseFactory);

        if (bloodOxygenSaturation != null) {
            int percentageValue = bloodOxygenSaturation.value;

            if (percentageValue <= 100)
                mds.setPercentage(percentageValue);
        }
    }

    private void applyScaledFloat(ItemProvider<?> details) {
        FloatReading confidence = (FloatReading) details.findPart(AttributeFactories.floatReadingFactory);

        if (confidence != null) {
            mds.setReference(new MderFloat(confidence.header.getExponent(), confidence.header.getMantissa(), MderFloat.FloatFormat.FLOAT), confidence.body.value);
        }
    }

    private void applyHiResTime(ItemProvider<?> details) {
        FixedOctetField hiResTimeOctets = (FixedOctetField) details.findPart(AttributeFactories.fixedOctetFieldFactory);

        if (hiResTimeOctets != null) {
            final long sampleInterval = readUint64(hiResTimeOctets.field);
            Log.i(LOG_TAG, "Hi Res time from MDS: " + sampleInterval);

            mds.setDuration(sampleInterval);
        }
    }

    /**
     * Specifies a time measured by the MDS
     */
    private void applyRelativeTime(ItemProvider<?> metricDetails) {
        RecordBlock configuration = (RecordBlock) metricDetails.findPart(AttributeFactories.recordBlockFactory);

        if (configuration != null) {
            // A zero value is skipped; the same bits are tested below to pick the unit of
            // leftPart.
            if (configuration.intPart.value != 0)
                mds.setTimeCapabilities(configuration.intPart.value);

            // Zero and 0xFFFFFFFF are both skipped, so neither sets a tick interval.
            if (configuration.lengthPart.value > 0 && configuration.lengthPart.value != 0xFFFFFFFFL)
                mds.setTickInterval((int) configuration.lengthPart.value);

            // Composed from the constant 8 and offsetPart, and set even when offsetPart is zero.
            int nomenclatureCode = MetricFormatter.compose(8, configuration.offsetPart.value);

            mds.setNomenclatureCode(nomenclatureCode);

            // Ends up holding the interval from the last branch below that applies, so tailPart
            // wins over rightPart, and rightPart wins over leftPart.
            long intervalOfTime = 0;

            if (configuration.leftPart.value > 0) {
                int timeValue = configuration.leftPart.value;
                intervalOfTime = timeValue;

                // Bit 0x8000 is tested first and wins when both bits are set; it scales leftPart
                // by 10000, so 5 becomes 50000. With neither bit set, no periodic interval is
                // stored, but the raw leftPart value stays in intervalOfTime.
                if ((configuration.intPart.value & 0x8000) != 0) {
                    mds.setPeriodicInterval(timeValue * 10000L);
                    intervalOfTime = mds.getPeriodicInterval();
                } else if ((configuration.intPart.value & 0x100) != 0) {
                    mds.setPeriodicInterval(MdsIntermediary.fractionToMicros(timeValue));
                    intervalOfTime = mds.getPeriodicInterval();
                }
            }

            if (configuration.rightPart.value != 0) {
                int timeValue = configuration.rightPart.value;
                // rightPart is scaled by 125, e.g. 8 gives 1000, before it is stored.
                mds.setSessionTimeout(timeValue * 125);
                intervalOfTime = mds.getSessionTimeout();
            }

            if (configuration.tailPart.value != 0) {
                // tailPart is stored unscaled and replaces any timeout set from rightPart.
                long timeValue = configuration.tailPart.value;
                mds.setSessionTimeout(timeValue);
                intervalOfTime = mds.getSessionTimeout();
            }

            // lower the time precision for longer intervals
            if (intervalOfTime >= 1000000L) {
                // The checks nest: 7200000000 ends at 12, 120000000 at 13, and 500000 fails the
                // first check, so timePrecision is left as it was.
                timePrecision = 14;

                if (intervalOfTime >= 60000000L) {
                    timePrecision = 13;

                    if (intervalOfTime >= 3600000000L) {
                        timePrecision = 12;
                    }
                }
            }
        }
    }

    private void applyOffset(ItemProvider<?> details) {
        ByteValue sequenceId = (ByteValue) details.findPart(AttributeFactories.offsetValueFactory);

        if (sequenceId != null) {
            mds.setSequenceNumber(sequenceId.value);
        }
    }

    /**
     * Maps each entry by its kind value to one mds text setter and one ProductionSpecOid that
     * carries the entry's number; kinds outside 0 to 7 match no case and are skipped.
     */
    private void applyProductionSpecs(ItemProvider<?> details) {
        ProdSpecList productionSpecs = (ProdSpecList) details.findPart(AttributeFactories.prodSpecListFactory);

        if (productionSpecs != null) {
            for (ProdSpecEntry spec : productionSpecs) {
                // Keeps only the leading printable bytes; text that starts with a non-printable
                // byte becomes empty and is then replaced by the placeholder.
                String specInfo = bytesToAscii(spec.text.bytes);

                if (specInfo.isEmpty())
                    specInfo = "Bad value from device";

                switch (spec.kind.value) {
                    case 7:
                        mds.setDescription(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_GMDN_OID));
                        break;

                    case 6:
                        mds.setProductCode(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_PROTOCOL_REV_OID));
                        break;

                    case 5:
                        mds.setLocation(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_FW_OID));
                        break;

                    case 4:
                        mds.setDeviceDescription(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_SW_OID));
                        break;

                    case 3:
                        mds.setModelName(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_HW_OID));
                        break;

                    case 2:
                        mds.setManufacturer(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_PART_OID));
                        break;

                    case 1:
                        mds.setHardwareVersion(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_SERIAL_OID));
                        break;

                    case 0:
                        mds.setFirmwareVersion(specInfo);
                        mds.addProductionSpec(new ProductionSpecOid()
                                .setSpecNumber(spec.number.value)
                                .setSpecType(ProductSpecType.PROD_SPEC_UNSPECIFIED_OID));
                        break;
                }
            }
        }

    }

    /**
     * Flattens the list into one big-endian block. A 4-byte header holds the entry count and the
     * body length. For each entry follow the low bytes of its two head values, a 2-byte payload
     * length and the payload itself.
     */
    private void applyAttributes(ItemProvider<?> details) {
        SequenceOfEntries attributes = (SequenceOfEntries) details.findPart(AttributeFactories.sequenceOfEntriesFactory);

        if (attributes != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // room for the count and total length header
            byte prefix[] = new byte[4];

            try {
                int countAttribs = 0;

                // The zeroed placeholder makes the body start at offset 4; its bytes are
                // overwritten once the count and length are known.
                outputStream.write(prefix);

                for (BytesWrapper element : attributes) {
                    outputStream.write((byte)element.head.first.value);
                    outputStream.write((byte)element.head.second.value);

                    int payloadLength = element.payload.length;

                    outputStream.write((byte)((payloadLength & 0xFF00) >> 8));
                    outputStream.write((byte)(payloadLength & 0x00FF));

                    outputStream.write(element.payload);

                    countAttribs++;
                }

                byte[] attributeValues = outputStream.toByteArray();
                attributeValues[0] = (byte)((countAttribs & 0xFF00) >> 8);
                attributeValues[1] = (byte)(countAttribs & 0x00FF);
                // The length excludes the header: one entry with a 3-byte payload gives 1 + 1 + 2
                // + 3 = 7 body bytes, so the header holds count 1 and length 7.
                attributeValues[2] = (byte)(((attributeValues.length - 4) & 0xFF00) >> 8);
                attributeValues[3] = (byte)((attributeValues.length - 4) & 0x00FF);

                mds.setPayload(attributeValues);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The period is scaled by 125 in long arithmetic, so 8 becomes 1000 before it is stored as the
     * duration.
     */
    private void applySampleTime(ItemProvider<?> details) {
        LongValue samplePeriod = (LongValue) details.findPart(AttributeFactories.longValueAltFactory);

        if (samplePeriod != null) {
            mds.setDuration(samplePeriod.value * 125L);
        }
    }

    /**
     * Folds the octet string into a big-endian long and formats it as 16 uppercase hex digits,
     * e.g. 01 02 gives 0000000000000102. With no attribute the id is all zeros, and with more than
     * 8 bytes only the last 8 survive the shifts.
     */
    private void applySystemId(ItemProvider<?> details) {
        long systemId = 0L;

        OctetString id = (OctetString) details.findPart(AttributeFactories.octetStringFactory);

        if (id != null) {
            for (int i = 0; i < id.bytes.length; i++) {
                systemId = (systemId << 8) + (id.bytes[i] & 0xFF);
            }
        }

        mds.setSystemId(String.format("%016X", systemId));
    }

    /**
     * The second octet string becomes the serial number and the first becomes the device name,
     * each cut at its first non-printable byte.
     */
    private void applyDeviceNames(ItemProvider<?> details) {
        TwoOctets deviceNames = (TwoOctets) details.findPart(AttributeFactories.deviceNamePairFactory);

        if (deviceNames != null) {
            String model = bytesToAscii(deviceNames.second.bytes), manufacturer = bytesToAscii(deviceNames.first.bytes);
            // The setters refuse an empty string, so a name without printable bytes stays unset.
            if (!model.isEmpty())
                mds.setSerialNumber(model);
            if (!manufacturer.isEmpty())
                mds.setDeviceName(manufacturer);
        }
    }

    /**
     * A specialization list takes precedence, and each pair adds one struct coded from 8 and the
     * pair's first value, with its second value as the fraction. Only when the list is absent is a
     * single NamedPair used, with no fraction.
     */
    private void applySpecializations(ItemProvider<?> details) {
        ExtensionList specializations = (ExtensionList) details.findPart(AttributeFactories.extensionListFactory);

        if (specializations != null) {
            for (SpecializationPair specialization : specializations) {
                mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, specialization.first.value)).withFraction(specialization.second.value));
            }
        } else {
            NamedPair specialization = (NamedPair) details.findPart(AttributeFactories.namedPairFactory);

            if (specialization != null)
                mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(specialization.first.value, specialization.second.value)));
        }
    }

    private void applyFloatValue(ItemProvider<?> details) {
        HeaderBlock scale = (HeaderBlock) details.findPart(AttributeFactories.headerBlockFactory);

        if (scale != null)
            mds.setScale(new MderFloat(scale.getExponent(), scale.getMantissa(), MderFloat.FloatFormat.FLOAT));
    }

    /**
     * Checks every input before creating mds, so each apply step can rely on mds existing.
     */
    private void initialize(EntryIterable object, Calendar time, ObservationInfo observationInfo) {
        if (object == null || time == null || observationInfo == null)
            throw new IllegalArgumentException("One of the input parameters is null");

        if (!object.hasMore()) {
            throw new IllegalArgumentException("The MetricData object is not a GET response but likely from a scan event report");
        }

        mds = new MdsIntermediary(TimeStruct.fromCalendar(time), observationInfo);

        // Only the first entry is read; any further entries are ignored.
        ItemProvider<?> singleMetric = object.iterator().next().getValue();

        applySystemId(singleMetric);
        applySpecializations(singleMetric);
        applyDeviceNames(singleMetric);
        applyProductionSpecs(singleMetric);
        // Must run before applyTime, because it sets the timePrecision that applyTime truncates
        // with.
        applyRelativeTime(singleMetric);
        applyTime(singleMetric);
        // Runs before applyHiResTime, so when both attributes are present the hi-res duration
        // replaces this one.
        applySampleTime(singleMetric);
        applyHiResTime(singleMetric);

        applyAttributes(singleMetric);

        applyFloatValue(singleMetric);
        applyLevel(singleMetric);
        applyScaledFloat(singleMetric);

        applyOffset(singleMetric);
    }

    /**
     * Keeps the leading bytes in 0x20 to 0x7E and stops at the first other byte, including any
     * negative byte. For example, 41 42 00 43 gives "AB", and a null array gives an empty string.
     */
    static String bytesToAscii(byte[] asciiBytes) {
        String decodedValue = "";

        if (asciiBytes != null) {
            for (int i = 0; i < asciiBytes.length && (asciiBytes[i] >= 0x20 && asciiBytes[i] < 0x7F); i++) {
                decodedValue += (char) asciiBytes[i];
            }
        }

        return decodedValue;
    }

    public MdsIntermediary getMds() {
        return mds;
    }

    /**
     * Sets the Bluetooth address on mds and returns this, so calls can be chained.
     */
    public MetricDecoder withDeviceKey(String value) {
        mds.setBluetoothAddress(value);
        return this;
    }

    public MetricDecoder withDeviceLabel(String value) {
        mds.setVendorName(value);
        return this;
    }

    private final static String LOG_TAG = "d.b.a";
}
