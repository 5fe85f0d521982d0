/*
 * Keeps one readUInt16 word and derives the FloatValue parts from it with shifts.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.FloatValue;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

// Upper 4 bits hold the signed exponent, lower 12 bits the signed mantissa.
public class PackedHeader extends FloatValue implements Encodable {
    public final int packedBits;

    public PackedHeader(MderDecoder decoder) {
        packedBits = decoder.readUInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(packedBits);
    }

    @Override
    public final int getMantissa() {
        // Shifting left 20 and then arithmetically right 20 sign-extends the low 12 bits, so 0xFFE
        // gives -2 and 0x7FF gives 2047.
        return (packedBits << 20) >> 20;
    }

    @Override
    public final int getExponent() {
        // Shifting left 16 and then right 28 sign-extends bits 12 to 15, so 0xF000 gives -1 and
        // 0x1000 gives 1.
        return (packedBits << 16) >> 28;
    }

    @Override
    public final int getSpecialCode() {
        // Takes the low 12 bits, unsigned, minus 0x7fe: 0x7ff gives 1 and 0x800 gives 2.
        return (packedBits & 0xfff) - 0x7fe;
    }
}
