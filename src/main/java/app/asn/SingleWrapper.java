/*
 * Wraps one ExtendedIntegerValue as a ChoiceValue body and adds no bytes of its own, so its
 * encoding is exactly the inner value's encoding.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class SingleWrapper
implements ChoiceValue.ChoiceBody,
d.b.c.a.mder.Encodable {

	public SingleWrapper(final ExtendedIntegerValue inner) {
		this.inner = inner;
	}

	public SingleWrapper(final d.b.c.a.mder.MderDecoder decoder) {
		this.inner = new ExtendedIntegerValue(decoder);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.inner.encode(encoder);
	}

	public final ExtendedIntegerValue inner;
}
