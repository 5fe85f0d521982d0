/*
 * Wraps an IntegerBase value, built either from a plain int or by reading from an MderDecoder.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class CompactInteger extends IntegerBase implements Encodable {
    public CompactInteger(int value) {
        super(value);
    }

    public CompactInteger(MderDecoder decoder) {
        super(decoder);
    }
}
