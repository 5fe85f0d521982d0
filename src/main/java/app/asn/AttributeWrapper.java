/*
 * Wraps one TimeValue so it can act as a choice body, encoding it with no framing of its own.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class AttributeWrapper implements Encodable, ChoiceValue.ChoiceBody {
   public final TimeValue attribute;
   

   public AttributeWrapper(final TimeValue attribute) {
      this.attribute = attribute;
   }

   /**
    * Reads the time value starting at the decoder's current position.
    */
   public AttributeWrapper(final MderDecoder decoder) {
      this.attribute = new TimeValue(decoder);
   }

   public final void encode(final MderEncoder encoder) {
      this.attribute.encode(encoder);
   }
}
