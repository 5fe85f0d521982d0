/*
 * TagChoice body wrapping a single TagValue2, with no bytes of its own on the wire. It can be
 * built from a value or read from a decoder, and visitors reach it through visitCompound.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Wrapper implements TagChoice.TagBody, Encodable {
    public final TagValue2 inner;

    public Wrapper(TagValue2 inner) {
        this.inner = inner;
    }

    public Wrapper(MderDecoder decoder) {
        this.inner = new TagValue2(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.inner.encode(encoder);
    }

    @Override
    public final <O> O acceptVisitor(TagChoice.TagVisitor<O> visitor) {
        return visitor.visitCompound(this);
    }
}
