/*
 * Thrown when MDER input or a nested span ends before all its bytes are read.
 */
package d.b.c.a.mder;

import app.asn.CodecRuntimeException;

public class UnderflowException extends CodecRuntimeException {
	
	@Override
	public String toString() { return "Underflow in MDER stream"; }
}
