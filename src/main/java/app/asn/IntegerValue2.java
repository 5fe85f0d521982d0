/*
 * An IntegerBase value built from an int or a decoder. ComponentSet holds a shared instance with
 * value 0.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class IntegerValue2 extends IntegerBase implements Encodable {
    public IntegerValue2(int value) {
        super(value);
    }

    public IntegerValue2(MderDecoder decoder) {
        super(decoder);
    }
}
