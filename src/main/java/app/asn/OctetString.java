/*
 * Holds length-prefixed bytes, either decoded or given directly, and encodes them back unchanged.
 * It can render the bytes as text and can serve as a ChoiceWrapper alternative.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class OctetString implements Encodable, ChoiceWrapper.Alternative {
    public final byte bytes[];

    public OctetString(MderDecoder decoder) {
        bytes = decoder.readLengthPrefixed();
    }

    public OctetString(byte bytes[]) {
        this.bytes = bytes;
    }

    public final void encode(MderEncoder encoder) {
        encoder.writeLengthPrefixed(bytes);
    }

    // Drops a trailing NUL terminator, if present.
    public final String toString() {
        int length = bytes.length;
        if (length == 0) {
            return new String();
        }
        // Only the last byte is tested: {'h','i',0} gives "hi", but an earlier zero is kept. Bytes
        // are decoded with the platform default charset.
        if (bytes[length - 1] == 0) {
            return new String(bytes, 0, length - 1);
        } else {
            return new String(bytes);
        }
    }
}
