/*
 * Ordered array of Record values with a wire form of a 16-bit count followed by every record
 * inside a nested span. Checksum encodes this list before appending its CRC and decodes it only
 * after the CRC matches.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class RecordList implements Encodable, Sequence<Record> {
    private final Record[] items;

    public RecordList(MderDecoder decoder) {
        // The count is read before the span opens, as encode writes it; a count of zero produces
        // an empty list.
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        this.items = new Record[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new Record(decoder);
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
    public Iterator<Record> iterator() {
        return new ArrayIterator<>(this.items);
    }

    @Override
    public int length() {
        return this.items.length;
    }
}
