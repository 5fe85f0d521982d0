/*
 * Decodes and encodes a tagged choice: an identifier, a choice value, then a body read inside a
 * nested span. The choice value decides which class decodes the body. Three choice values yield an
 * EmptyField, the others a StructArray, ByteBlock or AttributeGroup, and any other value throws
 * StringValue. Callers reach the message through an ObservationChoice visitor via accept, and
 * reach the body's concrete class through MessageVisitor.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;
import d.b.c.a.mder.StringValue;

public final class ChoiceMessage implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 identifier;
    public final int choice;
    public final MessageBody body;

    public ChoiceMessage(MderDecoder decoder) {
        identifier = new IntegerValue2(decoder);
        choice = decoder.readUInt16();
        Span length = decoder.beginNested();
        // Empty alternatives may still carry a two-byte placeholder that is skipped.
        switch (choice) {
            case 0xc0c:
                // For an empty alternative, a span length of exactly 2 holds a value that is read
                // and discarded before endNested. Any other length reads nothing.
                if (length.getLength() == 2) {
                    decoder.readUInt16();
                }
                body = new EmptyField();
                break;
            case 0xc0d:
                body = new StructArray(decoder);
                break;
            case 0xc17:
                if (length.getLength() == 2) {
                    decoder.readUInt16();
                }
                body = new EmptyField();
                break;
            case 0xc1b:
                body = new ByteBlock(decoder);
                break;
            case 0xc1c:
                body = new AttributeGroup(decoder);
                break;
            case 0xc1d:
                if (length.getLength() == 2) {
                    decoder.readUInt16();
                }
                body = new EmptyField();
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
        // Encoding mirrors decoding: the identifier, then the choice, then the body inside a
        // nested span.
        Span length = encoder.beginNested();
        body.encode(encoder);
        encoder.endNested(length);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitMap(this);
    }

    public static interface MessageVisitor<O> {
        O visitNull(EmptyField body);

        O visitReal(ByteBlock body);

        O visitString(AttributeGroup body);

        O visitArray(StructArray body);
    }

    public static interface MessageBody extends Encodable {
        <O> O acceptVisitor(MessageVisitor<O> visitor);
    }
}
