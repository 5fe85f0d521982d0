/*
 * Pairs a segment entry header with its attribute list. The decoder constructor and encode both
 * handle the header first and the list second, so a decode followed by an encode keeps the byte
 * order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * PmSegmentEntryMap: the segment entry header, then the entry elements.
 */
public final class AttributeListValue implements Encodable {
    public final TagValue tag;
    public final AttributeList attributes;

    public AttributeListValue(MderDecoder decoder) {
        this.tag = new TagValue(decoder);
        this.attributes = new AttributeList(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.tag.encode(encoder);
        this.attributes.encode(encoder);
    }
}
