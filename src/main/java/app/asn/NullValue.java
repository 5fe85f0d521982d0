/*
 * IntegerBase subtype that can be built only by decoding.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class NullValue extends IntegerBase implements Encodable {
    public NullValue(MderDecoder decoder) {
        super(decoder);
    }
}
