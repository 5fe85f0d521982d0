/*
 * Decodes a counted array of TwoPartStruct entries within a nested span, encodes it the same way,
 * and exposes it as a Sequence. As a ChoiceMessage body, it dispatches to visitArray.
 * ChoiceMessage builds one for its 0xc0d choice.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class StructArray implements Encodable, Sequence<TwoPartStruct>, ChoiceMessage.MessageBody {
    private final TwoPartStruct entries[];

    public StructArray(MderDecoder decoder) {
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        // The decoded count sizes the array. A count of zero leaves it empty and reads nothing
        // before the span is closed.
        entries = new TwoPartStruct[count];
        for (int i = 0; i < count; i += 1) {
            entries[i] = new TwoPartStruct(decoder);
        }
        decoder.endNested(span);
    }

    @Override
    public final <O> O acceptVisitor(ChoiceMessage.MessageVisitor<O> visitor) {
        return visitor.visitArray(this);
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(entries.length);
        Span span = encoder.beginNested();
        for (int i = 0; i < entries.length; i += 1) {
            entries[i].encode(encoder);
        }
        encoder.endNested(span);
    }

    @Override
    public int length() {
        return entries.length;
    }

    @Override
    public Iterator<TwoPartStruct> iterator() {
        return new ArrayIterator<>(entries);
    }
}
