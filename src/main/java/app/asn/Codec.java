/*
 * Declares two byte-array operations, each taking an input buffer and a length.
 */
package app.asn;

public interface Codec {
    void encryptInPlace(byte[] input, int length, byte[] output);

    byte[] transform(byte[] input, int length);
}
