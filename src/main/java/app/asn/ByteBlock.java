/*
 * Reads a header, body, footer and a length-prefixed byte payload, in that order, and encode
 * writes them back in the same order.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class ByteBlock
implements ChoiceMessage.MessageBody,
d.b.c.a.mder.Encodable {

	public ByteBlock(final d.b.c.a.mder.MderDecoder decoder) {
		this.header = new LongValue(decoder);
		this.body = new IntValue(decoder);
		this.footer = new DeviceCode(decoder);
		// The payload is read after the three fixed members, so encode must also write it last for
		// a round trip to match.
		this.payload = decoder.readLengthPrefixed();
	}

	@Override
	public final <O> O acceptVisitor(final ChoiceMessage.MessageVisitor<O> visitor) {
		return visitor.visitReal(this);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.header.encode(encoder);
		this.body.encode(encoder);
		this.footer.encode(encoder);
		encoder.writeLengthPrefixed(this.payload);
	}

	public final DeviceCode footer;
	public final IntValue body;
	public final byte[] payload;
	public final LongValue header;
}
