package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

/**
 * IntegerBase subtype that adds only its two constructors; reading and writing come from
 * IntegerBase.
 */
public final class Flag extends IntegerBase implements Encodable {
    public Flag(int value) {
        super(value);
    }

    public Flag(MderDecoder decoder) {
        super(decoder);
    }
}
