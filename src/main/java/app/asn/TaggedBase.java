/*
 * Wraps an unsigned 48-bit integer held in a long, read and written as six octets, so every
 * decoded value fits without loss.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * Six octets read as one unsigned number (AbsoluteTimeAdjust).
 */
public class TaggedBase implements Encodable {
    public final long value;

    public TaggedBase(MderDecoder decoder) {
        this.value = decoder.readUInt48();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt48(this.value);
    }
}
