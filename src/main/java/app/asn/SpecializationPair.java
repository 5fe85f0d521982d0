/*
 * Reads a Uint16Value then an IntegerBase and encodes them in that order; MetricDecoder turns them
 * into a code and a fraction.
 */
package app.asn;

public final class SpecializationPair implements d.b.c.a.mder.Encodable {
    public final Uint16Value first;
    public final IntegerBase second;

    public SpecializationPair(d.b.c.a.mder.MderDecoder decoder){
        this.first = new Uint16Value(decoder);
        this.second = new IntegerBase(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        first.encode(encoder);
        second.encode(encoder);
    }
}
