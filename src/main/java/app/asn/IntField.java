/*
 * Holds one int read by readUInt16 and writes it back with writeUInt16, so decoding and encoding
 * are symmetric.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class IntField implements Encodable {
    public final int number;

    public IntField(MderDecoder decoder) {
        number = decoder.readUInt16();
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(number);
    }
}
