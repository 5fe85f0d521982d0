/*
 * Holds an identifier followed by a length-prefixed byte block. The constructor reads them in that
 * order, and encode writes them back in the same order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class ByteValue2 implements Encodable {
    public final IntegerValue2 identifier;
    public final byte bytes[];

    public ByteValue2(MderDecoder decoder) {
        identifier = new IntegerValue2(decoder);
        bytes = decoder.readLengthPrefixed();
    }

    public final void encode(MderEncoder encoder) {
        identifier.encode(encoder);
        encoder.writeLengthPrefixed(bytes);
    }
}
