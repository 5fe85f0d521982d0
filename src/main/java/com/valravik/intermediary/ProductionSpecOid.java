/*
 * Holds a spec number and a spec type, set through chained setters. It travels through a Parcel as
 * two ints, the number followed by the type's ordinal.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductionSpecOid implements Parcelable {
    public static final Creator<ProductionSpecOid> CREATOR = new Creator<ProductionSpecOid>() {
        @Override
        public ProductionSpecOid createFromParcel(Parcel in) {
            return new ProductionSpecOid(in);
        }

        @Override
        public ProductionSpecOid[] newArray(int size) {
            return new ProductionSpecOid[size];
        }
    };
    private int specNumber;
    private ProductSpecType specType;

    public ProductionSpecOid() {
    }

    protected ProductionSpecOid(Parcel in) {
        specNumber = in.readInt();
        // The type travels as its ordinal, so reordering the enum constants changes what existing
        // parcels decode to, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        specType = ProductSpecType.values()[in.readInt()];
    }

    public ProductionSpecOid setSpecType(ProductSpecType specType) {
        this.specType = specType;
        return this;
    }

    public ProductionSpecOid setSpecNumber(int specNumber) {
        this.specNumber = specNumber;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(specNumber);
        dest.writeInt(specType.ordinal());
    }

    /**
     * The constant order matters because parcels store each constant's ordinal.
     */
    public enum ProductSpecType {
        PROD_SPEC_UNSPECIFIED_OID,
        PROD_SPEC_SERIAL_OID,
        PROD_SPEC_PART_OID,
        PROD_SPEC_HW_OID,
        PROD_SPEC_SW_OID,
        PROD_SPEC_FW_OID,
        PROD_SPEC_PROTOCOL_REV_OID,
        PROD_SPEC_GMDN_OID
    }
}
