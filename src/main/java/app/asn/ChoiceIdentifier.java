/*
 * Decodes and encodes a tagged choice: a 16-bit identifier followed by a nested span that holds
 * one of three body types. Building from a body asks that body, through a visitor, for its
 * identifier. Decoding reads the identifier first and picks the body class from it. Encoding
 * writes the identifier and then the body inside a nested span, so both directions use the same
 * layout.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;
import d.b.c.a.mder.StringValue;

public final class ChoiceIdentifier implements Encodable {
   public final int identifier;
   public final ChoiceIdentifier.IdentifierChoice choice;


   public ChoiceIdentifier(final ChoiceIdentifier.IdentifierChoice choice) {
      // The visitor maps each body class to a fixed number, so the stored identifier and body
      // cannot disagree; for example, an ExtendedRecord yields 20601.
      this.identifier = choice.accept(new ChoiceIdentifier.IdentifierValueMapper()).intValue();
      this.choice = choice;
   }

   public ChoiceIdentifier(final MderDecoder decoder) {
      this.identifier = decoder.readUInt16();
      final Span body = decoder.beginNested();
      ChoiceIdentifier.IdentifierChoice choiceValue;
      switch(this.identifier) {
      case 0:
         // an empty choice may still carry a two-byte field, which is skipped
         if (body.getLength() == 2) {
            decoder.readUInt16();
         }

         choiceValue = new EmptyField();
         break;
      case 20601:
         choiceValue = new ExtendedRecord(decoder);
         break;
      case 65535:
         // This body is given the nested span's length as well as the decoder.
         choiceValue = new MaxValueChoice(body.getLength(), decoder);
         break;
      default:
         // Any other identifier throws here, before the nested span is closed, so decoding stops
         // at this point.
         throw new StringValue("Invalid ASN choice value " + this.identifier);
      }

      this.choice = choiceValue;
      decoder.endNested(body);
   }
   public final void encode(final MderEncoder encoder) {
      encoder.writeUInt16(identifier);
      Span body = encoder.beginNested();
      this.choice.encode(encoder);
      encoder.endNested(body);
   }


   private static final class IdentifierValueMapper implements IdentifierVisitor<Integer> {
      public Integer visitStandardCode(final ExtendedRecord extendedRecord) {
         return 20601;
      }

      public Integer visitEmpty(final EmptyField emptyField) {
         return 0;
      }

      public Integer visitMaxValue(final MaxValueChoice maxValueChoice) {
         return 65535;
      }
   }

   public interface IdentifierVisitor<O>  {
      public O visitEmpty(EmptyField emptyField);
      public O visitStandardCode(ExtendedRecord extendedRecord);
      public O visitMaxValue(MaxValueChoice maxValueChoice);
   }

   public interface IdentifierChoice extends Encodable {
      public <O> O accept(ChoiceIdentifier.IdentifierVisitor<O> visitor);
   }
}
