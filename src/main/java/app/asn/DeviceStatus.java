/*
 * Decodes a fixed four-part record: a Uint16Value, a NamedPair, an IntegerValue2 and a BlobValue,
 * read in that order. encode writes them in the same order, which the layout depends on.
 */
package app.asn;

public final class DeviceStatus implements d.b.c.a.mder.Encodable {
    public final Uint16Value first;
    public final NamedPair second;
    public final IntegerValue2 third;
    public final BlobValue fourth;

    public DeviceStatus(d.b.c.a.mder.MderDecoder decoder){
        this.first = new Uint16Value(decoder);
        this.second = new NamedPair(decoder);
        this.third = new IntegerValue2(decoder);
        this.fourth = new BlobValue(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        first.encode(encoder);
        second.encode(encoder);
        third.encode(encoder);
        fourth.encode(encoder);
    }
}
