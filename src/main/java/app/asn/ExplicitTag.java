/*
 * TaggedChoice payload made of a CompositeField followed by an OctetString, in that order on the
 * wire. TaggedChoice selects it for tag 3361, and visitors reach it through visitExplicitTag.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class ExplicitTag implements TaggedChoice.Payload, Encodable {
    public final CompositeField tag;
    public final OctetString content;

    public ExplicitTag(MderDecoder decoder) {
        this.tag = new CompositeField(decoder);
        this.content = new OctetString(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.tag.encode(encoder);
        this.content.encode(encoder);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitExplicitTag(this);
    }
}
