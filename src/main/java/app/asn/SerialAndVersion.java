/*
 * TagChoice body holding a FixedIntValue followed by a Serial, read and written in that order.
 * Visitors reach it through visitSimple.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class SerialAndVersion implements TagChoice.TagBody, Encodable {
    public final FixedIntValue version;
    public final Serial serial;

    public SerialAndVersion(MderDecoder decoder) {
        this.version = new FixedIntValue(decoder);
        this.serial = new Serial(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.version.encode(encoder);
        this.serial.encode(encoder);
    }

    @Override
    public final <O> O acceptVisitor(TagChoice.TagVisitor<O> visitor) {
        return visitor.visitSimple(this);
    }
}
