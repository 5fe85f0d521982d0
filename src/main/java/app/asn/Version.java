/*
 * Signed 32-bit value with the same wire form as Int32: readInt32 on decoding and writeInt32 on
 * encoding.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Version implements Encodable {
    public final int value;

    public Version(int value) {
        this.value = value;
    }

    public Version(MderDecoder decoder) {
        this.value = decoder.readInt32();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeInt32(this.value);
    }
}
