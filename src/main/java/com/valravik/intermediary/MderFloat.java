package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A floating point numeric value of form: Mantissa * 10^Exponent.
 * <br>
 * Mantissa and exponent of the value taken together in the proper format defined by {@link FloatFormat}.
 *
 * The same special-value constants are repeated for the 3 types of MDER floating point values
 */

public class MderFloat implements Parcelable {
    /**
     * The ordinal is written to parcels, so reordering or inserting constants changes how parceled
     * values are read back.
     */
    public enum FloatFormat {
        /// <summary>
        /// 64-bit floating point format.  High order byte holds exponent.
        /// </summary>
        DFLOAT,  /// <summary>
        /// 32-bit floating point format.  High order byte holds exponent.
        /// </summary>
        FLOAT,  /// <summary>
        /// 16-bit floating point format.  High order nibble holds exponent.
        /// </summary>
        SFLOAT
    }

    public enum SpecialValue {
        NAN,
        NRes,
        PINF,
        NINF,
        Reserved
    }

    /// <summary>
    /// Represents not-a-number.
    /// </summary>
    public static final MderFloat SFLOAT_NAN = new MderFloat(0, 0x7FF, FloatFormat.SFLOAT);
    /// <summary>
    /// Represents not-at-this-resolution.
    /// </summary>
    public static final MderFloat SFLOAT_NRES = new MderFloat(0, 0x800, FloatFormat.SFLOAT);
    /// <summary>
    /// Represents positive-infinity (+INF).
    /// </summary>
    public static final MderFloat SFLOAT_PINF = new MderFloat(0, 0x7FE, FloatFormat.SFLOAT);
    /// <summary>
    /// Represents negative-infinity (-INF).
    /// </summary>
    public static final MderFloat SFLOAT_NINF = new MderFloat(0, 0x802, FloatFormat.SFLOAT);
    /// <summary>
    /// Represents reserved.
    /// </summary>
    public static final MderFloat SFLOAT_RESERVED = new MderFloat(0, 0x801, FloatFormat.SFLOAT);
    /// <summary>
    /// Represents not-a-number.
    /// </summary>
    public static final MderFloat FLOAT_NAN = new MderFloat(0, 0x7FFFFF, FloatFormat.FLOAT);
    /// <summary>
    /// Represents not-at-this-resolution.
    /// </summary>
    public static final MderFloat FLOAT_NRES = new MderFloat(0, 0x800000, FloatFormat.FLOAT);
    /// <summary>
    /// Represents positive-infinity (+INF).
    /// </summary>
    public static final MderFloat FLOAT_PINF = new MderFloat(0, 0x7FFFFE, FloatFormat.FLOAT);
    /// <summary>
    /// Represents negative-infinity (-INF).
    /// </summary>
    public static final MderFloat FLOAT_NINF = new MderFloat(0, 0x800002, FloatFormat.FLOAT);
    /// <summary>
    /// Represents reserved.
    /// </summary>
    public static final MderFloat FLOAT_RESERVED = new MderFloat(0, 0x800001, FloatFormat.FLOAT);
    /// <summary>
    /// Represents not-a-number.
    /// </summary>
    public static final MderFloat DFLOAT_NAN = new MderFloat(0, 0x7FFFFFFFFFFFFFL, FloatFormat.DFLOAT);
    /// <summary>
    /// Represents not-at-this-resolution.
    /// </summary>
    public static final MderFloat DFLOAT_NRES = new MderFloat(0, 0x80000000000000L, FloatFormat.DFLOAT);
    /// <summary>
    /// Represents positive-infinity (+INF).
    /// </summary>
    public static final MderFloat DFLOAT_PINF = new MderFloat(0, 0x7FFFFFFFFFFFFEL, FloatFormat.DFLOAT);
    /// <summary>
    /// Represents negative-infinity (-INF).
    /// </summary>
    public static final MderFloat DFLOAT_NINF = new MderFloat(0, 0x80000000000002L, FloatFormat.DFLOAT);
    /// <summary>
    /// Represents reserved.
    /// </summary>
    public static final MderFloat DFLOAT_RESERVED = new MderFloat(0, 0x80000000000001L, FloatFormat.DFLOAT);

    /**
     * Special values built by the raw constructor keep their unsigned raw mantissa with exponent
     * 0; for example, SFLOAT NRES holds 0x800, not -2048. Ordinary values hold a sign-extended
     * mantissa.
     */
    private long mantissa;
    private int exponent;
    private FloatFormat format;


