/*
 * Holds two BaseRecord fields, read from the decoder one after the other and written back in the
 * same order by encode.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class PairOfFields implements Encodable {
    public final BaseRecord first;
    public final BaseRecord second;

    public PairOfFields(MderDecoder decoder) {
        first = new BaseRecord(decoder);
        second = new BaseRecord(decoder);
    }

    public final void encode(MderEncoder encoder) {
        first.encode(encoder);
        second.encode(encoder);
    }
}
