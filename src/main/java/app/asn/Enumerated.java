/*
 * IntegerBase subtype that adds only its two constructors; reading and writing come from
 * IntegerBase.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class Enumerated extends IntegerBase implements Encodable {
    public Enumerated(int value) {
        super(value);
    }

    public Enumerated(MderDecoder decoder) {
        super(decoder);
    }
}
