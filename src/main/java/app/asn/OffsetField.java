package app.asn;

public final class OffsetField
extends DeviceCode {

	/**
	 * Same encoding as DeviceCode; the subclass only gives it a separate type.
	 */
	public OffsetField(final d.b.c.a.mder.MderDecoder decoder) {
		super(decoder);
	}
}
