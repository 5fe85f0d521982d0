/*
 * Holds an unsigned 16-bit value in an int, so values up to 65535 fit.
 */
package app.asn;

public final class IntField2
implements d.b.c.a.mder.Encodable {

	public IntField2(final d.b.c.a.mder.MderDecoder decoder) {
		this.value = decoder.readUInt16();
	}

	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		encoder.writeUInt16(this.value);
	}

	public final int value;
}
