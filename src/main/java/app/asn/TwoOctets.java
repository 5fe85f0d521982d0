/*
 * Holds two length-prefixed OctetString values, decoded first then second and encoded in the same
 * order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class TwoOctets implements Encodable {
    public final OctetString first;
    public final OctetString second;

    public TwoOctets(MderDecoder decoder) {
        first = new OctetString(decoder);
        second = new OctetString(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
