/*
 * A Tag subtype that leaves all its decoding to Tag.
 */
package app.asn;

public final class HeaderBlock
extends Tag {

	public HeaderBlock(final d.b.c.a.mder.MderDecoder decoder) {
		super(decoder);
	}
}
