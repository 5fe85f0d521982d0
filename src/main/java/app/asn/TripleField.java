/*
 * Holds an IntegerBase, a PairOfFields and an IntField. They are read from the decoder in that
 * order and written back in the same order, so the encoded layout round-trips.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class TripleField implements Encodable {
    public final IntegerBase first;
    public final PairOfFields second;
    public final IntField third;

    public TripleField(MderDecoder decoder) {
        first = new IntegerBase(decoder);
        second = new PairOfFields(decoder);
        third = new IntField(decoder);
    }

    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
        third.encode(encoder);
    }
}
