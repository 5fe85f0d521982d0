/*
 * TagChoice body wrapping a single Octets value, with no bytes of its own on the wire. Visitors
 * reach it through visitRecord.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Tagged implements TagChoice.TagBody, Encodable {
    public final Octets inner;

    public Tagged(Octets inner) {
        this.inner = inner;
    }

    public Tagged(MderDecoder decoder) {
        this.inner = new Octets(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.inner.encode(encoder);
    }

    @Override
    public final <O> O acceptVisitor(TagChoice.TagVisitor<O> visitor) {
        return visitor.visitRecord(this);
    }
}