    ///<summary>
    /// Initializes a floating point value using the mantissa and exponent in raw MDER-defined form.
    ///</summary>
    /// param name = "exponent" > Exponent
    /// param name = "mantissa" > Mantissa, in raw MDER form bitmapped by format
    /// param name = "format" > Format specifier; can be 16-, 32-, or 64-bit
    public MderFloat(final int exponent, final long rawMantissa, final FloatFormat format) {
        // Stores the arguments unchecked. getSpecialValue recognizes a special value from this
        // constructor only if it is passed in its unsigned raw form with exponent 0.
        this.mantissa = rawMantissa;
        this.exponent = exponent;
        this.format = format;
    }

    ///<summary>
    /// Initializes a floating point value using the MDER-defined raw value.
    ///</summary>
    /// <param name="rawValueInput">Raw value in MDER-defined form</param>
    /// <param name="format">Format specifier; can be 16-, 32-, or 64-bit</param>
    public MderFloat(final long rawValueInput, final FloatFormat format) {
        // Special raw patterns must be caught before decoding. Decoding would sign-extend them,
        // turning SFLOAT 0x0800 into mantissa -2048, and equality with the special constants would
        // then fail.
        if (trySetSpecial(rawValueInput, format)) {
            //ignore the rest of the method
            return;
        }
        long rawValue = rawValueInput;

        // A 4-bit signed exponent sits above a 12-bit signed mantissa. Example: raw 0xF07B gives
        // exponent 15 - 16 = -1 and mantissa 0x07B = 123, i.e. 12.3. Raw 0x0FFF gives mantissa
        // 4095 - 4096 = -1.
        if (format == FloatFormat.SFLOAT) {
            int rawValueInt = (int) rawValue;
            boolean negativeMantissa = (rawValueInt & 0x0800) != 0;

            mantissa = rawValueInt & 0x0FFF;
            exponent = (rawValueInt >> 12) & 0xF;
            if ((rawValueInt & 0x8000) != 0) {
                exponent -= 16;  // sign-extend the 4-bit exponent
            }
            if (negativeMantissa) {
                mantissa -= 0x1000;
            }
        } else if (format == FloatFormat.FLOAT) {
            // The cast keeps the low 32 bits, where an 8-bit signed exponent sits above a 24-bit
            // signed mantissa. Example: raw 0xFE000102 gives exponent 254 - 256 = -2 and mantissa
            // 258, i.e. 2.58.
            int rawValueInt = (int) rawValue;
            boolean negativeMantissa = (rawValueInt & 0x00800000) != 0;

            mantissa = rawValueInt & 0x00FFFFFF;
            exponent = (rawValueInt >> 24) & 0xFF;
            if ((rawValueInt & 0x80000000) != 0) {
                exponent -= 256;  // sign-extend the 8-bit exponent
            }
            if (negativeMantissa) {
                mantissa -= 0x01000000;
            }
        } else if (format == FloatFormat.DFLOAT) {
            // When bit 55 is set, the mantissa is made negative by subtracting 2^56, which is
            // 72057594037927936.
            boolean negativeMantissa = (rawValue & 0x0080000000000000L) != 0;

            mantissa = rawValue & 0x00FFFFFFFFFFFFFFL;
            exponent = (int) ((rawValue >> 56) & 0xFF);
            if ((rawValue & 0x8000000000000000L) != 0) {
                exponent -= 256;  // sign-extend the 8-bit exponent
            }
            if (negativeMantissa) {
                // sign-extend the 56-bit mantissa
                mantissa -= 72057594037927936L;
            }
        } else {
            // Unsupported format.
            return;
        }

        this.format = format;
    }

    /**
     * Reads in writeToParcel order. The format ordinal indexes FloatFormat.values(), so an
     * out-of-range ordinal throws ArrayIndexOutOfBoundsException.
     */
    protected MderFloat(Parcel in) {
        mantissa = in.readLong();
        exponent = in.readInt();
        format = FloatFormat.values()[in.readInt()];
    }

