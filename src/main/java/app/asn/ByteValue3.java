/*
 * Wraps one signed 16-bit integer, read and written as two octets, so a decoded value lies between
 * -32768 and 32767.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * INT-I16.
 */
public final class ByteValue3 implements Encodable {
    public final int value;

    public ByteValue3(int value) {
        this.value = value;
    }

    public ByteValue3(MderDecoder decoder) {
        this.value = decoder.readInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeInt16(this.value);
    }
}
