/*
 * Holds one MderFloat value with a subtype code and, depending on which constructor built it, an
 * extra code and a qualifier, each with a presence flag. The public constructors validate the
 * value and the subtype code. The copy constructor duplicates an entry. writeToParcel and the
 * Parcel constructor, reached through CREATOR, move an entry across a Parcel in one fixed field
 * order.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A value tagged with a 32-bit nomenclature subtype code, with an optional extra code
 * and qualifier.
 */

public class CompoundEntry implements Parcelable {
  private MderFloat value;
  private long subtypeCode;
  private long extraCode = 0;
  private int qualifier = 0;
  /**
   * Presence flags: the three-argument constructor sets only hasExtraCode, and the four-argument
   * one sets both; otherwise the matching code and qualifier stay 0.
   */
  private boolean hasExtraCode = false;
  private boolean hasQualifier = false;

  protected CompoundEntry(Parcel in) {
    // Reads fields in exactly the order writeToParcel writes them; changing the order on either
    // side misreads every later field.
    value = in.readParcelable(MderFloat.class.getClassLoader());
    subtypeCode = in.readLong();
    extraCode = in.readLong();
    qualifier = in.readInt();
    hasExtraCode = in.readByte() != 0;
    hasQualifier = in.readByte() != 0;
  }

  public CompoundEntry(CompoundEntry rhs){
    if (rhs == null) {
      throw new IllegalArgumentException("Input CompoundEntry is null");
    }
    // Builds a new MderFloat from exponent, mantissa and format so the copy does not share the
    // value object; a null value stays null.
    if(rhs.value != null) {
      this.value = new MderFloat(rhs.value.getExponent(), rhs.value.getMantissa(), rhs.value.getFormat());
    }
    this.subtypeCode = rhs.subtypeCode;
    this.extraCode = rhs.extraCode;
    this.qualifier = rhs.qualifier;
    this.hasExtraCode = rhs.hasExtraCode;
    this.hasQualifier = rhs.hasQualifier;
  }

  public CompoundEntry(final MderFloat value, final long subtype32) {
    // Only a lower bound is checked on the subtype: 0xFFFF throws, while 0x10000 is accepted.
    if (value == null || (subtype32 < 0x10000L)) {
      throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
    }
    this.value = value;
    this.subtypeCode = subtype32;
  }

  public CompoundEntry(final MderFloat value, final long subtype32, final long code32) {
    if (value == null || (subtype32 < 0x10000L)) {
      throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
    }

    this.value = value;
    this.subtypeCode = subtype32;
    this.extraCode = code32;
    this.hasExtraCode = true;
  }


  public CompoundEntry(final MderFloat value, final long subtype32, final long code32,
                       final int qualifier) {
    if (value == null || (subtype32 < 0x10000L)) {
      throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
    }

    this.value = value;
    this.subtypeCode = subtype32;
    this.extraCode = code32;
    this.qualifier = qualifier;
    this.hasQualifier = true;
    this.hasExtraCode = true;
  }

  public int getQualifier() { return qualifier;}

  public long getSubtypeCode() { return subtypeCode; }

  @Override
  public int describeContents() {
    return 0;
  }

  public long getExtraCode() { return extraCode; }

  public MderFloat getValue() { return value; }

  public boolean hasQualifier() {return hasQualifier;}

  public boolean hasExtraCode() { return hasExtraCode; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(value, flags);
    dest.writeLong(subtypeCode);
    dest.writeLong(extraCode);
    dest.writeInt(qualifier);
    // Flags go last as single bytes, 1 for true and 0 for false; the Parcel constructor turns any
    // nonzero byte back into true.
    dest.writeByte((byte) (hasExtraCode ? 1 : 0));
    dest.writeByte((byte) (hasQualifier ? 1 : 0));
  }

  public static final Creator<CompoundEntry> CREATOR = new Creator<CompoundEntry>() {
    @Override
    public CompoundEntry createFromParcel(Parcel in) {
      return new CompoundEntry(in);
    }

    @Override
    public CompoundEntry[] newArray(int size) {
      return new CompoundEntry[size];
    }
  };
}
