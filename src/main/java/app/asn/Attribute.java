/*
 * Holds one attribute modification: a modify operator followed by the attribute, decoded and
 * encoded in that fixed order through the MDER codec.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * AttributeModEntry: a modify operator, then the attribute.
 */
public final class Attribute implements Encodable {
    public final Flag operator;
    public final Envelope attribute;

    public Attribute(Flag operator, Envelope attribute) {
        this.operator = operator;
        this.attribute = attribute;
    }

    /**
     * Each constructor call consumes its bytes from the shared decoder, so the operator must be
     * read before the attribute to stay aligned.
     */
    public Attribute(MderDecoder decoder) {
        this.operator = new Flag(decoder);
        this.attribute = new Envelope(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.operator.encode(encoder);
        this.attribute.encode(encoder);
    }
}
