/*
 * One body type of ChoiceIdentifier's tagged choice, the one mapped to 20601 there. It is a fixed
 * sequence of nine fields, decoded and encoded in the same order, with no length prefix or framing
 * of its own. Its accept method dispatches to visitStandardCode, which is how ChoiceIdentifier
 * gets the identifier when it is built from an object.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class ExtendedRecord implements ChoiceIdentifier.IdentifierChoice, Encodable {
   public final CountField headerField;
   public final IntValue bodyField;
   public final Int32 trailerField;
   public final Version flagField;
   public final Int32 statusField;
   public final OctetString extraField;
   public final SmallValue timingField;
   public final DataBlock infoField;
   public final Component dataField;

   /**
    * The field order here is the wire order. Each constructor reads its bytes from the decoder's
    * current position, so swapping two lines would misread every field after them.
    */
   public ExtendedRecord(final MderDecoder decoder) {
      this.headerField = new CountField(decoder);
      this.bodyField = new IntValue(decoder);
      this.trailerField = new Int32(decoder);
      this.flagField = new Version(decoder);
      this.statusField = new Int32(decoder);
      this.extraField = new OctetString(decoder);
      this.timingField = new SmallValue(decoder);
      this.infoField = new DataBlock(decoder);
      this.dataField = new Component(decoder);
   }

   /**
    * The arguments are stored without checks; a null field fails only when encode reaches it.
    */
   public ExtendedRecord(final CountField headerField, final IntValue bodyField, final Int32 trailerField, final Version flagField, final Int32 statusField, final OctetString extraField, final SmallValue timingField, final DataBlock infoField, final Component dataField) {
      this.headerField = headerField;
      this.bodyField = bodyField;
      this.trailerField = trailerField;
      this.flagField = flagField;
      this.statusField = statusField;
      this.extraField = extraField;
      this.timingField = timingField;
      this.infoField = infoField;
      this.dataField = dataField;
   }

   /**
    * This must mirror the decoding constructor exactly, so that a decoded record re-encodes to the
    * same layout.
    */
   public final void encode(final MderEncoder encoder) {
      this.headerField.encode(encoder);
      this.bodyField.encode(encoder);
      this.trailerField.encode(encoder);
      this.flagField.encode(encoder);
      this.statusField.encode(encoder);
      this.extraField.encode(encoder);
      this.timingField.encode(encoder);
      this.infoField.encode(encoder);
      this.dataField.encode(encoder);
   }

	public final <O> O accept(ChoiceIdentifier.IdentifierVisitor<O> identifierVisitor) {
		return identifierVisitor.visitStandardCode(this);
	}}
