/*
 * Pairs a SmallValue with a RecordList, which are decoded and encoded in that fixed order. It
 * serves as a TaggedChoice payload that dispatches to visitDualField.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class DualFieldChoice implements TaggedChoice.Payload, Encodable {
    public final SmallValue primary;
    public final RecordList secondary;

    public DualFieldChoice(MderDecoder decoder) {
        primary = new SmallValue(decoder);
        secondary = new RecordList(decoder);
    }

    public final void encode(MderEncoder encoder) {
        primary.encode(encoder);
        secondary.encode(encoder);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitDualField(this);
    }
}
