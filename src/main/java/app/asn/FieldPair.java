/*
 * Holds a SmallValue and a SmallInteger built from given values only, with no decoding
 * constructor. encode writes first, then second.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderEncoder;

public final class FieldPair implements Encodable {
    public final SmallValue first;
    public final SmallInteger second;

    public FieldPair(SmallValue first, SmallInteger second) {
        this.first = first;
        this.second = second;
    }

    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
