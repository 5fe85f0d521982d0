/*
 * Wraps one unsigned 16-bit field that the decoder reads and encode writes back unchanged.
 */
package app.asn;

public final class TagValue implements d.b.c.a.mder.Encodable {
    public final int value;

    public TagValue(d.b.c.a.mder.MderDecoder decoder){
        value = decoder.readUInt16();
    }
    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        encoder.writeUInt16(value);
    }
}
