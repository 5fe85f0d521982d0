/*
 * Collects optional descriptive properties of a nomenclature item: text fields, a primary
 * MderFloat, an index, two-element range, label and secondary arrays, and a list of byte blobs.
 * Fluent setters validate their input, set the matching has-flag and return this so calls can be
 * chained. The copy constructor duplicates MderFloat values and arrays. writeToParcel and the
 * Parcel constructor move the whole object in one fixed field order that both sides must share.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of nomenclature properties: title and subtitle, an optional primary value,
 * index, range, labels and secondary range, plus raw byte blobs.
 */

public class Facets implements Parcelable {
  private String title = "";
  private String subtitle = "";
  private boolean hasPrimary = false;
  private MderFloat primary = null;
  private boolean hasIndex = false;
  private int index = 0;
  private boolean hasRange = false;
  private MderFloat[] range = null;
  private boolean hasLabels = false;
  private String[] labels = null;
  /**
   * String fields start as "" and their setters refuse null, which keeps them non-null for
   * callers.
   */
  private String code = "";
  private String note = "";
  private boolean hasSecondary = false;
  private MderFloat[] secondary = null;
  private boolean flag = false;
  private long stamp = 0;
  /**
   * Final and created in every constructor, so it is never null; getBlobs hands out this same
   * list.
   */
  private final ArrayList<byte[]> blobs;

  protected Facets(Parcel in) {
    blobs = new ArrayList<>();
    title = in.readString();
    subtitle = in.readString();
    hasPrimary = in.readByte() != 0;
    primary = in.readParcelable(MderFloat.class.getClassLoader());
    hasIndex = in.readByte() != 0;
    index = in.readInt();
    hasRange = in.readByte() != 0;
    // createTypedArray returns null when writeToParcel wrote a null array, so an unset range or
    // secondary stays null after a round trip.
    range = in.createTypedArray(MderFloat.CREATOR);
    hasLabels = in.readByte() != 0;
    labels = in.createStringArray();
    code = in.readString();
    note = in.readString();
    hasSecondary = in.readByte() != 0;
    secondary = in.createTypedArray(MderFloat.CREATOR);
    flag = in.readByte() != 0;
    stamp = in.readLong();
    // Blobs arrive as a count, then, for each blob, a length that sizes the array, followed by the
    // bytes that readByteArray fills in.
    int blobsSize = in.readInt();
    for (int i = 0; i < blobsSize; i++) {
      byte[] blob = new byte[in.readInt()];
      in.readByteArray(blob);
      blobs.add(blob);
    }
  }

  public Facets(Facets rhs) {
    blobs = new ArrayList<>();
    // A null rhs is accepted and leaves every field at its default, unlike the setters, which
    // throw on null.
    if(rhs != null) {
      this.title = rhs.title;
      this.subtitle = rhs.subtitle;
      if (rhs.hasPrimary) {
        this.hasPrimary = true;
        this.primary = new MderFloat(rhs.primary.getExponent(), rhs.primary.getMantissa(), rhs.primary.getFormat());
      }
      this.hasIndex = rhs.hasIndex;
      this.index = rhs.index;
      this.hasRange = rhs.hasRange;
      // Copying assumes exactly two elements, which setRange and setSecondary guarantee by
      // rejecting any other length.
      if(this.hasRange) {
        this.range = new MderFloat[2];
        this.range[0] = new MderFloat(rhs.range[0].getExponent(), rhs.range[0].getMantissa(), rhs.range[0].getFormat());
        this.range[1] = new MderFloat(rhs.range[1].getExponent(), rhs.range[1].getMantissa(), rhs.range[1].getFormat());
      }
      this.hasLabels = rhs.hasLabels;
      if (this.hasLabels) {
        // Labels get a new two-slot array; the strings themselves are shared, which is enough
        // because they are immutable.
        this.labels = new String[2];
        this.labels[0] = rhs.labels[0];
        this.labels[1] = rhs.labels[1];
      }
      this.code = rhs.code;
      this.note = rhs.note;
      this.hasSecondary = rhs.hasSecondary;
      if (this.hasSecondary) {
        this.secondary = new MderFloat[2];
        this.secondary[0] = new MderFloat(rhs.secondary[0].getExponent(), rhs.secondary[0].getMantissa(), rhs.secondary[0].getFormat());
        this.secondary[1] = new MderFloat(rhs.secondary[1].getExponent(), rhs.secondary[1].getMantissa(), rhs.secondary[1].getFormat());
      }
      this.flag = rhs.flag;
      this.stamp = rhs.stamp;
      // The list is new, but the byte arrays inside it are the same objects as in rhs.
      this.blobs.addAll(rhs.blobs);
    }
  }

