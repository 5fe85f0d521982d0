/*
 * Holds a counted list of BaseChoice entries. Decoding reads a 16-bit count and then that many
 * entries inside a nested span; encode writes the same layout from the array.
 */
package app.asn;

import java.util.Iterator;

public final class OidSequence implements d.b.c.a.mder.Encodable, d.b.c.a.mder.Sequence<BaseChoice> {
    private final BaseChoice[] elements;

    public OidSequence(d.b.c.a.mder.MderDecoder decoder) {
        int count = decoder.readUInt16();
        d.b.c.a.mder.Span length = decoder.beginNested();

        // The array is sized from the wire count, so a count of 0 gives an empty sequence.
        elements = new BaseChoice[count];

        for (int i = 0; i < count; i++) {
            elements[i] = new BaseChoice(decoder);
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
    public Iterator<BaseChoice> iterator() {
        return new d.b.c.a.mder.ArrayIterator<BaseChoice>(elements);
    }

    @Override
    public int length() {
        return elements.length;
    }

    /**
     * An index outside 0 to length() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public BaseChoice get(int index){
        return elements[index];
    }
}
