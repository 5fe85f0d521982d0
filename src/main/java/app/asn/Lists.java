/*
 * Provides shared read and write helpers for counted lists: a 16-bit item count, then the items
 * inside a nested span opened and closed on the decoder or encoder.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;

import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * The 20601 list shape shared by the list types: a 16-bit count, then the items in a nested span.
 */
final class Lists {
    private Lists() {
    }

    /**
     * The array is sized from the count before any item is read, so a count of 0 yields an empty
     * array. endNested must follow the loop to close the span opened above.
     */
    static <T> T[] read(MderDecoder decoder, IntFunction<T[]> array, Function<MderDecoder, T> item) {
        int count = decoder.readUInt16();
        Span span = decoder.beginNested();
        T[] items = array.apply(count);
        for (int i = 0; i < count; i++) {
            items[i] = item.apply(decoder);
        }
        decoder.endNested(span);
        return items;
    }

    /**
     * The count is written before the span opens, matching the order that read expects.
     */
    static void write(MderEncoder encoder, Encodable[] items) {
        encoder.writeUInt16(items.length);
        Span span = encoder.beginNested();
        for (Encodable item : items) {
            item.encode(encoder);
        }
        encoder.endNested(span);
    }
}
