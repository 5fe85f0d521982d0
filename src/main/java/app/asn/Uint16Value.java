/*
 * IntegerBase subtype with no added behaviour that can serve as a ChoiceWrapper alternative; both
 * constructors pass straight to IntegerBase.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class Uint16Value extends IntegerBase implements Encodable, ChoiceWrapper.Alternative {
   public Uint16Value(final int value) {
      super(value);
   }

   public Uint16Value(final MderDecoder decoder) {
      super(decoder);
   }
}
