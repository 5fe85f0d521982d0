/*
 * Base for attribute descriptors tied to one mode: read, write or append. Subclasses build an
 * AttributeEntry from a decoder and a context.
 */
package app.attribute;

public abstract class ModeCodec<M extends d.b.c.a.mder.Encodable>
extends AttributeDescriptor {

	protected ModeCodec(final app.asn.DeviceCode length, final int mode) {
		super(length);
		// Only the three known modes are accepted.
		if (mode != MODE_READ && mode != MODE_WRITE && mode != MODE_APPEND) {
			throw new IllegalArgumentException();
		}
		this.mode = mode;
	}

	public abstract AttributeEntry<M, ?> createEncoder(
		final AttributeSet2 context, final d.b.c.a.mder.MderDecoder decoder);

	public final int getMode() {
		return this.mode;
	}

	public static int MODE_APPEND = 2;
	/**
	 * MODE_READ has no initializer, so it takes the int default 0, and a mode of 3 fails the
	 * constructor check.
	 */
	public static int MODE_READ;
	public static int MODE_WRITE = 1;
	private final int mode;
}
