/*
 * Wraps an ObservationChoice inside a nested span, and as a TagChoice body it dispatches visitors
 * to visitProcedure.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class MarkedBlock
implements TagChoice.TagBody,
d.b.c.a.mder.Encodable {

	public MarkedBlock(final ObservationChoice body) {
		this.body = body;
	}

	public MarkedBlock(final d.b.c.a.mder.MderDecoder decoder) {
		// Decode and encode both open the span before the body and close it after, so the body's
		// contents stay bracketed as one unit.
		final d.b.c.a.mder.Span span = decoder.beginNested();
		this.body = new ObservationChoice(decoder);
		decoder.endNested(span);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		final d.b.c.a.mder.Span span = encoder.beginNested();
		this.body.encode(encoder);
		encoder.endNested(span);
	}

	@Override
	public final <O> O acceptVisitor(final TagChoice.TagVisitor<O> visitor) {
		return visitor.visitProcedure(this);
	}

	public final ObservationChoice body;
}
