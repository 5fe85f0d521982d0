/*
 * Wraps one CompactInteger as an ObservationChoice alternative. It encodes exactly as the wrapped
 * value and adds no tag or length of its own; visiting it calls visitBlob.
 */
package app.asn;

public final class MetricChoice implements ObservationChoice.ChoiceHolder, d.b.c.a.mder.Encodable {
    public final CompactInteger inner;

    public MetricChoice(CompactInteger inner){
        this.inner = inner;
    }

    public MetricChoice(d.b.c.a.mder.MderDecoder decoder){
        this.inner = new CompactInteger(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        inner.encode(encoder);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor){
        return visitor.visitBlob(this);
    }
}
