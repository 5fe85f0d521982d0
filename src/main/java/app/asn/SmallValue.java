/*
 * IntegerBase subtype. Checksum.unwrap reads its value to decide whether to retry with an empty
 * prefix, which it does only at 16383 or below.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class SmallValue extends IntegerBase implements Encodable {
    public SmallValue(int value) {
        super(value);
    }

    public SmallValue(MderDecoder decoder) {
        super(decoder);
    }
}
