/*
 * Combines a Uint32Value head with a WrappedOctets tail. Decoding reads the head and then the
 * tail, and encode writes them in that same order.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class PairField
implements d.b.c.a.mder.Encodable {

	public PairField(final d.b.c.a.mder.MderDecoder decoder) {
		this.head = new Uint32Value(decoder);
		this.tail = new WrappedOctets(decoder);
	}

	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.head.encode(encoder);
		this.tail.encode(encoder);
	}

	public final Uint32Value head;
	public final WrappedOctets tail;
}
