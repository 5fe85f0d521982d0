/*
 * A BaseRecord subtype that decodes exactly as its parent does.
 */
package app.asn;

public final class ExtendedBlock
extends BaseRecord
implements d.b.c.a.mder.Encodable {

	public ExtendedBlock(final d.b.c.a.mder.MderDecoder decoder) {
		super(decoder);
	}
}
