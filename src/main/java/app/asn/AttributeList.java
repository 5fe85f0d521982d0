/*
 * Holds a counted list of DeviceStatus records. The constructor reads a 16-bit count and then that
 * many records inside a nested span. encode writes the count, opens a span and writes each record
 * in the same order, so both sides share one layout.
 */
package app.asn;

import java.util.Iterator;

public final class AttributeList implements d.b.c.a.mder.Encodable, d.b.c.a.mder.Sequence<DeviceStatus> {
    private final DeviceStatus[] elements;

    public AttributeList(d.b.c.a.mder.MderDecoder decoder) {
        int count = decoder.readUInt16();
        d.b.c.a.mder.Span length = decoder.beginNested();

        // The array is sized from the wire count, so a count of 0 gives an empty list and the loop
        // never runs.
        elements = new DeviceStatus[count];

        for (int i = 0; i < count; i++) {
            elements[i] = new DeviceStatus(decoder);
        }
        decoder.endNested(length);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder) {
        encoder.writeUInt16(elements.length);
        d.b.c.a.mder.Span length = encoder.beginNested();

        for (int i = 0; i < elements.length; i++) {
            elements[i].encode(encoder);
        }
        encoder.endNested(length);
    }

    @Override
    public Iterator<DeviceStatus> iterator() {
        return new d.b.c.a.mder.ArrayIterator<DeviceStatus>(elements);
    }

    @Override
    public int length() {
        return elements.length;
    }
}
