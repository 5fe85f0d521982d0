/*
 * TagChoice body made of a Uint8Value followed by a ChoiceIdentifier, read and written in that
 * order with nothing between them. Visitors reach it through visitEnum.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Pair implements TagChoice.TagBody, Encodable {
    public final Uint8Value first;
    public final ChoiceIdentifier second;

    /**
     * Stores the given parts as they are; encode writes them in the same order the decoding
     * constructor reads them.
     */
    public Pair(Uint8Value first, ChoiceIdentifier second) {
        this.first = first;
        this.second = second;
    }

    public Pair(MderDecoder decoder) {
        this.first = new Uint8Value(decoder);
        this.second = new ChoiceIdentifier(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.first.encode(encoder);
        this.second.encode(encoder);
    }

    @Override
    public final <O> O acceptVisitor(TagChoice.TagVisitor<O> visitor) {
        return visitor.visitEnum(this);
    }
}
