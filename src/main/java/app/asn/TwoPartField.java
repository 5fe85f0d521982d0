/*
 * A choice body pairing an EightFieldGroup with a Tag, decoded and encoded in that order; the
 * first constructor builds one from parts that are already parsed.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class TwoPartField implements Encodable, ChoiceValue.ChoiceBody {
   public final EightFieldGroup first;
   public final Tag second;
 

   /**
    * Stores both parts as given, with no checks.
    */
   public TwoPartField(final EightFieldGroup first, final Tag second) {
      this.first = first;
      this.second = second;
   }

   public TwoPartField(final MderDecoder decoder) {
      this.first = new EightFieldGroup(decoder);
      this.second = new Tag(decoder);
   }

   public final void encode(final MderEncoder encoder) {
      this.first.encode(encoder);
      this.second.encode(encoder);
   }
}
