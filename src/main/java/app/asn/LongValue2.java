/*
 * Wraps one unsigned 32-bit integer held in a long, so a decoded value from 0 to 4294967295 never
 * turns negative. It is read and written as four octets.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * INT-U32.
 */
public class LongValue2 implements Encodable {
    public final long value;

    public LongValue2(long value) {
        this.value = value;
    }

    public LongValue2(MderDecoder decoder) {
        this.value = decoder.readUInt32();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt32(this.value);
    }

    public final long asLong() {
        return this.value;
    }
}
