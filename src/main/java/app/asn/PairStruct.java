/*
 * Holds an IntegerValue2 followed by a Component. Both are read from the decoder in that order and
 * encoded back in that order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairStruct implements Encodable {
    public final IntegerValue2 first;
    public final Component second;

    public PairStruct(MderDecoder decoder) {
        first = new IntegerValue2(decoder);
        second = new Component(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
