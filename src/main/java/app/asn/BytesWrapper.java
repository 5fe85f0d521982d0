package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class BytesWrapper
implements d.b.c.a.mder.Encodable {

	/**
	 * The PairOfFields head comes first, then the length-prefixed payload, matching encode's order.
	 */
	public BytesWrapper(final d.b.c.a.mder.MderDecoder decoder) {
		this.head = new PairOfFields(decoder);
		this.payload = decoder.readLengthPrefixed();
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.head.encode(encoder);
		encoder.writeLengthPrefixed(this.payload);
	}

	public final byte[] payload;
	public final PairOfFields head;
}
