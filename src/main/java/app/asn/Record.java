/*
 * One entry of a RecordList: a DeviceCode, an IntegerValue2 and a Component, read and written in
 * that order. The middle field is decoded only as a value; nothing here checks it against the
 * bytes of body.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Record implements Encodable {
    public final DeviceCode identifier;
    public final IntegerValue2 length;
    public final Component body;

    public Record(MderDecoder decoder) {
        this.identifier = new DeviceCode(decoder);
        this.length = new IntegerValue2(decoder);
        this.body = new Component(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        this.length.encode(encoder);
        this.body.encode(encoder);
    }
}
