/*
 * An IntegerBase value that can only be built from a given int.
 */
package app.asn;

import d.b.c.a.mder.Encodable;

public final class SmallInteger extends IntegerBase implements Encodable {
    public SmallInteger(int value) {
        super(value);
    }
}
