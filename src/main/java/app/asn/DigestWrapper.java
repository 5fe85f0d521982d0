/*
 * Wraps one ShortReading as a TagChoice body and adds no bytes of its own on the wire; visitors
 * reach it through visitExtended.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class DigestWrapper implements TagChoice.TagBody, Encodable {
    public final ShortReading inner;

    public DigestWrapper(MderDecoder decoder) {
        this.inner = new ShortReading(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.inner.encode(encoder);
    }

    @Override
    public final <O> O acceptVisitor(TagChoice.TagVisitor<O> visitor) {
        return visitor.visitExtended(this);
    }
}
