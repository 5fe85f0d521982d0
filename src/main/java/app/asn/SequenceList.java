/*
 * A payload made of a ModuleHeader, a ReportVersion and a counted list of ByteValue2 entries; the
 * count is written before a nested span that holds the entries. It serves as a TaggedChoice
 * payload through visitSequence and also as an iterable sequence with a length.
 */
package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;
import d.b.c.a.mder.Span;
import java.util.Iterator;

public final class SequenceList implements TaggedChoice.Payload, Encodable, Sequence<ByteValue2> {
   public final ModuleHeader header;
   public final ReportVersion version;
   private final ByteValue2[] entries;

   public SequenceList(final MderDecoder decoder) {
      this.header = new ModuleHeader(decoder);
      this.version = new ReportVersion(decoder);
      // The header and version are read outside the nested span, and only the entries are inside
      // it. A zero count leaves the array empty.
      int entryCount = decoder.readUInt16();
      Span body = decoder.beginNested();
      this.entries = new ByteValue2[entryCount];

      for(int i = 0; i < entryCount; ++i) {
         this.entries[i] = new ByteValue2(decoder);
      }

      decoder.endNested(body);
   }

   public final void encode(final MderEncoder encoder) {
      this.header.encode(encoder);
      this.version.encode(encoder);
      encoder.writeUInt16(this.entries.length);
      Span body = encoder.beginNested();

      for(int i = 0; i < this.entries.length; ++i) {
         this.entries[i].encode(encoder);
      }

      encoder.endNested(body);
   }

   public final <O> O accept(final TaggedChoice.PayloadVisitor<O> visitor) {
      return visitor.visitSequence(this);
   }

   public Iterator<ByteValue2> iterator() {
      return new ArrayIterator<ByteValue2>(entries);
   }

   public int length() {
      return this.entries.length;
   }
}
