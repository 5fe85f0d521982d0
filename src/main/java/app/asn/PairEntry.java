/*
 * Holds an identifier and a BlobValue, decoded identifier first and encoded in the same order. It
 * has no constructor that takes ready-made values.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairEntry implements Encodable {
    public final IntegerValue2 identifier;
    public final BlobValue entry;

    public PairEntry(MderDecoder decoder) {
        identifier = new IntegerValue2(decoder);
        entry = new BlobValue(decoder);
    }

    public final void encode(MderEncoder encoder) {
        identifier.encode(encoder);
        entry.encode(encoder);
    }
}
