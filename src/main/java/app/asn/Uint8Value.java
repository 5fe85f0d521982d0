/*
 * IntegerBase subtype with no added behaviour; both constructors pass their input straight to
 * IntegerBase.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class Uint8Value extends IntegerBase implements Encodable {
   public Uint8Value(final int value) {
      super(value);
   }

   public Uint8Value(final MderDecoder decoder) {
      super(decoder);
   }
}
