/*
 * Holds two IntegerBase values, decoded and encoded left then right, so only the stream order
 * tells them apart.
 */
package app.asn;

public final class PairS
implements d.b.c.a.mder.Encodable {

	public PairS(final d.b.c.a.mder.MderDecoder decoder) {
		this.left = new IntegerBase(decoder);
		this.right = new IntegerBase(decoder);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.left.encode(encoder);
		this.right.encode(encoder);
	}

	public final IntegerBase left;
	public final IntegerBase right;
}
