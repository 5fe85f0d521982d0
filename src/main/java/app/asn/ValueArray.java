/*
 * Decodes a count and then that many PairEntry items inside a nested span. It encodes them back
 * with the count taken from the array length, and exposes them as a Sequence.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class ValueArray implements Encodable, Sequence<PairEntry> {
    private final PairEntry items[];

    public ValueArray(MderDecoder decoder) {
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        // With a count of zero, the array is empty and no entries are read. encode then writes a
        // zero count with nothing inside the span.
        items = new PairEntry[count];
        for (int i = 0; i < count; i += 1) {
            items[i] = new PairEntry(decoder);
        }
        decoder.endNested(span);
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(items.length);
        Span span = encoder.beginNested();
        for (int i = 0; i < items.length; i += 1) {
            items[i].encode(encoder);
        }
        encoder.endNested(span);
    }

    public int length() {
        return items.length;
    }

    public Iterator<PairEntry> iterator() {
        return new ArrayIterator<>(items);
    }
}
