/*
 * Holds a counted list of BytesWrapper entries, read from a 16-bit count and a nested span and
 * written back in the same layout. MetricDecoder walks it with the iterator to build a flat
 * attribute block.
 */
package app.asn;

import java.util.Iterator;

public final class SequenceOfEntries implements d.b.c.a.mder.Encodable, d.b.c.a.mder.Sequence<BytesWrapper> {
    private final BytesWrapper[] elements;

    public SequenceOfEntries(d.b.c.a.mder.MderDecoder decoder) {
        int count = decoder.readUInt16();
        d.b.c.a.mder.Span length = decoder.beginNested();

        // A count of 0 leaves an empty array, so iteration yields nothing and encode writes a zero
        // count.
        elements = new BytesWrapper[count];

        for (int i = 0; i < count; i++) {
            elements[i] = new BytesWrapper(decoder);
        }
        decoder.endNested(length);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder) {
        encoder.writeUInt16(elements.length);
        d.b.c.a.mder.Span length = encoder.beginNested();

        for (int i = 0; i < elements.length; i++) {
            elements[i].encode(encoder);
        }
        encoder.endNested(length);
    }

    @Override
    public Iterator<BytesWrapper> iterator() {
        return new d.b.c.a.mder.ArrayIterator<BytesWrapper>(elements);
    }

    @Override
    public int length() {
        return elements.length;
    }
}
