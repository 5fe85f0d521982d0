/*
 * IntegerBase subtype that adds only constructors; Tagged wraps it as a TagChoice body.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class Octets extends IntegerBase implements Encodable {
    public Octets(int value) {
        super(value);
    }

    public Octets(MderDecoder decoder) {
        super(decoder);
    }
}
