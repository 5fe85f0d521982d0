/*
 * Wraps one unsigned 16-bit field, read by the decoding constructor and written back unchanged by
 * encode.
 */
package app.asn;

public final class ByteValue implements d.b.c.a.mder.Encodable {
    public final int value;

    public ByteValue(d.b.c.a.mder.MderDecoder decoder){
        value = decoder.readUInt16();
    }
    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        encoder.writeUInt16(value);
    }
}
