/*
 * IntegerBase subtype with no added behaviour; both constructors pass straight to IntegerBase, and
 * AttributeIterable uses one for UNSPECIFIED.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class Uint32Value extends IntegerBase implements Encodable {
   public Uint32Value(final int value) {
      super(value);
   }

   public Uint32Value(final MderDecoder decoder) {
      super(decoder);
   }
}
