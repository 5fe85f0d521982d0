/*
 * Wraps a single OctetString and decodes and encodes it unchanged, so its encoded form is exactly
 * the inner length-prefixed bytes.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class WrappedOctets implements Encodable {
    public final OctetString inner;

    public WrappedOctets(MderDecoder decoder) {
        inner = new OctetString(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        inner.encode(encoder);
    }
}
