/*
 * Adds nothing to IntegerBase; its constructor only forwards the decoder.
 */
package app.asn;

public final class ShortValue extends IntegerBase implements d.b.c.a.mder.Encodable {

    public ShortValue(d.b.c.a.mder.MderDecoder decoder){
        super(decoder);
    }
}
