/*
 * Raw run of bytes whose length is given by the caller, not by the stream; encode writes no
 * length, so the reader must know the count.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class FixedBytes implements Encodable {
    public final byte[] bytes;

    public FixedBytes(int count, MderDecoder decoder) {
        this.bytes = decoder.readBytes(count);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeBytes(this.bytes);
    }
}
