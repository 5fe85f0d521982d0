/*
 * Choice node holding an ordered array of ExtendedIntegerValue elements, with a wire form of a
 * 16-bit count followed by every element inside a nested span. Choice maps it to index 2, and
 * visitors reach it through visitRdnList. Instances come either from decoding or directly from
 * elements.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class RdnList implements Choice.ChoiceNode, Encodable, Sequence<ExtendedIntegerValue> {
    private final ExtendedIntegerValue[] items;

    public RdnList(MderDecoder decoder) {
        // The count is read outside the span, matching encode; a count of zero yields an empty
        // list.
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        this.items = new ExtendedIntegerValue[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new ExtendedIntegerValue(decoder);
        }
        decoder.endNested(span);
    }

    /**
     * Keeps the given array itself, so later writes to it change what encode emits.
     */
    public RdnList(ExtendedIntegerValue... items) {
        this.items = items;
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(this.items.length);
        Span span = encoder.beginNested();
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].encode(encoder);
        }
        encoder.endNested(span);
    }

    @Override
    public Iterator<ExtendedIntegerValue> iterator() {
        return new ArrayIterator<>(this.items);
    }

    @Override
    public int length() {
        return this.items.length;
    }

    @Override
    public final <O> O accept(Choice.ChoiceVisitor<O> visitor) {
        return visitor.visitRdnList(this);
    }
}
