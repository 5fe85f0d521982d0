/*
 * Wraps one signed 32-bit integer that is read and written with the matching int32 calls.
 */
package app.asn;

/**
 * Pattern: immutable value class.
 */
public final class CountField
implements d.b.c.a.mder.Encodable {

	public CountField(final int value) {
		this.value = value;
	}

	public CountField(final d.b.c.a.mder.MderDecoder decoder) {
		this.value = decoder.readInt32();
	}

	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		encoder.writeInt32(this.value);
	}

	public final int value;
}
