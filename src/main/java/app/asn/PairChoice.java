/*
 * Pairs an IntegerValue2 key with an OidList value. It is built directly or decoded key first, and
 * encoded in the same order. As an ObservationChoice holder, its accept dispatches to
 * visitBitstring.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairChoice implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 key;
    public final OidList value;

    public PairChoice(IntegerValue2 key,OidList value) {
        this.key = key;
        this.value = value;
    }

    public PairChoice(MderDecoder decoder) {
        key = new IntegerValue2(decoder);
        value = new OidList(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        key.encode(encoder);
        value.encode(encoder);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitBitstring(this);
    }
}
