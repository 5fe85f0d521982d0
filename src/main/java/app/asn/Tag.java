/*
 * Stores one 32-bit integer and gives FloatValue its parts: a sign-extended high byte as the
 * exponent and the sign-extended low 24 bits as the mantissa.
 */
package app.asn;

import d.b.c.a.mder.FloatValue;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public class Tag extends FloatValue {
    public final int value;

    public Tag(int value) {
        this.value = value;
    }

    public Tag(MderDecoder decoder) {
        this.value = decoder.readInt32();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeInt32(this.value);
    }

    @Override
    public final int getExponent() {
        return this.value >> 24;
    }

    @Override
    public final int getMantissa() {
        // Shifting left then arithmetic right by 8 sign-extends the low 24 bits; for 0xFE0004D2
        // the exponent is -2 and the mantissa 1234.
        return (this.value << 8) >> 8;
    }

    @Override
    public final int getSpecialCode() {
        return (this.value & 16777215) - 8388606;
    }

    public final double asDouble() {
        return toDouble();
    }

    public final int asLong() {
        // The int cast truncates the double toward zero.
        return (int) toDouble();
    }
}
