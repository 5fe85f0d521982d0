/*
 * Pairs an IntegerValue2 key with a Component value, decoded key first and encoded in the same
 * order. It dispatches to visitKey when an ObservationChoice visitor is applied.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class VisitablePair implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 key;
    public final Component value;

    public VisitablePair(MderDecoder decoder) {
        key = new IntegerValue2(decoder);
        value = new Component(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        key.encode(encoder);
        value.encode(encoder);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitKey(this);
    }
}
