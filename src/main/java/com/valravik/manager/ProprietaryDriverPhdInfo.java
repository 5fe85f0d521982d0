/*
 * Carries proprietary driver data for a device, including a service UUID, a list of long samples,
 * a label, flags, payload bytes and a description, across Android Parcel boundaries. writeToParcel
 * and the Parcel constructor handle the fields in the same fixed order, and CREATOR is the entry
 * point Android uses to rebuild an instance. Any change to one sequence has to be mirrored in the
 * other, or the fields will be read back shifted.
 */
package com.valravik.manager;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 Stores proprietary driver information about a PHD.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class ProprietaryDriverPhdInfo implements Parcelable {

    private ParcelUuid serviceUuid;
    // Final and exposed as the live list through getSamples, so callers change this object's
    // contents directly.
    private final ArrayList<Long> samples = new ArrayList<>();
    private String label;
    private int flags;
    private byte[] payload;
    private byte[] extraData;
    private String description;
    // Only the no-argument constructor keeps this default of 1. A parceled instance takes whatever
    // version was written.
    private int formatVersion = 1;

    public ProprietaryDriverPhdInfo() {

    }

    /* BEGIN simple accessor methods */

    /**
     * The payload.
     *
     * @return May be null.
     */
    public byte[] getPayload() {
        // Returns the internal array itself, so changes by the caller show up in this object.
        return payload;
    }

    /**
     * A description of the proprietary data provided by the device.
     *
     * @return Can be null if not provided.
     */
    public String getDescription() {
        return description;
    }

    public ArrayList<Long> getSamples() {
        return samples;
    }

    public String getLabel() {
        return label;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public static final Creator<ProprietaryDriverPhdInfo> CREATOR = new Creator<ProprietaryDriverPhdInfo>() {
        @Override
        public ProprietaryDriverPhdInfo createFromParcel(Parcel in) {
            return new ProprietaryDriverPhdInfo(in);
        }

        @Override
        public ProprietaryDriverPhdInfo[] newArray(int size) {
            return new ProprietaryDriverPhdInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    /**
     * The flags.
     *
     * @return The flags bitmap.
     */
    public int getFlags() {
        return flags;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(serviceUuid, i);
        // Parcel has no writer for a List of boxed Longs, so the list is copied into a primitive
        // array first and rebuilt element by element when read.
        long[] data = new long[samples.size()];
        for (int index = 0; index < samples.size(); index++) {
            data[index] = samples.get(index);
        }
        parcel.writeLongArray(data);
        parcel.writeString(label);
        parcel.writeInt(flags);
        parcel.writeByteArray(payload);
        parcel.writeByteArray(extraData);
        parcel.writeString(description);
        parcel.writeInt(formatVersion);
    }

    // Reads fields in exactly the order writeToParcel writes them.
    protected ProprietaryDriverPhdInfo(Parcel in) {
        serviceUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
        long[] data = in.createLongArray();
        // If the parcel holds a null array, samples stays an empty list instead of failing.
        if (data != null) {
            for (long l : data)
                samples.add(l);
        }
        label = in.readString();
        flags = in.readInt();
        payload = in.createByteArray();
        extraData = in.createByteArray();
        description = in.readString();
        formatVersion = in.readInt();
    }
}
