/*
 * Wraps one unsigned 8-bit integer, read and written as a single octet, so a decoded value lies
 * between 0 and 255.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * INT-U8.
 */
public class BaseRecord implements Encodable {
    public final int value;

    public BaseRecord(int value) {
        this.value = value;
    }

    public BaseRecord(MderDecoder decoder) {
        this.value = decoder.readUInt8();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt8(this.value);
    }

    /**
     * Widens the value to long without any sign change.
     */
    public final long asLong() {
        return this.value;
    }
}
