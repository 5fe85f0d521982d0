/*
 * Holds two Tag values followed by two IntegerBase values. The decoding constructor reads the four
 * in declared order, and encode writes them in the same order, so the layout round-trips.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class QuadField implements Encodable {
    public final Tag first;
    public final Tag second;
    public final IntegerBase third;
    public final IntegerBase fourth;

    public QuadField(MderDecoder decoder) {
        first = new Tag(decoder);
        second = new Tag(decoder);
        third = new IntegerBase(decoder);
        fourth = new IntegerBase(decoder);
    }

    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
        third.encode(encoder);
        fourth.encode(encoder);
    }
}
