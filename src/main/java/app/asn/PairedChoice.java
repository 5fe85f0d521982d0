/*
 * The choice body for number 517: an IntegerValue2 followed by a Component, encoded in the same
 * order and dispatched to visitPaired by accept.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairedChoice implements ObservationChoice.ChoiceHolder, Encodable {
   public final IntegerValue2 element;
   public final Component extension;
 

   public PairedChoice(final MderDecoder decoder) {
      this.element = new IntegerValue2(decoder);
      this.extension = new Component(decoder);
   }

   public final void encode(final MderEncoder encoder) {
      this.element.encode(encoder);
      this.extension.encode(encoder);
   }

   /**
    * Lets callers branch on the body type without instanceof checks.
    */
   public final <O> O accept(final ObservationChoice.ChoiceVisitor<O> choiceVisitor) {
      return choiceVisitor.visitPaired(this);
   }
}
