/*
 * Holds four numeric members that can be built directly or decoded in sequence. Encode writes them
 * first to fourth, the same order the decoding constructor reads them.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class CompositeField
implements d.b.c.a.mder.Encodable {

	public CompositeField(
		final ExtendedIntegerValue first, final LongValue2 second,
		final LongValue2 third, final CountValue fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public CompositeField(final d.b.c.a.mder.MderDecoder decoder) {
		this.first = new ExtendedIntegerValue(decoder);
		// second and third share a type, so swapping their reads would still decode but would give
		// swapped values.
		this.second = new LongValue2(decoder);
		this.third = new LongValue2(decoder);
		this.fourth = new CountValue(decoder);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.first.encode(encoder);
		this.second.encode(encoder);
		this.third.encode(encoder);
		this.fourth.encode(encoder);
	}

	public final LongValue2 third;
	public final ExtendedIntegerValue first;
	public final LongValue2 second;
	public final CountValue fourth;
}
