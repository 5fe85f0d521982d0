/*
 * Reads a count and then that many PairGroup entries inside a nested span, and writes them back
 * the same way. It exposes the entries as a Sequence with length and iteration.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class EntryArray implements Encodable, Sequence<PairGroup> {
    private final PairGroup entries[];

    public EntryArray(MderDecoder decoder) {
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        entries = new PairGroup[count];
        for (int i = 0; i < count; i += 1) {
            entries[i] = new PairGroup(decoder);
        }
        decoder.endNested(span);
    }

    public final void encode(MderEncoder encoder) {
        // The count written is the array length, placed before the span. This mirrors the decoder,
        // which reads the count before opening the span.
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
    public Iterator<PairGroup> iterator() {
        return new ArrayIterator<>(entries);
    }
}
