/*
 * Holds a counted list of Uint16Value entries. The list can be decoded from a 16-bit count
 * followed by a nested span, or built empty. It can be iterated or indexed, and it is written back
 * in the same layout.
 */
package app.asn;

import java.util.Iterator;

public final class OidList implements d.b.c.a.mder.Encodable, d.b.c.a.mder.Sequence<Uint16Value> {
    private final Uint16Value[] elements;
    /**
     * An empty list encodes as a count of 0 followed by a nested span with no entries.
     */
    public OidList() {
        elements = new Uint16Value[0];
    }

    public OidList(d.b.c.a.mder.MderDecoder decoder) {
        int count = decoder.readUInt16();
        d.b.c.a.mder.Span length = decoder.beginNested();

        elements = new Uint16Value[count];

        for (int i = 0; i < count; i++) {
            elements[i] = new Uint16Value(decoder);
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
    public Iterator<Uint16Value> iterator() {
        return new d.b.c.a.mder.ArrayIterator<Uint16Value>(elements);
    }

    @Override
    public int length() {
        return elements.length;
    }

    /**
     * index must be between 0 and length() - 1, or the array access throws.
     */
    public Uint16Value get(int index){
        return elements[index];
    }
}
