package app.asn;

public final class OffsetField
extends LengthValue {

	/**
	 * Same encoding as LengthValue; the subclass only gives it a separate type.
	 */
	public OffsetField(final d.b.c.a.mder.MderDecoder decoder) {
		super(decoder);
	}
}
