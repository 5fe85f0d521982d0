/*
 * Wraps one field read with readUInt16 and written back with writeUInt16.
 */
package app.asn;

public final class UIntValue implements d.b.c.a.mder.Encodable {
    public final int value;

    public UIntValue(d.b.c.a.mder.MderDecoder decoder){
        value = decoder.readUInt16();
    }
    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        encoder.writeUInt16(value);
    }
}
