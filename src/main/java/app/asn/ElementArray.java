/*
 * Decodes and encodes a counted array of Descriptor elements and exposes it as a Sequence. The
 * count comes first, outside the nested span, and the elements follow inside it. Encoding writes
 * the same layout with the count taken from the array length.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class ElementArray implements Encodable, Sequence<Descriptor> {
    private final Descriptor elements[];

    public ElementArray(MderDecoder decoder) {
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        // The array is sized from the decoded count. A count of zero yields an empty array and
        // reads no elements before the span is closed.
        elements = new Descriptor[count];
        for (int i = 0; i < count; i += 1) {
            elements[i] = new Descriptor(decoder);
        }
        decoder.endNested(span);
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(elements.length);
        Span span = encoder.beginNested();
        for (int i = 0; i < elements.length; i += 1) {
            elements[i].encode(encoder);
        }
        encoder.endNested(span);
    }

    public int length() {
        return elements.length;
    }

    public Iterator<Descriptor> iterator() {
        return new ArrayIterator<>(elements);
    }
}
