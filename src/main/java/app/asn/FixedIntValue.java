/*
 * Holds one int, read by readInt32 and written back by writeInt32, with no extra framing.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class FixedIntValue implements Encodable {
   public final int value;

   public FixedIntValue(final MderDecoder decoder) {
      this.value = decoder.readInt32();
   }

   public final void encode(final MderEncoder encoder) {
      encoder.writeInt32(this.value);
   }
}
