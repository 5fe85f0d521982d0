/*
 * Wraps a FixedBytes field whose size is given as 8 when decoding; encoding hands off directly to
 * that field.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class FixedOctetField implements Encodable {
   public final FixedBytes field;
   

   public FixedOctetField(final MderDecoder decoder) {
      this.field = new FixedBytes(8, decoder);
   }

   public final void encode(final MderEncoder encoder) {
      this.field.encode(encoder);
   }
}
