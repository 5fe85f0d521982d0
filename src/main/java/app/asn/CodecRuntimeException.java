/*
 * Abstract unchecked base type for codec errors; it adds no state or behaviour.
 */
package app.asn;

public abstract class CodecRuntimeException extends RuntimeException {
   public CodecRuntimeException() {
   }
}
