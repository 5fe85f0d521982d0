/*
 * Decodes six members in a fixed order, and encode writes them back in that same order.
 */
package app.asn;

/**
 * Pattern: product class with constant and reference members only.
 */
public final class RecordBlock
implements d.b.c.a.mder.Encodable {

	public RecordBlock(final d.b.c.a.mder.MderDecoder decoder) {
		this.intPart = new IntField2(decoder);
		// OffsetField decodes exactly like DeviceCode, so this member reads the same bytes a
		// DeviceCode would.
		this.offsetPart = new OffsetField(decoder);
		this.lengthPart = new LongValue(decoder);
		// leftPart and rightPart share a type, so only their read order tells them apart, and
		// encode must keep left before right.
		this.leftPart = new IntegerBase(decoder);
		this.rightPart = new IntegerBase(decoder);
		this.tailPart = new LongValue2(decoder);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.intPart.encode(encoder);
		this.offsetPart.encode(encoder);
		this.lengthPart.encode(encoder);
		this.leftPart.encode(encoder);
		this.rightPart.encode(encoder);
		this.tailPart.encode(encoder);
	}

	public final LongValue2 tailPart;
	public final IntegerBase leftPart;
	public final IntegerBase rightPart;
	public final LongValue lengthPart;
	public final OffsetField offsetPart;
	public final IntField2 intPart;
}
