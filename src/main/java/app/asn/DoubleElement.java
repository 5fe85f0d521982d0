/*
 * Choice node made of two EightFieldGroup values, decoded and encoded first then second, with no
 * count or separator between them. Visitors reach it through visitDoubleElement, which Choice maps
 * to index 3.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class DoubleElement implements Choice.ChoiceNode, Encodable {
    public final EightFieldGroup first;
    public final EightFieldGroup second;

    public DoubleElement(MderDecoder decoder) {
        this.first = new EightFieldGroup(decoder);
        this.second = new EightFieldGroup(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.first.encode(encoder);
        this.second.encode(encoder);
    }

    @Override
    public final <O> O accept(Choice.ChoiceVisitor<O> visitor) {
        return visitor.visitDoubleElement(this);
    }
}
