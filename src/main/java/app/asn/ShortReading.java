/*
 * Adds nothing to IntegerBase; decoding is delegated to its constructor.
 */
package app.asn;

public final class ShortReading extends IntegerBase implements d.b.c.a.mder.Encodable {

    public ShortReading(d.b.c.a.mder.MderDecoder decoder){
        super(decoder);
    }
}
