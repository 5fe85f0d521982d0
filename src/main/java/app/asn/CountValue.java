/*
 * Holds one unsigned 16-bit value, given directly or read by the decoder, and writes it back as 16
 * bits.
 */
package app.asn;

public final class CountValue implements d.b.c.a.mder.Encodable {
    public final int value;

    public CountValue(int value) {
        this.value = value;
    }

    public CountValue(d.b.c.a.mder.MderDecoder decoder){
        value = decoder.readUInt16();
    }
    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        encoder.writeUInt16(value);
    }
}
