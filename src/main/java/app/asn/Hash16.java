/*
 * Exactly 16 raw bytes with no length on the wire; that fixed count is how decoding knows where
 * the digest ends.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Hash16 implements Encodable {
    public final FixedBytes digest;

    public Hash16(MderDecoder decoder) {
        this.digest = new FixedBytes(16, decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.digest.encode(encoder);
    }
}
