/*
 * IntegerBase subtype that adds only constructors; Wrapper holds one as a TagChoice body.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class TagValue2 extends IntegerBase implements Encodable {
    public TagValue2(int value) {
        super(value);
    }

    public TagValue2(MderDecoder decoder) {
        super(decoder);
    }
}
