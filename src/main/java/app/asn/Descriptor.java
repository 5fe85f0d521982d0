/*
 * Fixed sequence of four fields: a DeviceCode, a UIntValue, another DeviceCode and a Tag. The
 * constructor reads them in exactly the order encode writes them, so reordering either side breaks
 * round-tripping.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Descriptor implements Encodable {
    public final DeviceCode identifier;
    public final UIntValue length;
    public final DeviceCode extra;
    public final Tag tag;

    public Descriptor(MderDecoder decoder) {
        this.identifier = new DeviceCode(decoder);
        this.length = new UIntValue(decoder);
        this.extra = new DeviceCode(decoder);
        this.tag = new Tag(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        this.length.encode(encoder);
        this.extra.encode(encoder);
        this.tag.encode(encoder);
    }
}
