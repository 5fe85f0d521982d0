package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a seconds value and an optional fraction value.
 */
public class SpecializationStruct implements Parcelable{
    private long seconds;
    private int fraction;
    private boolean fractionSet = false;

    /**
     * Sets the seconds only when they are greater than 0x10000
     * @param seconds the seconds value
     */
    public SpecializationStruct(long seconds){
        // Seconds of 0x10000 or less are dropped and stay 0, and the fraction is left unset either
        // way.
        if (seconds > 0x10000) {
            this.seconds = seconds;
        }
    }

    /**
     * Constructor with both values
     * @param seconds the seconds value
     * @param fraction the fraction value
     */
    public SpecializationStruct(long seconds, int fraction){
        this.seconds = seconds;
        this.fraction = fraction;
        this.fractionSet = true;
    }

    /**
     * Method to rebuild the Parcel
     * @param in the Parcel
     */
    protected SpecializationStruct(Parcel in) {
        // Fields are read back in the order writeToParcel writes them: a long, then an int, then
        // the flag as one byte.
        seconds = in.readLong();
        fraction = in.readInt();
        fractionSet = in.readByte() != 0;
    }

    /**
     * Writes the object into a parcel
     * @param dest the parcel to write into
     * @param flags flags, ignored
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor, which reads the values back by
        // position.
        dest.writeLong(seconds);
        dest.writeInt(fraction);
        dest.writeByte((byte) (fractionSet ? 1 : 0));
    }

    /**
     * Does nothing
     * @return always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable creator
     */
    public static final Creator<SpecializationStruct> CREATOR = new Creator<SpecializationStruct>() {
        @Override
        public SpecializationStruct createFromParcel(Parcel in) {
            return new SpecializationStruct(in);
        }

        @Override
        public SpecializationStruct[] newArray(int size) {
            return new SpecializationStruct[size];
        }
    };

    /**
     * Fetches the seconds value
     * @return the seconds value
     */
    public long getSeconds() {
        return seconds;
    }

    /**
     * Fetches the fraction value
     * @return the fraction value
     */
    public int getFraction() {
        return fraction;
    }

    /**
     * Whether the fraction has been set
     * @return true if the fraction is set
     */
    public boolean isFractionSet() {
        return fractionSet;
    }

    /**
     * Allows the chaining of settings to create the object
     * @param fraction the fraction value
     * @return this object for chaining
     */
    public SpecializationStruct withFraction(int fraction){
        // Changes this instance, not a copy, and marks the fraction as set even when it is 0.
        this.fraction = fraction;
        this.fractionSet = true;
        return this;
    }

}
