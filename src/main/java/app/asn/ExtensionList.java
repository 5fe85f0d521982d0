/*
 * Sequence of SpecializationPair values with a wire form of a 16-bit count followed by every
 * element inside a nested span. There is no constructor that takes elements, so every instance
 * comes from decoding.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class ExtensionList implements Encodable, Sequence<SpecializationPair> {
    private final SpecializationPair[] items;

    public ExtensionList(MderDecoder decoder) {
        // The count sits outside the span and is read first, matching encode; a count of zero
        // yields an empty array and reads nothing inside the span.
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        this.items = new SpecializationPair[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new SpecializationPair(decoder);
        }
        decoder.endNested(span);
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
    public Iterator<SpecializationPair> iterator() {
        return new ArrayIterator<>(this.items);
    }

    @Override
    public int length() {
        return this.items.length;
    }
}
