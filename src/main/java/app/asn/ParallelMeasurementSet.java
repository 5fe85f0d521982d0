/*
 * Uses the MeasurementSet layout with BaseRecord in place of LongValue2: two Tag headers, then two
 * BaseRecord values, decoded and encoded in that order with no framing.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class ParallelMeasurementSet implements Encodable {
   public final Tag primaryHeader;
   public final Tag secondaryHeader;
   public final BaseRecord primaryTimestamp;
   public final BaseRecord secondaryTimestamp;
 

   public ParallelMeasurementSet(final MderDecoder decoder) {
      this.primaryHeader = new Tag(decoder);
      this.secondaryHeader = new Tag(decoder);
      this.primaryTimestamp = new BaseRecord(decoder);
      this.secondaryTimestamp = new BaseRecord(decoder);
   }

   /**
    * Mirrors the constructor's read order, so a decoded set re-encodes identically.
    */
   public final void encode(final MderEncoder encoder) {
      this.primaryHeader.encode(encoder);
      this.secondaryHeader.encode(encoder);
      this.primaryTimestamp.encode(encoder);
      this.secondaryTimestamp.encode(encoder);
   }
}
