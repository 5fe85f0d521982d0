/*
 * Carries a single value read with readUInt16 and written back with writeUInt16. It has no other
 * constructor.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class IntValue2 implements Encodable {
    public final int value;

    public IntValue2(MderDecoder decoder) {
        value = decoder.readUInt16();
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(value);
    }
}
