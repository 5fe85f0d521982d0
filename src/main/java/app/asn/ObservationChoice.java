/*
 * A tagged observation choice: a leading IntegerBase tag, a 16-bit choice number, and then a
 * nested span holding the body class that number selects. The decoding constructor maps each
 * accepted number to a body type, and some numbers share a type; for example, 260 and 261 both
 * decode as ExtendedPair. Encoding writes the tag, the number and the body in the same order.
 * Bodies offer a visitor hook for type-specific handling.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;
import d.b.c.a.mder.StringValue;

public final class ObservationChoice implements Encodable {
   public final IntegerBase tag;
   public final int choice;
   public final ObservationChoice.ChoiceHolder value;

   public ObservationChoice(final IntegerBase tag, final int choice, final ObservationChoice.ChoiceHolder value) {
      this.tag = tag;
      // The number is checked against the same set the decoder accepts, but value's class is not
      // compared with it. A mismatched pair still encodes, and on decoding it would be read as the
      // class the number selects.
      switch(choice) {
	case 256: case 257: case 259:
	case 260: case 261: case 262:
	case 263: case 513: case 515:
	case 517: case 519: case 768:
	case 1024:
	break;
      default: 
         throw new StringValue("Invalid ASN choice value " + choice);
      }

      this.choice = choice;
      this.value = value;
   }

   public ObservationChoice(final MderDecoder decoder) {
      this.tag = new IntegerBase(decoder);
      // The choice number is read before the nested span opens, so the span covers only the body.
      this.choice = decoder.readUInt16();
      final Span body = decoder.beginNested();
      ObservationChoice.ChoiceHolder choiceValue;
      switch(this.choice) {
      case 256: case 257:
         choiceValue = new TaggedChoice(decoder); break;
      case 259:
         choiceValue = new PairChoice(decoder); break;
      case 260: case 261:
         choiceValue = new ExtendedPair(decoder); break;
      case 262: case 263:
         choiceValue = new ChoiceValue(decoder); break;
      case 513:
         choiceValue = new SignedBlock(decoder); break;
      case 515:
         choiceValue = new VisitablePair(decoder); break;
      case 517:
         choiceValue = new PairedChoice(decoder); break;
      case 519:
         choiceValue = new ChoiceMessage(decoder); break;
      case 768:
         choiceValue = new EncodedPayload(decoder); break;
      case 1024:
         choiceValue = new MetricChoice(decoder); break;
      default:
         // An unknown number throws here, before the span is closed.
         throw new StringValue("Invalid ASN choice value " + this.choice);
      }
      this.value = choiceValue;
      decoder.endNested(body);
   }
   public final void encode(final MderEncoder encoder) {
      this.tag.encode(encoder);
      encoder.writeUInt16(this.choice);
      Span body = encoder.beginNested();
      this.value.encode(encoder);
      encoder.endNested(body);
   }


   public interface ChoiceVisitor<O>  {
      public O visitSigned(ExtendedPair extendedPair);
      public O visitPaired(PairedChoice pairedChoice);
      public O visitKey(VisitablePair visitablePair);
      public O visitDate(EncodedPayload encodedPayload);
      public O visitMap(ChoiceMessage choiceMessage);
      public O visitList(ChoiceValue choiceValue);
      public O visitSet(TaggedChoice taggedChoice);
      public O visitFlag(SignedBlock signedBlock);
      public O visitBlob(MetricChoice metricChoice);
      public O visitBitstring(PairChoice pairChoice);
   }



   public interface ChoiceHolder extends Encodable {
      public <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor);
   }
}
