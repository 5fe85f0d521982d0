/*
 * Describes one enumeration entry in one of several shapes, each built by its own constructor: a
 * type with an enabled state, the same plus a low/high range, a long code of at least 0x10000, or
 * a text label. Has-flags record which shape was used. The getters return the stored fields, which
 * stay at 0, false or null when that shape does not use them. Entries cross a Parcel through
 * writeToParcel and the Parcel constructor, which must keep the same field order.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

/** An enumeration entry of simple nomenclature.
 * A simple string label can be set just as well as a 32 bit code.
 */

public class EnumEntry implements Parcelable {
  private boolean hasLongCode = false;
  private boolean enabled = false;
  private boolean disabled = false;
  private boolean hasText = false;
  private boolean hasRange = false;
  private boolean hasFactor = false;

  private long code = 0;
  private int type = 0;
  private int rangeLow = 0;
  private int rangeHigh = 0;
  private String text = null;

  public EnumEntry(final int type, final boolean enabled) {
    this.type = type;
    this.enabled = enabled;
    // For these two constructors disabled is always the inverse of enabled; the code and text
    // constructors leave both false.
    this.disabled = !enabled;
  }

  public EnumEntry(final int type, final boolean enabled, final int rangeLow, final int rangeHigh) {
    this.type = type;
    this.enabled = enabled;
    this.disabled = !enabled;
    this.rangeHigh = rangeHigh;
    this.rangeLow = rangeLow;
    // Both hasFactor and hasRange are switched on together here; the range constructor is the only
    // one that turns them on from scratch.
    this.hasFactor = true;
    this.hasRange = true;
  }

  public EnumEntry(final long code) {
    // Rejects anything below 0x10000, so 0xFFFF throws, while 0x10000 is stored with hasLongCode
    // true.
    if(code < 0x10000L) {
      throw new IllegalArgumentException("Input code is an invalid value");
    }
    this.code = code;
    this.hasLongCode = true;
  }

  protected EnumEntry(Parcel in) {
    hasLongCode = in.readByte()!=0;
    enabled = in.readByte()!=0;
    disabled = in.readByte()!=0;
    hasText = in.readByte()!=0;
    hasRange = in.readByte()!=0;
    hasFactor = in.readByte()!=0;
    code = in.readLong();
    type = in.readInt();
    rangeLow = in.readInt();
    rangeHigh = in.readInt();
    // Read order mirrors writeToParcel: six flag bytes, then the long code, type, rangeLow,
    // rangeHigh, and finally text, which comes back null when none was set.
    text = in.readString();
  }

  public EnumEntry(final EnumEntry rhs) {
    if(rhs == null) {
      throw new IllegalArgumentException("Input object is null");
    }
    this.hasLongCode = rhs.hasLongCode;
    this.enabled = rhs.enabled;
    this.disabled = rhs.disabled;
    this.hasText = rhs.hasText;
    this.hasRange = rhs.hasRange;
    this.hasFactor = rhs.hasFactor;

    this.code = rhs.code;
    this.type = rhs.type;
    this.rangeLow = rhs.rangeLow;
    this.rangeHigh = rhs.rangeHigh;
    // Strings are immutable, so sharing the text reference with rhs still gives an independent
    // copy.
    this.text = rhs.text;
  }

  public EnumEntry(final String text) {
    if (text == null) {
      throw new IllegalArgumentException("Input String is null");
    }
    this.text = text;
    hasText = true;
  }

  public int getType() { return type; }

  public long getCode() { return code;}

  @Override
  public int describeContents() {
    return 0;
  }

  public String getText() { return text; }

  public int getRangeHigh() { return rangeHigh; }

  public int getRangeLow() { return rangeLow; }

  public boolean isDisabled() { return disabled; }

  public boolean isEnabled() { return enabled; }

  public boolean hasLongCode() { return hasLongCode; }

  public boolean hasFactor() { return hasFactor; }

  public boolean hasRange() { return hasRange; }

  public boolean hasText() { return hasText; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (hasLongCode ? 1 : 0));
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeByte((byte) (disabled ? 1 : 0));
    dest.writeByte((byte) (hasText ? 1 : 0));
    dest.writeByte((byte) (hasRange ? 1 : 0));
    dest.writeByte((byte) (hasFactor ? 1 : 0));
    dest.writeLong(code);
    dest.writeInt(type);
    dest.writeInt(rangeLow);
    dest.writeInt(rangeHigh);
    dest.writeString(text);
  }

  public static final Creator<EnumEntry> CREATOR = new Creator<EnumEntry>() {
    @Override
    public EnumEntry createFromParcel(Parcel in) {
      return new EnumEntry(in);
    }

    @Override
    public EnumEntry[] newArray(int size) {
      return new EnumEntry[size];
    }
  };
}
