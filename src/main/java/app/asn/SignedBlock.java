/*
 * ObservationChoice alternative made of an IntegerValue2, a LongValue and a DeviceCode header,
 * followed by a body kept as length-prefixed raw bytes. Visitors reach it through visitFlag.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class SignedBlock implements ObservationChoice.ChoiceHolder, Encodable {
    public final IntegerValue2 identifier;
    public final LongValue length;
    public final DeviceCode header;
    public final byte[] body;

    /**
     * Encodes content at construction into its own buffer, so body holds a snapshot of its bytes.
     */
    public SignedBlock(IntegerValue2 identifier, LongValue length, DeviceCode header, Encodable content) {
        this.identifier = identifier;
        this.length = length;
        this.header = header;
        MderEncoder encoder = new MderEncoder();
        content.encode(encoder);
        this.body = encoder.toByteArray();
    }

    public SignedBlock(MderDecoder decoder) {
        this.identifier = new IntegerValue2(decoder);
        this.length = new LongValue(decoder);
        this.header = new DeviceCode(decoder);
        // The body is not decoded further; its contents stay opaque to this class.
        this.body = decoder.readLengthPrefixed();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        this.length.encode(encoder);
        this.header.encode(encoder);
        encoder.writeLengthPrefixed(this.body);
    }

    @Override
    public final <O> O accept(ObservationChoice.ChoiceVisitor<O> visitor) {
        return visitor.visitFlag(this);
    }
}
