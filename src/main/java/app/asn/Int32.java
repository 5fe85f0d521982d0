/*
 * Signed 32-bit integer, built either from a value or by readInt32, and written back with
 * writeInt32.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Int32 implements Encodable {
    public final int value;

    public Int32(int value) {
        this.value = value;
    }

    public Int32(MderDecoder decoder) {
        this.value = decoder.readInt32();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeInt32(this.value);
    }
}