    /// <summary>
    /// Convert to a Double.
    /// </summary>
    /// <returns>Mathematical double representation of this value; PINF and NINF give the
    /// matching infinity, the other special values give <code>Double.NaN</code>.</returns>
    public static double toDouble(final MderFloat val) {
        if (val.getSpecialValue() != null) {
            switch (val.getSpecialValue()) {
                case PINF:
                    return Double.POSITIVE_INFINITY;
                case NINF:
                    return Double.NEGATIVE_INFINITY;
                case NAN:
                case NRes:
                case Reserved:
                    return Double.NaN;
            }
        }
        // Example: mantissa 123 and exponent -1 give 123 * 10^-1 = 12.3, subject to double
        // rounding. val must not be null.
        return ((double) val.getMantissa()) * Math.pow(10, val.getExponent());
    }

    /// <summary>
    /// Compares this MderFloat to the given MderFloat object for equality.
    /// </summary>
    /// <param name="objectToCompare">The object to compare.</param>
    /// <returns><b>true</b> if the obj equals this MderFloat; <b>false</b> otherwise.</returns>
    /// <remarks>The value of mantissa, exponent, and format must be the same.</remarks>
    @Override
    public boolean equals(Object objectToCompare) {
        // Format, mantissa and exponent must all match. Equal numbers in different forms, such as
        // 10 x 10^0 and 1 x 10^1, or the same value in SFLOAT and FLOAT, are not equal.
        if (!(objectToCompare instanceof MderFloat)) {
            return false;
        }
        MderFloat t = (MderFloat) objectToCompare;
        return t.format == format && t.mantissa == mantissa && t.exponent == exponent;
    }

    @Override
    public int hashCode() {
        int result = format == null ? 0 : format.hashCode();
        result = 31 * result + (int) (mantissa ^ (mantissa >>> 32));
        result = 31 * result + exponent;
        return result;
    }

    ///<summary>
    ///Attempt to preset the float value as a special value.
    ///</summary>
    /// <param name = "rawValue" > Raw value in MDER-defined form </param>
    /// <param name = "format" > Format specifier; can be 16-, 32-, or 64-bit</param>
    /// <returns>True if a "NaN", "NRES", "+INF", "-INF" or reserved value is successfully
    /// preset.</returns>
    private boolean trySetSpecial(final long rawValue, final FloatFormat format) {
        // rawValue is compared whole, so a pattern matches only when its exponent field is zero;
        // SFLOAT NAN matches only as 0x07FF. Any other format, null included, falls through to the
        // DFLOAT checks.
        if (format == FloatFormat.SFLOAT) {
            if (rawValue != SFLOAT_NAN.mantissa &&
                    rawValue != SFLOAT_NRES.mantissa &&
                    rawValue != SFLOAT_PINF.mantissa &&
                    rawValue != SFLOAT_NINF.mantissa &&
                    rawValue != SFLOAT_RESERVED.mantissa) {
                return false;
            }
        } else if (format == FloatFormat.FLOAT) {
            if (rawValue != FLOAT_NAN.mantissa &&
                    rawValue != FLOAT_NRES.mantissa &&
                    rawValue != FLOAT_PINF.mantissa &&
                    rawValue != FLOAT_NINF.mantissa &&
                    rawValue != FLOAT_RESERVED.mantissa) {
                return false;
            }
        } else if (rawValue != DFLOAT_NAN.mantissa &&
                rawValue != DFLOAT_NRES.mantissa &&
                rawValue != DFLOAT_PINF.mantissa &&
                rawValue != DFLOAT_NINF.mantissa &&
                rawValue != DFLOAT_RESERVED.mantissa) {
            return false;
        }
        // Keeps the raw unsigned mantissa so the result equals the matching constant and
        // getSpecialValue finds it.
        this.format = format;
        exponent = 0;
        mantissa = rawValue;
        return true;
    }


