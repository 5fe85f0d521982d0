/*
 * Unsigned 16-bit value; it has no int constructor, so every instance comes from decoding with
 * readUInt16.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class IntegerValue implements Encodable {
    public final int value;

    public IntegerValue(MderDecoder decoder) {
        this.value = decoder.readUInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(this.value);
    }
}
