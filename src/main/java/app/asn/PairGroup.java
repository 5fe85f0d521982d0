/*
 * Holds a NullValue followed by an OctetString. The constructor reads them in that order, and
 * encode writes them in that order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairGroup implements Encodable {
    public final NullValue first;
    public final OctetString second;

    public PairGroup(MderDecoder decoder) {
        first = new NullValue(decoder);
        second = new OctetString(decoder);
    }

    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
