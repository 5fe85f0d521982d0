/*
 * Holds two LongValue2 fields. The constructor reads first, then second, from the decoder, and
 * encode writes them back in the same order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class DualSequence implements Encodable {
    public final LongValue2 first;
    public final LongValue2 second;

    public DualSequence(MderDecoder decoder) {
        first = new LongValue2(decoder);
        second = new LongValue2(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
