/*
 * Represents a choice made of an identifier, a choice value from a fixed set of six, and a
 * ChoiceBody, and converts it to and from the encoded form. Decoding picks the body class from the
 * choice value and reads the body inside a nested span. Encoding writes the same three parts in
 * the same order. Through accept it is dispatched to the visitList case of an ObservationChoice
 * visitor.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;
import d.b.c.a.mder.StringValue;

public final class ChoiceValue implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 identifier;
    public final int choice;
    public final ChoiceBody body;

    public ChoiceValue(IntegerValue2 identifier, int choice, ChoiceBody body) {
        this.identifier = identifier;
        // Only the choice value is checked here, and the body is stored as given, so the caller
        // must pair them correctly. A value outside the six listed throws StringValue and
        // construction fails.
        switch (choice) {
            case 0xc0c:
            case 0xc0d:
            case 0xc17:
            case 0xc1b:
            case 0xc1c:
            case 0xc1d:
                break;
            default:
                throw new StringValue("Invalid ASN choice value " + choice);
        }
        this.choice = choice;
        this.body = body;
    }

    public ChoiceValue(MderDecoder decoder) {
        identifier = new IntegerValue2(decoder);
        choice = decoder.readUInt16();
        Span length = decoder.beginNested();
        switch (choice) {
            // Choice values 0xc0c and 0xc0d both decode a Choice body.
            case 0xc0c:
                body = new Choice(decoder);
                break;
            case 0xc0d:
                body = new Choice(decoder);
                break;
            case 0xc17:
                body = new TwoPartField(decoder);
                break;
            case 0xc1b:
                body = new BitValue2(decoder);
                break;
            case 0xc1c:
                body = new SingleWrapper(decoder);
                break;
            case 0xc1d:
                body = new AttributeWrapper(decoder);
                break;
            default:
                throw new StringValue("Invalid ASN choice value " + choice);
        }
        decoder.endNested(length);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        identifier.encode(encoder);
        encoder.writeUInt16(choice);
        Span length = encoder.beginNested();
        body.encode(encoder);
        encoder.endNested(length);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitList(this);
    }

    public static interface ChoiceBody extends Encodable {
    }

}
