/*
 * Reads two Uint16Value fields in order and writes them back the same way; MetricDecoder composes
 * the pair into one nomenclature code.
 */
package app.asn;

public final class NamedPair implements d.b.c.a.mder.Encodable {
    public final Uint16Value first;
    public final Uint16Value second;

    public NamedPair(d.b.c.a.mder.MderDecoder decoder){
        this.first = new Uint16Value(decoder);
        this.second = new Uint16Value(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        first.encode(encoder);
        second.encode(encoder);
    }
}
