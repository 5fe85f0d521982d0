/*
 * Pairs an Enumerated header with a value held as already-encoded bytes. One constructor encodes a
 * given value once, up front; the other reads the header and a length-prefixed byte block. encode
 * writes the header followed by the length-prefixed bytes.
 */
package app.asn;

public final class EncodedPayload implements ObservationChoice.ChoiceHolder, d.b.c.a.mder.Encodable {
    public final Enumerated content;
    public final byte[] encoded;

    public EncodedPayload(Enumerated header, d.b.c.a.mder.Encodable value){
        this.content = header;

        final d.b.c.a.mder.MderEncoder encoder = new d.b.c.a.mder.MderEncoder();
        value.encode(encoder);

        // The bytes are captured here, so later changes to the value do not reach encoded.
        this.encoded = encoder.toByteArray();
    }
    public EncodedPayload(d.b.c.a.mder.MderDecoder decoder){
        this.content = new Enumerated(decoder);

        this.encoded = decoder.readLengthPrefixed();
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        content.encode(encoder);
        encoder.writeLengthPrefixed(encoded);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor){
        return visitor.visitDate(this);
    }
}
