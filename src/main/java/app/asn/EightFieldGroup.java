/*
 * Groups eight BaseRecord fields in a fixed order. One constructor reads all eight from a decoder
 * in field order, and the other takes them ready-made. encode writes them out in that same order,
 * so a decoded group re-encodes field for field.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class EightFieldGroup implements Encodable {
    public final BaseRecord firstField;
    public final BaseRecord secondField;
    public final BaseRecord thirdField;
    public final BaseRecord fourthField;
    public final BaseRecord fifthField;
    public final BaseRecord sixthField;
    public final BaseRecord seventhField;
    public final BaseRecord eighthField;

    public EightFieldGroup(MderDecoder decoder) {
        firstField = new BaseRecord(decoder);
        secondField = new BaseRecord(decoder);
        thirdField = new BaseRecord(decoder);
        fourthField = new BaseRecord(decoder);
        fifthField = new BaseRecord(decoder);
        sixthField = new BaseRecord(decoder);
        seventhField = new BaseRecord(decoder);
        eighthField = new BaseRecord(decoder);
    }

    /**
     * Stores the eight records as passed, with no checks. A null argument surfaces as a
     * NullPointerException only when encode reaches that field.
     */
    public EightFieldGroup(BaseRecord firstField, BaseRecord secondField, BaseRecord thirdField, BaseRecord fourthField, BaseRecord fifthField, BaseRecord sixthField, BaseRecord seventhField, BaseRecord eighthField) {
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
        this.fifthField = fifthField;
        this.sixthField = sixthField;
        this.seventhField = seventhField;
        this.eighthField = eighthField;
    }

    /**
     * The write order must match the decoding constructor's read order, or every field after a
     * mismatch would shift when re-decoded.
     */
    public final void encode(MderEncoder encoder) {
        firstField.encode(encoder);
        secondField.encode(encoder);
        thirdField.encode(encoder);
        fourthField.encode(encoder);
        fifthField.encode(encoder);
        sixthField.encode(encoder);
        seventhField.encode(encoder);
        eighthField.encode(encoder);
    }
}
