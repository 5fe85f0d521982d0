/*
 * Pairs two time values that are decoded and encoded in the same order, and as a Choice case it
 * routes visitors to visitDualField.
 */
package app.asn;

public final class DualField
implements Choice.ChoiceNode, d.b.c.a.mder.Encodable {

	public DualField(final d.b.c.a.mder.MderDecoder decoder) {
		this.first = new TimeValue(decoder);
		this.second = new TimeValue(decoder);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.first.encode(encoder);
		this.second.encode(encoder);
	}

	@Override
	public final <O> O accept(final Choice.ChoiceVisitor<O> visitor) {
		return visitor.visitDualField(this);
	}

	public final TimeValue first;
	public final TimeValue second;
}