    //Adds the given amount to the exponent
    public MderFloat adjustExponent(final int factor) {
        // Mutates this object and returns it, not a copy. Adding 1 to 123 x 10^-1 gives 123 x
        // 10^0.
        exponent += factor;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getExponent() {
        return exponent;
    }

    public long getMantissa() {
        return mantissa;
    }

    public FloatFormat getFormat() {
        return format;
    }

    public SpecialValue getSpecialValue() {
        // Matching is exact equality with the constants, so only the unsigned raw form with
        // exponent 0 is found. toDecimalString masks the mantissa and so also accepts the
        // sign-extended form.
        if (this.equals(FLOAT_NAN) || this.equals(SFLOAT_NAN) || this.equals(DFLOAT_NAN)) {
            return SpecialValue.NAN;
        }
        if (this.equals(FLOAT_NRES) || this.equals(SFLOAT_NRES) || this.equals(DFLOAT_NRES)) {
            return SpecialValue.NRes;
        }
        if (this.equals(FLOAT_PINF) || this.equals(SFLOAT_PINF) || this.equals(DFLOAT_PINF)) {
            return SpecialValue.PINF;
        }
        if (this.equals(FLOAT_NINF) || this.equals(SFLOAT_NINF) || this.equals(DFLOAT_NINF)) {
            return SpecialValue.NINF;
        }
        if (this.equals(FLOAT_RESERVED) || this.equals(SFLOAT_RESERVED) || this.equals(DFLOAT_RESERVED)) {
            return SpecialValue.Reserved;
        }
        return null;
    }

    // Returns true when the value is one of the special markers rather than a plain number.
    public boolean isSpecialValue() {
        String result;
        // Uses the same unbiasedMantissa test as toDecimalString, so the two agree on which values
        // are special.
        if (exponent == 0) { //check for special values
            if (unbiasedMantissa() == 0) {
                result = "PINF";
            } else if (unbiasedMantissa() == 1) {
                result = "NAN";
            } else if (unbiasedMantissa() == 2) {
                result = "OTH";
            } else if (unbiasedMantissa() == 3) {
                result = "OTH";
            } else if (unbiasedMantissa() == 4) {
                result = "NINF";
            } else {
                result = "NUM";
            }
        } else {
            result = "NUM";
        }
        return !result.equals("NUM");
    }

    public final String toDecimalString() {
        int exponent = getExponent();
        long mantissa = getMantissa();

        //check for special values
        if (exponent == 0) {
            // Offsets 0 to 4 map in order to PINF, NAN, NRES, reserved and NINF, with NRES and
            // reserved both shown as OTH. For SFLOAT, 0x7FE gives offset 0 and 0x802 gives offset
            // 4.
            if (unbiasedMantissa() == 0) {
                return "PINF";
            } else if (unbiasedMantissa() == 1) {
                return "NAN";
            } else if (unbiasedMantissa() == 2) {
                return "OTH";
            } else if (unbiasedMantissa() == 3) {
                return "OTH";
            } else if (unbiasedMantissa() == 4) {
                return "NINF";
            }
        }

        StringBuilder numString = new StringBuilder();
        boolean isNegative = mantissa < 0;
        numString.append(isNegative ? -mantissa : mantissa);
        // Pads with leading zeros so at least one digit precedes the point. Because len is fixed,
        // -exponent + 1 - len zeros are added. Example: mantissa 5 with exponent -3 becomes 0005
        // and then 0.005, while 1234 with exponent -2 needs none and gives 12.34.
        if (exponent < 0) {
            int len = numString.toString().length();
            for (int i = -exponent + 1; len < i; i--) {
                numString.insert(0, "0");
            }
            numString.insert(numString.toString().length() + exponent, ".");
        } else {
            // Only exponents up to 16 fit this pad, and a larger one makes append throw
            // IndexOutOfBoundsException. Example: 12 with exponent 3 gives 12000.
            numString.append("0000000000000000", 0, exponent);
        }
        if (isNegative) {
            numString.insert(0, "-");
        }
        return numString.toString();
    }

    // Mantissa offset from the PINF marker of its format; 0..4 are the special values.
    private long unbiasedMantissa() {
        if (format == FloatFormat.SFLOAT) {
            // Masking maps a sign-extended mantissa back to its raw bits; for SFLOAT, -2046 &
            // 0x0FFF = 0x802, giving offset 4. Offsets outside 0 to 4, negative ones included, are
            // ordinary numbers.
            return (mantissa & 0x0FFF) - 0x7FE;
        } else if (format == FloatFormat.FLOAT) {
            return (mantissa & 0x00FFFFFF) - 0x7FFFFE;
        } else {
            // DFLOAT
            return (mantissa & 0x00FFFFFFFFFFFFFFL) - 0x7FFFFFFFFFFFFEL;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, and format is sent as its ordinal.
        dest.writeLong(mantissa);
        dest.writeInt(exponent);
        dest.writeInt(format.ordinal());
    }

    public static final Creator<MderFloat> CREATOR = new Creator<MderFloat>() {
        @Override
        public MderFloat createFromParcel(Parcel in) {
            return new MderFloat(in);
        }

        @Override
        public MderFloat[] newArray(int size) {
            return new MderFloat[size];
        }
    };
}
