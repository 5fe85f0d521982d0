/*
 * Holds an ExtendedIntegerValue followed by a Component, read and written in that order.
 * StructArray uses it as its element type.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class TwoPartStruct implements Encodable {
    public final ExtendedIntegerValue first;
    public final Component second;

    public TwoPartStruct(MderDecoder decoder) {
        first = new ExtendedIntegerValue(decoder);
        second = new Component(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
