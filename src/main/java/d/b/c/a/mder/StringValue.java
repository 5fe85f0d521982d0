/*
 * A codec runtime exception that carries a text value and prints it as its string form.
 */
package d.b.c.a.mder;

import app.asn.CodecRuntimeException;

public final class StringValue extends CodecRuntimeException {

	private final String value;

	public StringValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
