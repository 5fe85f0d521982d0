/*
 * Thrown by MderDecoder when a read or a nested item runs past its end.
 */
package d.b.c.a.mder;

import app.asn.CodecRuntimeException;

public class OverflowException extends CodecRuntimeException {
	
	@Override
	public String toString() { return "Overflow in MDER stream"; }
}
