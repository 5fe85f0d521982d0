/*
 * Pairs a float value with an optional offset whose presence hasOffset tracks. The two-argument
 * constructor sets the offset, while the one-argument constructor leaves it at 0 with hasOffset
 * false. The copy constructor rebuilds the float from its exponent, mantissa and format, and the
 * Parcel round trip keeps the order value, offset, flag.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;


public class NumericEntry implements Parcelable {
    public static final Creator<NumericEntry> CREATOR = new Creator<NumericEntry>() {
        @Override
        public NumericEntry createFromParcel(Parcel in) {
            return new NumericEntry(in);
        }

        @Override
        public NumericEntry[] newArray(int size) {
            return new NumericEntry[size];
        }
    };
    private long offset = 0;
    private boolean hasOffset = false;
    private MderFloat value;

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected NumericEntry(Parcel in) {
        value = in.readParcelable(MderFloat.class.getClassLoader());
        offset = in.readLong();
        hasOffset = in.readByte() != 0;
    }

    public NumericEntry(MderFloat value) {
        if (value == null) {
            throw new IllegalArgumentException("Input 'value' is null");
        }
        this.value = value;
    }

    public NumericEntry(MderFloat value, long offset) {
        if (value == null) {
            throw new IllegalArgumentException("Input 'value' is null");
        }
        this.value = value;
        this.offset = offset;
        hasOffset = true;
    }

    /**
     * Throws on null. A null value stays null in the copy, and a non-null one is rebuilt, so the
     * copy shares no float object with the source.
     */
    public NumericEntry(NumericEntry numericEntry) {
        if (numericEntry == null) {
            throw new IllegalArgumentException("Input 'numericEntry' is null");
        }

        if (numericEntry.value != null) {
            this.value = new MderFloat(numericEntry.value.getExponent(), numericEntry.value.getMantissa(),
                    numericEntry.value.getFormat());
        }
        this.offset = numericEntry.offset;
        this.hasOffset = numericEntry.hasOffset;
    }

    public long getOffset() {
        return offset;
    }

    public MderFloat getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasOffset() {
        return hasOffset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(value, flags);
        dest.writeLong(offset);
        dest.writeByte((byte) (hasOffset ? 1 : 0));
    }
}
