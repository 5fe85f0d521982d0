/*
 * Holds a lower and an upper limit, a sample period, a list of integer samples and optional units
 * whose presence hasUnits tracks. The public constructors validate their input and scale the
 * period by 125. The copy constructor builds new limit objects and a new sample list. The Parcel
 * round trip keeps the order lower, upper, period, samples, units, flag.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RtsaEntry implements Parcelable {
    public static final Creator<RtsaEntry> CREATOR = new Creator<RtsaEntry>() {
        @Override
        public RtsaEntry createFromParcel(Parcel in) {
            return new RtsaEntry(in);
        }

        @Override
        public RtsaEntry[] newArray(int size) {
            return new RtsaEntry[size];
        }
    };
    private MderFloat upperLimit;
    private long samplePeriod;
    private List<Integer> samples;
    private MderFloat lowerLimit = null;
    private long units = 0;
    private boolean hasUnits = false;

    /**
     * A null array in the parcel leaves samples null, matching the writer's null slot.
     */
    protected RtsaEntry(Parcel in) {
        lowerLimit = in.readParcelable(MderFloat.class.getClassLoader());
        upperLimit = in.readParcelable(MderFloat.class.getClassLoader());
        samplePeriod = in.readLong();
        int[] temps = in.createIntArray();
        if (temps != null) {
            samples = new ArrayList<Integer>();
            for (int temp : temps) {
                samples.add(temp);
            }
        }
        units = in.readLong();
        hasUnits = in.readByte() != 0;
    }

    /**
     * Throws on a null limit, null or empty samples, or a period of 0 or less. The stored period
     * is the argument times 125, so 8 becomes 1000. The sample list is kept as given, not copied.
     */
    public RtsaEntry(MderFloat lowerLimit, MderFloat upperLimit, long samplePeriod, List<Integer> samples) {
        if ((lowerLimit == null) || (upperLimit == null) || ((samples == null) || (samples.isEmpty())) || samplePeriod <= 0) {
            throw new IllegalArgumentException("One of the needed input parameters is " +
                    "null, empty, or samplePeriod  <= 0");
        }

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.samplePeriod = samplePeriod * 125;
        this.samples = samples;
    }

    /**
     * Applies the same checks and also requires units above 0x40000, so 0x40000 itself is
     * rejected. Valid units are stored with hasUnits set.
     */
    public RtsaEntry(MderFloat lowerLimit, MderFloat upperLimit, long samplePeriod, List<Integer> samples, long units) {
        if ((lowerLimit == null) || (upperLimit == null) || ((samples == null) || (samples.isEmpty())) || samplePeriod <= 0 ||
                units <= 0x40000) {
            throw new IllegalArgumentException("\"One of the input parameters is " +
                    "null, empty, or samplePeriod <= 0 or units < 0x40000");
        }

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.samplePeriod = samplePeriod * 125;
        this.samples = samples;
        this.units = units;
        hasUnits = true;
    }

    /**
     * A null argument leaves every field at its default. The period is copied without scaling,
     * since the source value is already scaled by 125.
     */
    public RtsaEntry(RtsaEntry rtsaEntry) {
        if (rtsaEntry != null) {
            this.lowerLimit = new MderFloat(rtsaEntry.lowerLimit.getExponent(),
                    rtsaEntry.lowerLimit.getMantissa(), rtsaEntry.lowerLimit.getFormat());
            this.upperLimit = new MderFloat(rtsaEntry.upperLimit.getExponent(),
                    rtsaEntry.upperLimit.getMantissa(), rtsaEntry.upperLimit.getFormat());
            this.samplePeriod = rtsaEntry.samplePeriod;
            this.samples = new ArrayList<Integer>();
            this.samples.addAll(rtsaEntry.samples);
            this.units = rtsaEntry.units;
            this.hasUnits = rtsaEntry.hasUnits;
        }
    }

    public MderFloat getUpperLimit() {
        return upperLimit;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this entry.
     */
    public List<Integer> getSamples() {
        return samples;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    public MderFloat getLowerLimit() {
        return lowerLimit;
    }

    public long getUnits() {
        return units;
    }

    public boolean isUnitsSet() {
        return hasUnits;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(lowerLimit, flags);
        dest.writeParcelable(upperLimit, flags);
        dest.writeLong(samplePeriod);

        // Unboxes the samples into a primitive array, the form createIntArray reads back.
        if (samples != null) {
            int[] tempIntgegers = new int[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                tempIntgegers[i] = samples.get(i);
            }
            dest.writeIntArray(tempIntgegers);
        } else {
            // keeps the parcel layout aligned with the reader, which expects an array slot
            dest.writeIntArray(null);
        }
        dest.writeLong(units);
        dest.writeByte((byte) (hasUnits ? 1 : 0));
    }
}
