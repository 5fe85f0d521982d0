/*
 * Holds one measurement record: a 32-bit code, a measurement time, one value of four mutually
 * exclusive kinds (numeric, enumeration, real-time sample array or a list of compound entries), an
 * optional float value, facets, count code, index, lists of 16-bit and 32-bit codes, and time-mode
 * flags. Records start blank from createWithCode or createTimeAdjustment and are filled through
 * chained setters, most of which hold the class-wide lock. The time mode chosen by
 * setReferenceTime or setBaseOffset decides how resolveTime combines this record's times with the
 * times held by an MdsIntermediary. Records can be deep-copied or sent through an Android Parcel,
 * whose writer and reader must keep the same field order.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetricIntermediary implements Parcelable {
    /**
     * Rebuilds records with the Parcel constructor, which reads fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<MetricIntermediary> CREATOR = new Creator<MetricIntermediary>() {
        @Override
        public MetricIntermediary createFromParcel(Parcel in) {
            return new MetricIntermediary(in);
        }

        @Override
        public MetricIntermediary[] newArray(int size) {
            return new MetricIntermediary[size];
        }
    };
    private final String className = MetricIntermediary.class.getName();
    /**
     * The three time-mode flags: setReferenceTime sets one of backward or forward and clears base
     * offset, setBaseOffset sets base offset and clears the other two, and all three false means
     * absolute time.
     */
    private boolean adjustsBackward = false;
    private boolean adjustsForward = false;
    private boolean usesBaseOffset = false;
    private boolean isTimeAdjustment = false;
    private boolean isFlagged = false;
    private boolean isSuppressed = false;
    private boolean isComplete = false;
    private TimeStruct referenceTime = null;
    private long baseOffset = 0;
    private TimeStruct measurementTime = null;
    private long adjustment = 0;
    private long code32 = 0;

    /**
     * Each has* flag marks whether its companion field is in use; copyFrom copies a nested object
     * only when its flag is true, so a field whose flag is false stays null in a copy.
     */
    private boolean hasFloatValue = false;
    private MderFloat floatValue = null;
    private NumericEntry numericEntry = null;
    private boolean hasNumericEntry = false;
    /**
     * Each of the four value setters marks its own kind and clears the other three kinds, so a
     * later setter call replaces the earlier kind.
     */
    private ArrayList<CompoundEntry> compoundEntries = new ArrayList<CompoundEntry>();
    private boolean hasCompoundEntries = false;
    private EnumEntry enumEntry = null;
    private boolean hasEnumEntry = false;
    private RtsaEntry rtsaEntry = null;
    private boolean hasRtsaEntry = false;
    /**
     * Stays -1 until setIndex stores a 16-bit value.
     */
    private int index = -1;
    /**
     * Defaults to 0xFFFF; setMaxCode keeps only the low 16 bits of what it is given.
     */
    private int maxCode = 0xFFFF;
    private Facets facets = null;
    private boolean hasFacets = false;
    private boolean hasCountCode = false;
    private int countCode = 0;
    private boolean isOverridden = false;
    /**
     * intCodes hold values masked to 16 bits by addIntCode; longCodes hold codes of at least
     * 0x10000 masked to 32 bits by addLongCode.
     */
    private final ArrayList<Integer> intCodes = new ArrayList<Integer>();
    private final ArrayList<Long> longCodes = new ArrayList<Long>();

    /**
     * Static, so every instance shares this one lock and setter calls on different records wait
     * for each other.
     */
    static final Object lock = new Object();

    /**
     * Only the static factories create blank records.
     */
    private MetricIntermediary() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding or moving a field needs the
     * same change in both methods or every later field is misread.
     */
    protected MetricIntermediary(Parcel in) {
        adjustsBackward = in.readByte() != 0;
        adjustsForward = in.readByte() != 0;
        usesBaseOffset = in.readByte() != 0;
        isTimeAdjustment = in.readByte() != 0;
        isFlagged = in.readByte() != 0;
        isSuppressed = in.readByte() != 0;
        referenceTime = in.readParcelable(TimeStruct.class.getClassLoader());
        baseOffset = in.readLong();
        measurementTime = in.readParcelable(TimeStruct.class.getClassLoader());
        adjustment = in.readLong();
        code32 = in.readLong();
        hasFloatValue = in.readByte() != 0;
        floatValue = in.readParcelable(MderFloat.class.getClassLoader());
        numericEntry = in.readParcelable(NumericEntry.class.getClassLoader());
        hasNumericEntry = in.readByte() != 0;
        compoundEntries = in.createTypedArrayList(CompoundEntry.CREATOR);
        hasCompoundEntries = in.readByte() != 0;
        enumEntry = in.readParcelable(EnumEntry.class.getClassLoader());
        hasEnumEntry = in.readByte() != 0;
        rtsaEntry = in.readParcelable(RtsaEntry.class.getClassLoader());
        hasRtsaEntry = in.readByte() != 0;
        index = in.readInt();
        maxCode = in.readInt();
        facets = in.readParcelable(Facets.class.getClassLoader());
        hasFacets = in.readByte() != 0;
        hasCountCode = in.readByte() != 0;
        countCode = in.readInt();
        isOverridden = in.readByte() != 0;
        // A null array leaves the list empty; the long array comes before the int array, matching
        // the writer.
        long[] temps = in.createLongArray();
        if (temps != null) {
            for (long temp : temps) {
                longCodes.add(temp);
            }
        }
        int[] ints = in.createIntArray();
        if (ints != null) {
            for (int anInt : ints) {
                intCodes.add(anInt);
            }
        }
        isComplete = in.readByte() != 0;
    }

    /**
     * Makes an independent deep copy through copyFrom, so later setter calls on either record do
     * not reach the other.
     */
    public MetricIntermediary(MetricIntermediary dataItem, boolean createAsImmutable) {
        super();
        copyFrom(dataItem);
    }

    /**
     * Returns false only in one case: either bit of 0x84 is set in the MDS time capabilities, the
     * MDS code lies in compose(8, 7937)..compose(8, 7940) inclusive, and the source code falls
     * outside that range. An MDS code equal to compose(8, 7936) returns true at once, and any
     * other combination also returns true.
     */
    private boolean isSupportedTime(MdsIntermediary mdsIntermediary) {
        long absTimeCode = MetricFormatter.compose(8, 7936);
        if (mdsIntermediary.getNomenclatureCode() == absTimeCode) {
            return true;
        }

        if (((mdsIntermediary.getTimeCapabilities() & 0x84) != 0)
                && (mdsIntermediary.getNomenclatureCode() >= MetricFormatter.compose(8, 7937)) && (mdsIntermediary.getNomenclatureCode() <= MetricFormatter.compose(8, 7940))) {
            return (mdsIntermediary.getSource().getNomenclatureCode() >= MetricFormatter.compose(8, 7937)) && (mdsIntermediary.getSource().getNomenclatureCode() <= MetricFormatter.compose(8, 7940));
        }
        return true;
    }

    /**
     * Copies primitives directly and builds new objects for times, float value, entries and
     * facets. It is called on a freshly built instance, so addAll on the code lists starts from
     * empty lists. Returns this.
     */
    private MetricIntermediary copyFrom(MetricIntermediary dataItem) {

        adjustsBackward = dataItem.adjustsBackward;
        adjustsForward = dataItem.adjustsForward;
        usesBaseOffset = dataItem.usesBaseOffset;
        isTimeAdjustment = dataItem.isTimeAdjustment;
        isOverridden = dataItem.isOverridden;
        isFlagged = dataItem.isFlagged;
        isSuppressed = dataItem.isSuppressed;
        if (dataItem.referenceTime != null) {
            this.referenceTime = new TimeStruct(dataItem.referenceTime);
        }
        baseOffset = dataItem.baseOffset;
        if (dataItem.measurementTime != null) {
            this.measurementTime = new TimeStruct(dataItem.measurementTime);
        }
        adjustment = dataItem.adjustment;
        code32 = dataItem.code32;

        // The assignment inside the condition copies the flag and tests it in one step; the same
        // pattern repeats for each optional part below.
        if ((hasFloatValue = dataItem.hasFloatValue)) {
            this.floatValue = new MderFloat(dataItem.floatValue.getExponent(), dataItem.floatValue.getMantissa(),
                    dataItem.floatValue.getFormat());
        }

        if ((hasNumericEntry = dataItem.hasNumericEntry)) {
            this.numericEntry = new NumericEntry(dataItem.numericEntry);
        }

        if ((hasCompoundEntries = dataItem.hasCompoundEntries)) {
            for (CompoundEntry sCompoundEntry : dataItem.compoundEntries) {
                this.compoundEntries.add(new CompoundEntry(sCompoundEntry));
            }
        }

        if ((hasEnumEntry = dataItem.hasEnumEntry)) {
            this.enumEntry = new EnumEntry(dataItem.enumEntry);
        }

        if ((hasRtsaEntry = dataItem.hasRtsaEntry)) {
            rtsaEntry = new RtsaEntry(dataItem.rtsaEntry);
        }
        index = dataItem.index;
        maxCode = dataItem.maxCode;
        if ((hasFacets = dataItem.hasFacets)) {
            facets = new Facets(dataItem.facets);
        }
        hasCountCode = dataItem.hasCountCode;
        countCode = dataItem.countCode;
        if (!dataItem.intCodes.isEmpty()) {
            intCodes.addAll(dataItem.intCodes);
        }
        if (!dataItem.longCodes.isEmpty()) {
            longCodes.addAll(dataItem.longCodes);
        }
        isComplete = dataItem.isComplete;

        return this;
    }

    public long getAdjustment() {
        return adjustment;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    /**
     * Returns a read-only view, so later setter calls on this record show through it; the
     * code-list getters below work the same way.
     */
    public List<CompoundEntry> getCompoundEntries() {
        return Collections.unmodifiableList(compoundEntries);
    }

    public long getCode32() {
        return code32;
    }

    public MderFloat getFloatValue() {
        return floatValue;
    }

    public int getCountCode() {
        return countCode;
    }

    public EnumEntry getEnumEntry() {
        return enumEntry;
    }

    public Facets getFacets() {
        return facets;
    }

    public int getIndex() {
        return index;
    }

    public List<Integer> getIntCodes() {
        return Collections.unmodifiableList(intCodes);
    }

    public List<Long> getLongCodes() {
        return Collections.unmodifiableList(longCodes);
    }

    public int getMaxCode() {
        return maxCode;
    }

    public TimeStruct getMeasurementTime() {
        return measurementTime;
    }

    public NumericEntry getNumericEntry() {
        return numericEntry;
    }

    public TimeStruct getReferenceTime() {
        return referenceTime;
    }

    public RtsaEntry getRtsaEntry() {
        return rtsaEntry;
    }

    public boolean hasCountCode() {
        return hasCountCode;
    }

    public boolean hasFacets() {
        return hasFacets;
    }

    public boolean hasFloatValue() {
        return hasFloatValue;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isSuppressed() {
        return isSuppressed;
    }

    public boolean isBackward() {
        return adjustsBackward;
    }

    public boolean isForward() {
        return adjustsForward;
    }

    public boolean usesBaseOffset() {
        return usesBaseOffset;
    }

    public boolean hasNumericEntry() {
        return hasNumericEntry;
    }

    public boolean hasEnumEntry() {
        return hasEnumEntry;
    }

    public boolean hasRtsaEntry() {
        return hasRtsaEntry;
    }

    public boolean hasCompoundEntries() {
        return hasCompoundEntries;
    }

    /**
     * True only when none of the three time-mode flags is set, as on a record fresh from
     * createWithCode.
     */
    public boolean isAbsolute() {
        return !usesBaseOffset && !adjustsForward && !adjustsBackward;
    }

    public boolean isOverridden() {
        return isOverridden;
    }

    public boolean isTimeAdjustment() {
        return isTimeAdjustment;
    }

    /**
     * Switches to base-offset mode, which resolveTime resolves from the MDS base time and duration
     * instead of a reference time.
     */
    public MetricIntermediary setBaseOffset(long offset) {

        synchronized (lock) {
            adjustsBackward = false;
            adjustsForward = false;
            usesBaseOffset = true;

            this.baseOffset = offset;
        }

        return this;
    }

    /**
     * Throws on null. A reference time whose offset is set selects forward mode, otherwise
     * backward mode. The given object is stored itself, not a copy.
     */
    public MetricIntermediary setReferenceTime(TimeStruct timeStruct) {

        TimeStruct refTime = timeStruct;
        if (refTime == null) {
            String errMsg = "Input TimeStruc is null";
            throw new IllegalArgumentException(errMsg);
        }
        synchronized (lock) {

            referenceTime = refTime;
            adjustsBackward = !refTime.isOffsetSet();
            adjustsForward = referenceTime.isOffsetSet();
            usesBaseOffset = false;
        }

        return this;
    }

    /**
     * Throws when the entry is null or the record was made by createTimeAdjustment, and replaces
     * any numeric, array or compound value.
     */
    public MetricIntermediary setEnumEntry(EnumEntry enumEntry) {

        if ((enumEntry == null) || isTimeAdjustment) {
            String errMsg = "Argument shall not be null or this is a DateTimeAdjustment metric";
            throw new IllegalArgumentException(errMsg);
        }
        synchronized (lock) {
            hasNumericEntry = false;
            hasEnumEntry = true;
            hasRtsaEntry = false;
            hasCompoundEntries = false;

            this.enumEntry = enumEntry;
            this.rtsaEntry = null;
            this.numericEntry = null;
            compoundEntries.clear();
        }

        return this;
    }

    /**
     * Throws on null; the facets object is stored as given and hasFacets reports it from then on.
     */
    public MetricIntermediary setFacets(Facets facets) {

        if (facets == null) {
            throw new IllegalArgumentException("The value shall not be null");
        }
        synchronized (lock) {
            hasFacets = true;
            this.facets = facets;

        }

        return this;
    }

    /**
     * Unlike the other value setters this appends and keeps earlier compound entries, so repeated
     * calls build up the list while the other three kinds are cleared.
     */
    public MetricIntermediary addCompoundEntry(CompoundEntry compoundEntry) {

        if (compoundEntry == null || isTimeAdjustment) {
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        }

        synchronized (lock) {

            hasNumericEntry = false;
            hasEnumEntry = false;
            hasRtsaEntry = false;
            hasCompoundEntries = true;

            compoundEntries.add(compoundEntry);

            this.rtsaEntry = null;
            this.numericEntry = null;
            this.enumEntry = null;
        }

        return this;
    }

    /**
     * Keeps the low 16 bits: 0x12345 is stored as 0x2345 and -1 as 0xFFFF.
     */
    public MetricIntermediary setIndex(int index) {

        synchronized (lock) {
            this.index = (index & 0x0000FFFF);
        }

        return this;
    }

    public MetricIntermediary setOverridden(boolean overridden) {

        synchronized (lock) {
            isOverridden = overridden;
        }

        return this;
    }

    /**
     * Masks to 16 bits before boxing, so -1 is stored as 65535.
     */
    public MetricIntermediary addIntCode(int code) {

        synchronized (lock) {
            intCodes.add((code & 0x0000FFFF));
        }
        return this;
    }

    /**
     * There is no setter that clears the suppressed mark again.
     */
    public MetricIntermediary setSuppressed() {
        synchronized (lock) {
            isSuppressed = true;
        }

        return this;
    }

    /**
     * Throws on null; the float value is independent of the four value kinds and is left untouched
     * by their setters.
     */
    public MetricIntermediary setFloatValue(MderFloat floatValue) {
        if (floatValue == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        hasFloatValue = true;
        this.floatValue = floatValue;

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rejects codes below 0x10000; the mask keeps the low 32 bits, so 0x100010000L is stored as
     * 0x10000.
     */
    public MetricIntermediary addLongCode(long code) {

        if (code < 0x10000) {
            throw new IllegalArgumentException("Invalid nomenclature code " + code);
        }

        synchronized (lock) {
            longCodes.add(code & 0xFFFFFFFFL);
        }
        return this;
    }

    /**
     * Sets hasCountCode and keeps the low 16 bits of the code.
     */
    public MetricIntermediary setCountCode(int countCode) {
        synchronized (lock) {
            hasCountCode = true;
            this.countCode = (countCode & 0x0000FFFF);
        }

        return this;
    }

    /**
     * Throws when the entry is null or the record was made by createTimeAdjustment, and clears any
     * enumeration, array or compound value.
     */
    public MetricIntermediary setNumericEntry(NumericEntry numericEntry) {

        if ((numericEntry == null) || isTimeAdjustment) {
            throw new IllegalArgumentException("Arguement shall not be null or this is DateTimeAdjustment metric");
        }

        synchronized (lock) {
            hasNumericEntry = true;
            hasEnumEntry = false;
            hasRtsaEntry = false;
            hasCompoundEntries = false;
            this.numericEntry = numericEntry;
            this.rtsaEntry = null;
            this.enumEntry = null;
            compoundEntries.clear();
        }

        return this;
    }

    /**
     * Only the low 16 bits are kept, so 0x1FFFF becomes 0xFFFF.
     */
    public MetricIntermediary setMaxCode(int maxCode) {
        synchronized (lock) {
            this.maxCode = (maxCode & 0x0000FFFF);
        }

        return this;
    }

    public MetricIntermediary setFlagged(boolean flagStatus) {
        synchronized (lock) {
            isFlagged = flagStatus;
        }

        return this;
    }

    /**
     * Throws when the entry is null or the record was made by createTimeAdjustment, and clears any
     * numeric, enumeration or compound value.
     */
    public MetricIntermediary setRtsaEntry(RtsaEntry rtsaEntry) {

        if ((rtsaEntry == null) || isTimeAdjustment) {
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        }
        synchronized (lock) {
            hasNumericEntry = false;
            hasEnumEntry = false;
            hasRtsaEntry = true;
            hasCompoundEntries = false;

            this.rtsaEntry = rtsaEntry;
            this.enumEntry = null;
            this.numericEntry = null;
            compoundEntries.clear();
        }

        return this;
    }

    /**
     * Throws on a null MDS. Absolute records return a copy of the measurement time. The other
     * modes pick a scheduled time, may mark the MDS for reporting, and apply a shift only when
     * nothing is overridden, flagged, reporting-enabled or active. Any other case falls through to
     * the final block. That block returns a base-offset result or null in base-offset mode, and
     * the reference time in the reference modes, shifted only for a backward record away from the
     * default zone.
     */
    public TimeStruct resolveTime(MdsIntermediary mds) {

        if (mds == null) {
            throw new IllegalArgumentException("Input MdsIntermediary is null");
        }

        // All three mode flags clear means absolute time, which needs no MDS data.
        if (!(adjustsBackward || adjustsForward || usesBaseOffset)) {
            return new TimeStruct(measurementTime);
        }

        TimeStruct scheduledTime;

        if (adjustsBackward || adjustsForward) {
            // The MDS scheduled time wins over its current time when both exist.
            if (mds.getScheduledTime() == null) {
                scheduledTime = mds.getCurrentTime();
            } else {
                scheduledTime = mds.getScheduledTime();
            }
            // When neither time exists the MDS is marked for reporting.
            if (scheduledTime == null) {
                mds.setReportingEnabled();
            }
        } else {
            // Base-offset mode uses no scheduled time; when the MDS has no duration it is marked
            // for reporting.
            scheduledTime = null;
            if (!mds.isDurationSet())
                mds.setReportingEnabled();
        }

        // The shift applies only when the record is neither overridden nor flagged and the MDS is
        // neither reporting-enabled nor active.
        if (!(isOverridden || mds.isReportingEnabled() || mds.isActiveFlag() || isFlagged)) {
            boolean supportedTime;
            supportedTime = isSupportedTime(mds);
            if (adjustsBackward) {
                if (supportedTime) {
                    if (mds.getBaseTime().isDefaultZone()) {
                        // Example: base time 10,000 ms and scheduled time 4,000 ms give ref 6,000,
                        // added to a copy of the reference time.
                        long ref = mds.getBaseTime().getMillis() - scheduledTime.getMillis();
                        return (new TimeStruct(referenceTime)).addMillis(ref);
                    } else {
                        // Outside the default zone the scheduled time is first re-expressed at the
                        // base time's offset, and the shifted reference time is returned at that
                        // same offset.
                        TimeStruct timeStruct = TimeStruct.fromMillisAtOffset(scheduledTime.getMillis(), mds.getBaseTime().getOffsetMinutes());
                        long ref = mds.getBaseTime().getMillis() - timeStruct.getMillis();
                        timeStruct = TimeStruct.fromMillisAtOffset(referenceTime.getMillis() + ref, mds.getBaseTime().getOffsetMinutes());
                        return timeStruct;
                    }
                } else {
                    // When isSupportedTime fails, the scheduled time is returned as is, copied.
                    return new TimeStruct(scheduledTime);
                }
            } else
            {
                // Forward mode is shifted only when the MDS time flag is set; otherwise control
                // drops to the final block below.
                if (adjustsForward && mds.isTimeFlag()) {
                    if (supportedTime) {
                        // Example: base offset 60 min and scheduled offset 0 add 60 minutes to the
                        // reference offset, while the base-minus-scheduled millisecond span is
                        // added to the reference millis.
                        int offsetDifference = mds.getBaseTime().getOffsetMinutes() - scheduledTime.getOffsetMinutes();
                        long timeSpanMilliseconds = mds.getBaseTime().getMillis() - scheduledTime.getMillis();
                        return TimeStruct.fromMillisAtOffset(referenceTime.getMillis() + timeSpanMilliseconds, referenceTime.getOffsetMinutes() +
                                offsetDifference);
                    } else {
                        return new TimeStruct(referenceTime);
                    }
                }
            }
        }
        // Reached when the shift branch was skipped or did not return, for example forward mode
        // without the MDS time flag.
        if (!(adjustsBackward || adjustsForward)) {

            if (!(isOverridden || mds.isReportingEnabled())) {
                long durationOfMetricAge = mds.getDuration();
                // Example: baseOffset 5,000,000 and duration 2,000,000 give metricAge 3,000,000,
                // so 3,000 ms is added to the base millis; the division truncates toward zero.
                long metricAge = this.baseOffset - durationOfMetricAge;
                TimeStruct timeStruct;

                if (mds.getBaseTime().isDefaultZone()) {
                    timeStruct = TimeStruct.fromMillisLocal(mds.getBaseTime().getMillis() +
                            (metricAge / 1000));
                } else {
                    timeStruct = TimeStruct.fromMillisAtOffset(mds.getBaseTime().getMillis() +
                            (metricAge / 1000), mds.getBaseTime().getOffsetMinutes());
                }
                return timeStruct;
            }
            // Base-offset mode gives no time when the record is overridden or the MDS is
            // reporting-enabled.
            return null;
        } else {
            // Forward mode, or a base time in the default zone, returns a copy of the reference
            // time unchanged.
            if (mds.getBaseTime().isDefaultZone() || adjustsForward) {
                return new TimeStruct(referenceTime);
            } else {
                // Example: reference offset 120 and base offset 60 give 60 minutes, so 3,600,000
                // ms is added and the result is expressed at offset 60.
                int varianceMinutes = referenceTime.getOffsetMinutes() - mds.getBaseTime().getOffsetMinutes();
                return TimeStruct.fromMillisAtOffset(referenceTime.getMillis() + (varianceMinutes * 60 * 1000),
                        mds.getBaseTime().getOffsetMinutes());
            }
        }
    }


    /**
     * Throws on null arguments, and also unless the MDS is time-synchronised or time-relative and
     * the adjustment is nonzero. The isTimeAdjustment mark makes every value setter throw on this
     * record. The reception time becomes the measurement time and no code is set.
     */
    public static MetricIntermediary createTimeAdjustment(long adjustment, MdsIntermediary mds, TimeStruct receptionStruct) {
        if ((mds == null) || (receptionStruct == null)) {
            throw new IllegalArgumentException("MdsIntermediary and/or time of adjustment reception is null");

        }
        if ((mds.isTimeSynchronised() || mds.isTimeRelative()) && (adjustment != 0)) {
            MetricIntermediary adjustmentMetric = new MetricIntermediary();
            adjustmentMetric.isTimeAdjustment = true;
            adjustmentMetric.adjustment = adjustment;
            adjustmentMetric.measurementTime = receptionStruct;
            return adjustmentMetric;
        } else {
            throw new IllegalArgumentException("Date time adjustments are only applicable if absolute or base-offset time is supported");
        }
    }

    /**
     * Accepts codes from 0x10000 to 0xFFFFFFFF inclusive, so 0xFFFF is rejected, and a non-null
     * reception time. The record starts in absolute mode with no value kind set.
     */
    public static MetricIntermediary createWithCode(long nuCode, TimeStruct measurementReceipt) {
        if ((nuCode < 0x10000) || (nuCode > 0xFFFFFFFFL) || (measurementReceipt == null)) {
            throw new IllegalArgumentException("Invalid 32-bit nomenclature code or measurement reception time is null");
        } else {
            MetricIntermediary nuMetric = new MetricIntermediary();
            nuMetric.code32 = nuCode;
            nuMetric.measurementTime = measurementReceipt;
            return nuMetric;
        }
    }

    /**
     * Null parcelables are written as null slots, and the code lists go out as primitive arrays,
     * long before int. The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (adjustsBackward ? 1 : 0));
        dest.writeByte((byte) (adjustsForward ? 1 : 0));
        dest.writeByte((byte) (usesBaseOffset ? 1 : 0));
        dest.writeByte((byte) (isTimeAdjustment ? 1 : 0));
        dest.writeByte((byte) (isFlagged ? 1 : 0));
        dest.writeByte((byte) (isSuppressed ? 1 : 0));
        dest.writeParcelable(referenceTime, flags);
        dest.writeLong(baseOffset);
        dest.writeParcelable(measurementTime, flags);
        dest.writeLong(adjustment);
        dest.writeLong(code32);
        dest.writeByte((byte) (hasFloatValue ? 1 : 0));
        dest.writeParcelable(floatValue, flags);
        dest.writeParcelable(numericEntry, flags);
        dest.writeByte((byte) (hasNumericEntry ? 1 : 0));
        dest.writeTypedList(compoundEntries);
        dest.writeByte((byte) (hasCompoundEntries ? 1 : 0));
        dest.writeParcelable(enumEntry, flags);
        dest.writeByte((byte) (hasEnumEntry ? 1 : 0));
        dest.writeParcelable(rtsaEntry, flags);
        dest.writeByte((byte) (hasRtsaEntry ? 1 : 0));
        dest.writeInt(index);
        dest.writeInt(maxCode);
        dest.writeParcelable(facets, flags);
        dest.writeByte((byte) (hasFacets ? 1 : 0));
        dest.writeByte((byte) (hasCountCode ? 1 : 0));
        dest.writeInt(countCode);
        dest.writeByte((byte) (isOverridden ? 1 : 0));
        // Unboxes into a primitive array, the form Parcel writes; an empty list gives an empty
        // array.
        long[] longCodesTempArray = new long[longCodes.size()];
        for (int i = 0; i < longCodes.size(); i++)
            longCodesTempArray[i] = longCodes.get(i);
        dest.writeLongArray(longCodesTempArray);
        int[] intCodesTempArray = new int[intCodes.size()];
        for (int i = 0; i < intCodes.size(); i++)
            intCodesTempArray[i] = intCodes.get(i);
        dest.writeIntArray(intCodesTempArray);
        dest.writeByte((byte) (isComplete ? 1 : 0));
    }
}
