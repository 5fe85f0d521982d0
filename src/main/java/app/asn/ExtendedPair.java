/*
 * Pairs an identifier with an AttributeList2 payload. It is built from both parts or decoded
 * identifier first, and encoded in that same order. As an ObservationChoice holder, its accept
 * dispatches to the visitor's visitSigned case.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class ExtendedPair implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 identifier;
    public final AttributeList2 payload;

    public ExtendedPair(IntegerValue2 identifier, AttributeList2 payload) {
        this.identifier = identifier;
        this.payload = payload;
    }

    public ExtendedPair(MderDecoder decoder) {
        identifier = new IntegerValue2(decoder);
        payload = new AttributeList2(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        identifier.encode(encoder);
        payload.encode(encoder);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitSigned(this);
    }
}
