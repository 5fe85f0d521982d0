/*
 * Decodes an attribute map entry as two 16-bit values: the attribute id as a DeviceCode, then its
 * value length as an IntegerBase. Encode writes them back in that order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * AttrValMapEntry: attribute id, then the length of its value.
 */
public final class ReportEntry implements Encodable {
    public final DeviceCode identifier;
    public final IntegerBase length;

    public ReportEntry(MderDecoder decoder) {
        this.identifier = new DeviceCode(decoder);
        this.length = new IntegerBase(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        this.length.encode(encoder);
    }
}
