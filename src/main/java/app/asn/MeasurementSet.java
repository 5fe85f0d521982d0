/*
 * Four fields in a fixed order, two Tag values followed by two LongValue2 values, each decoded and
 * encoded in that same order with no framing.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class MeasurementSet implements Encodable {
   public final Tag primaryHeader;
   public final Tag secondaryHeader;
   public final LongValue2 primaryTimestamp;
   public final LongValue2 secondaryTimestamp;
   

   public MeasurementSet(final MderDecoder decoder) {
      this.primaryHeader = new Tag(decoder);
      this.secondaryHeader = new Tag(decoder);
      this.primaryTimestamp = new LongValue2(decoder);
      this.secondaryTimestamp = new LongValue2(decoder);
   }

   /**
    * The write order mirrors the decoding constructor; changing only one of them breaks
    * round-tripping.
    */
   public final void encode(final MderEncoder encoder) {
      this.primaryHeader.encode(encoder);
      this.secondaryHeader.encode(encoder);
      this.primaryTimestamp.encode(encoder);
      this.secondaryTimestamp.encode(encoder);
   }
 
}
