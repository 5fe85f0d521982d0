/*
 * Reads a Tag and then a Uint16Value, and writes them back in that order; MetricDecoder takes the
 * exponent and mantissa from the Tag.
 */
package app.asn;

public final class FloatReading implements d.b.c.a.mder.Encodable {
    public final Tag header;
    public final Uint16Value body;

    public FloatReading(d.b.c.a.mder.MderDecoder decoder){
        this.header = new Tag(decoder);
        this.body = new Uint16Value(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        header.encode(encoder);
        body.encode(encoder);
    }
}
