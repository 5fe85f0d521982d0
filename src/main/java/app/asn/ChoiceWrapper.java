/*
 * Decodes a tagged choice. A 16-bit tag selects which alternative type is decoded from the nested
 * span that follows it. encode writes the tag, then the chosen alternative inside a new span.
 */
package app.asn;

public final class ChoiceWrapper implements d.b.c.a.mder.Encodable {
    public final int tag;
    public final Alternative choice;

    public interface Alternative extends d.b.c.a.mder.Encodable {}

    public ChoiceWrapper(d.b.c.a.mder.MderDecoder decoder){
        this.tag = decoder.readUInt16();

        d.b.c.a.mder.Span length = decoder.beginNested();

        // Only tags 1, 2 and 16 are accepted; any other tag throws StringValue before endNested is
        // reached, so the constructor never completes.
        switch (tag) {
            case 1: {
                this.choice = new Uint16Value(decoder);
                break;
            }
            case 2: {
                this.choice = new OctetString(decoder);
                break;
            }
            case 16: {
                this.choice = new Counter(decoder);
                break;
            }
            default:
                throw new d.b.c.a.mder.StringValue("Invalid ASN choice value " + tag);
        }
        decoder.endNested(length);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        encoder.writeUInt16(tag);

        d.b.c.a.mder.Span length = encoder.beginNested();

        choice.encode(encoder);

        encoder.endNested(length);
    }
}
