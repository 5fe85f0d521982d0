/*
 * ObservationChoice alternative whose payload type is chosen by a 16-bit tag from 3356 to 3373. On
 * the wire it carries an IntegerValue2, a LongValue, the tag, and then the payload inside a nested
 * span; encode writes them in the same order the constructor reads them. Several tags share one
 * payload type, so the tag is kept as a field and cannot be recovered from the payload. Visitors
 * reach this class through visitSet, and reach payloads through PayloadVisitor.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Span;

public final class TaggedChoice implements ObservationChoice.ChoiceHolder, Encodable {
    public final int tag;
    public final IntegerValue2 identifier;
    public final LongValue length;
    public final Payload payload;

    public TaggedChoice(MderDecoder decoder) {
        this.identifier = new IntegerValue2(decoder);
        this.length = new LongValue(decoder);
        // The tag is read before the span opens, so it sits outside the nested payload.
        this.tag = decoder.readUInt16();
        Payload selected;
        Span span = decoder.beginNested();
        // Tags map to types in a repeating pattern; for example, BitValue is chosen for 3358, 3362
        // and 3368, and SequenceList for 3357, 3363 and 3369.
        switch (this.tag) {
            case 3356:
                selected = new DualFieldChoice(decoder);
                break;
            case 3357:
                selected = new SequenceList(decoder);
                break;
            case 3358:
                selected = new BitValue(decoder);
                break;
            case 3359:
                selected = new OidValue(decoder);
                break;
            case 3360:
                selected = new UtcTimeValue(decoder);
                break;
            case 3361:
                selected = new ExplicitTag(decoder);
                break;
            case 3362:
                selected = new BitValue(decoder);
                break;
            case 3363:
                selected = new SequenceList(decoder);
                break;
            case 3364:
                selected = new StringValue(decoder);
                break;
            case 3365:
                selected = new UtcTimeValue(decoder);
                break;
            case 3366:
                selected = new OidValue(decoder);
                break;
            case 3367:
                selected = new SetValue(decoder);
                break;
            case 3368:
                selected = new BitValue(decoder);
                break;
            case 3369:
                selected = new SequenceList(decoder);
                break;
            case 3370:
                selected = new StringValue(decoder);
                break;
            case 3371:
                selected = new UtcTimeValue(decoder);
                break;
            case 3372:
                selected = new OidValue(decoder);
                break;
            case 3373:
                selected = new SetValue(decoder);
                break;
            default:
                // The name is written out in full because the plain name StringValue in this
                // package refers to the payload type used for 3364 and 3370.
                throw new d.b.c.a.mder.StringValue("Invalid ASN choice value " + this.tag);
        }
        this.payload = selected;
        decoder.endNested(span);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        this.length.encode(encoder);
        // Writes the stored tag rather than deriving it from the payload, since one payload type
        // can stand for several tags.
        encoder.writeUInt16(this.tag);
        Span span = encoder.beginNested();
        this.payload.encode(encoder);
        encoder.endNested(span);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitSet(this);
    }

    public interface PayloadVisitor<O> {
        O visitSequence(SequenceList sequence);

        O visitString(StringValue string);

        O visitOid(OidValue oid);

        O visitSet(SetValue set);

        O visitBit(BitValue bit);

        O visitUtcTime(UtcTimeValue utcTime);

        O visitExplicitTag(ExplicitTag explicitTag);

        O visitDualField(DualFieldChoice dualFieldChoice);
    }

    public interface Payload extends Encodable {
        <O> O accept(PayloadVisitor<O> payloadVisitor);
    }
}
