/*
 * Decodes and encodes a counted list of IntegerValue2 items: a 16-bit count, then the items inside
 * a nested span. It also exposes the items through an iterator and a length query.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class ItemArray implements Encodable, Sequence<IntegerValue2> {
   private final IntegerValue2[] items;
   
   public ItemArray(final MderDecoder decoder) {
      // The count is read before the nested span opens, so it lies outside the span. A count of
      // zero gives an empty array and no items are read.
      final int entryCount = decoder.readUInt16();
      final Span body = decoder.beginNested();
      this.items = new IntegerValue2[entryCount];

      for(int i = 0; i < entryCount; ++i) {
         this.items[i] = new IntegerValue2(decoder);
      }

      decoder.endNested(body);
   }

   public final void encode(final MderEncoder encoder) {
      encoder.writeUInt16(this.items.length);
      Span body = encoder.beginNested();

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i].encode(encoder);
      }

      encoder.endNested(body);
   }

   public Iterator<IntegerValue2> iterator() {
      return new ArrayIterator<IntegerValue2>(items);
   }

   public int length() {
      return this.items.length;
   }
}
