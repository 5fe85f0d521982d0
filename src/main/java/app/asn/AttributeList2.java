/*
 * Holds an ordered array of Attribute values and converts it to and from a wire form made of a
 * 16-bit element count followed by every element inside a nested span. Decoding and encoding walk
 * the array in the same order.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class AttributeList2 implements Encodable, Sequence<Attribute> {
    private final Attribute[] items;

    public AttributeList2(MderDecoder decoder) {
        // The count is read before the nested span opens, matching encode, which writes it outside
        // the span; a count of zero gives an empty array.
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        this.items = new Attribute[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new Attribute(decoder);
        }
        decoder.endNested(span);
    }

    /**
     * Keeps the given array itself rather than a copy, so later writes to that array show up in
     * iterator, length and encode.
     */
    public AttributeList2(Attribute... items) {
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
    public Iterator<Attribute> iterator() {
        return new ArrayIterator<>(this.items);
    }

    @Override
    public int length() {
        return this.items.length;
    }
}
