package d.b.c.a.mder;

import app.asn.CodecRuntimeException;

/**
 * An APDU whose choice tag is none of the 20601 APDU kinds.
 */
public final class UnknownApduException extends CodecRuntimeException {

	private final String value;

	public UnknownApduException(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