  public Facets() {
    this.blobs = new ArrayList<>();
  }

  public Facets setIndex(int index) {
    this.hasIndex = true;
    this.index = index;
    return this;
  }

  public Facets setLabels(String[] labels) {
    if (labels == null || labels.length != 2) {
      throw new IllegalArgumentException("Length must be 2");
    }
    // Keeps the caller's array itself, so later writes to that array show up through getLabels and
    // in the Parcel.
    this.labels = labels;
    this.hasLabels = true;
    return this;
  }

  public Facets setNote(String note) {
    if (note == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    this.note = note;
    return this;
  }

  public Facets setTitle(String title) {
    if (title == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    this.title = title;
    return this;
  }

  public Facets setSecondary(MderFloat[] secondary) {
    if (secondary == null || secondary.length != 2) {
      throw new IllegalArgumentException("Length must be 2");
    }
    this.hasSecondary = true;
    this.secondary = secondary;
    return this;
  }

  public Facets setCode(String code) {
    if (code == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    this.code = code;
    return this;
  }

  public Facets setSubtitle(String subtitle) {
    if (subtitle == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    this.subtitle = subtitle;
    return this;
  }

  public MderFloat getPrimary() { return primary; }

  public MderFloat[] getRange() { return range; }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getIndex() { return index; }

  public String[] getLabels() { return labels; }

  /**
   * Returns the live internal list; blobs a caller adds through it are written out by
   * writeToParcel.
   */
  public List<byte[]> getBlobs() { return blobs; }
  public String getNote() { return note; }

  public String getTitle() { return title; }

  public MderFloat[] getSecondary() { return secondary; }
  public String getCode() { return code; }
  public String getSubtitle() { return subtitle; }

  public boolean hasPrimary() { return hasPrimary; }

  public boolean hasRange() { return hasRange; }

  public boolean hasIndex() { return hasIndex; }

  public boolean hasLabels() { return hasLabels; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeByte((byte) (hasPrimary ? 1 : 0));
    dest.writeParcelable(primary, flags);
    dest.writeByte((byte) (hasIndex ? 1 : 0));
    dest.writeInt(index);
    dest.writeByte((byte) (hasRange ? 1 : 0));
    dest.writeTypedArray(range, flags);
    dest.writeByte((byte) (hasLabels ? 1 : 0));
    dest.writeStringArray(labels);
    dest.writeString(code);
    dest.writeString(note);
    dest.writeByte((byte) (hasSecondary ? 1 : 0));
    dest.writeTypedArray(secondary, flags);
    dest.writeByte((byte) (flag ? 1 : 0));
    dest.writeLong(stamp);
    // The blob count comes first so the reader knows how many length-plus-bytes pairs follow.
    dest.writeInt(blobs.size());
    for (int i = 0; i < blobs.size(); i++) {
      // The extra length before writeByteArray is needed because the reader allocates the array
      // from it before calling readByteArray.
      dest.writeInt(blobs.get(i).length);
      dest.writeByteArray(blobs.get(i));
    }
  }

  public static final Creator<Facets> CREATOR = new Creator<Facets>() {
    @Override
    public Facets createFromParcel(Parcel in) {
      return new Facets(in);
    }

    @Override
    public Facets[] newArray(int size) {
      return new Facets[size];
    }
  };

  public boolean hasSecondary() { return hasSecondary; }

  /**
   * Stores the given object without copying; the flag set here is what makes the copy constructor
   * duplicate it.
   */
  public Facets setPrimary(MderFloat primary) {
    if (primary == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    this.hasPrimary = true;
    this.primary = primary;
    return this;
  }

  /**
   * Same two-element rule as setLabels and setSecondary; a one-element array throws.
   */
  public Facets setRange(MderFloat[] range) {
    if (range == null || range.length != 2) {
      throw new IllegalArgumentException("Value must be of length 2");
    }
    this.range = range;
    this.hasRange = true;
    return this;
  }

  // The person and alternate identifiers the PCD-01 OBX builder qualifies codes with; "" when
  // absent.
  private String personId = "";
  private String alternateId = "";

  public String getPersonId() { return personId; }

  public String getAlternateId() { return alternateId; }
}
